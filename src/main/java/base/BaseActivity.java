package base;

import android.app.Activity;

/** The app's activity base; MainActivity uses only Activity's own members through it. */
public class BaseActivity extends Activity {
}
