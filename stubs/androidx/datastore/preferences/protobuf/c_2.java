/*
 * Stand-in: a small replacement for a library helper that can't be had under the name that
 * MainActivity calls; k gives its two arguments joined.
 */
package androidx.datastore.preferences.protobuf;

public final class c_2 {
    private c_2() {
    }

    public static String k(String first, String second) {
        return first + second;
    }
}
