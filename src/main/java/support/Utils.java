package support;

import java.io.Closeable;
import java.util.Arrays;
import java.util.Collection;

public final class Utils {
    private Utils() {
    }

    public static Collection<String> collectionOf(String[] values) {
        return Arrays.asList(values);
    }

    /** Closes the resource after a failure; an exception from close is kept as suppressed. */
    public static void closeWith(Closeable resource, Throwable failure) {
        try {
            resource.close();
        } catch (Throwable closeFailure) {
            failure.addSuppressed(closeFailure);
        }
    }
}
