package errors;

import android.util.Log;

/** Reports a failure to the Android log and returns; callers go on as their comments say. */
public final class Failures {
    /** The app's one log tag. */
    public static final String TAG = "PelrorixInstructor";

    private Failures() {
    }

    public static void fail(String message) {
        Log.e(TAG, message);
    }

    public static void failInstall(String reason) {
        fail("The update was not installed: " + reason);
    }
}
