package debug;

import android.util.Log;

import errors.Failures;

/** The delayed task that MainActivity.onResume posts once in a debuggable build. */
public final class DebugRunnable implements Runnable {
    @Override
    public void run() {
        Log.d(Failures.TAG, "Debug task ran.");
    }
}
