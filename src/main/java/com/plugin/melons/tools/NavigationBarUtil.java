/*
 * Hides the activity's navigation bar by OR-ing the hide and immersive-sticky flags into the decor
 * view's current system UI visibility.
 */
package com.plugin.melons.tools;

import android.app.Activity;
import android.view.View;

public class NavigationBarUtil {

    /**
     * Hides the navigation bar in sticky immersive mode. The flags the activity already set, such
     * as those for the transparent status bar, are kept.
     */
    public static void hideNavigationBar(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
