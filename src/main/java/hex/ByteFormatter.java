package hex;

/** Formats one byte as two lower-case hex digits: 0x0a gives "0a", 0xff gives "ff". */
public final class ByteFormatter {
    public String format(byte value) {
        return String.format("%02x", value & 0xff);
    }
}
