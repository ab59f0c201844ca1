/*
 * Reads the top safe inset of the display cutout from the activity's root window insets. It gives
 * 0 whenever the platform or the insets can't supply one.
 */
package com.plugin.melons.tools;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

public class StatusBarUtil {

    /**
     * The height in px of the display cutout at the top of the screen. Root insets are null until
     * the decor view is attached, which counts as no cutout; so does a version below API 28.
     */
    public static int getNotchHeight(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (windowInsets == null) {
            return 0;
        }
        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
        // A device without a cutout gives null here.
        if (displayCutout == null) {
            return 0;
        }
        return displayCutout.getSafeInsetTop();
    }
}
