package files;

import java.io.File;

import errors.Failures;

public final class FileErrors {
    private FileErrors() {
    }

    /** Reports the message followed by the file's path. */
    public static void fail(File file, String message) {
        Failures.fail(message + file.getPath());
    }
}
