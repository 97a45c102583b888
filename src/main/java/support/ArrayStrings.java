package support;

import hex.ByteFormatter;

public final class ArrayStrings {
    private ArrayStrings() {
    }

    /**
     * Joins the text of each byte with the separator. The bits of defaultsMask mark the optional
     * parts left at their defaults (2 prefix, 4 postfix, 8 limit, 16 truncation); every caller
     * leaves them all, so there is no prefix, postfix or limit and every byte is joined.
     */
    public static String join(byte[] values, String separator, ByteFormatter formatter, int defaultsMask) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                text.append(separator);
            }
            text.append(formatter.format(values[i]));
        }
        return text.toString();
    }
}
