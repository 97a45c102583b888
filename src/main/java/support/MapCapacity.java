package support;

public final class MapCapacity {
    private MapCapacity() {
    }

    /** The initial HashMap capacity that holds size entries at load factor 0.75 without growing. */
    public static int forSize(int size) {
        return (int) Math.ceil(size / 0.75);
    }
}
