/*
 * Stand-in for the splash screen helper (outside code that can't be had here): it applies the splash
 * theme to the activity.
 */
package ba;

import android.app.Activity;

public final class d_2 {
    private d_2() {
    }

    public static void a(Activity activity, int themeRes) {
        activity.setTheme(themeRes);
    }
}
