/*
 * Checks GameUtils' static helpers after LuckyPawActivity is launched under Robolectric. It covers
 * the notch-dependent safe area, the reused alert dialog, the locale's country code, and Quit's
 * exit status.
 */
package com.ralraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;

import com.plugin.melons.LuckyPawActivity;
import com.unity3d.player.ExitTrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameUtilsTest {

    private static Activity launch() {
        return Robolectric.buildActivity(LuckyPawActivity.class).setup().get();
    }

    @Test
    public void safeAreaIsStatusBarHeightOnlyWithNotch() {
        Activity activity = launch();
        // Without the notch feature, the safe area is 0 even though a status bar exists.
        assertEquals(0, GameUtils.GetSafeAreaWidth());

        // With this system feature reported, GetSafeAreaWidth gives the platform status bar height
        // in px.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        Resources res = activity.getResources();
        int statusBar = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
        assertTrue(statusBar > 0);
        assertEquals(statusBar, GameUtils.GetSafeAreaWidth());
    }

    @Test
    public void alertViewReusedThenClosed() {
        launch();
        GameUtils.showAlertView("first");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // A second call reuses the same ProgressDialog and only changes its message.
        GameUtils.showAlertView("second");
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        assertEquals("second", shadowOf(dialog).getMessage().toString());
        GameUtils.closeAlertView();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void countryCodeLowerCasedOrUs() {
        // Qualifiers set the locale for the next launch. A language with a region gives that
        // region lower-cased.
        RuntimeEnvironment.setQualifiers("de-rDE");
        launch();
        assertEquals("de", GameUtils.getDeviceCountryCode());

        // A locale without a region falls back to us.
        RuntimeEnvironment.setQualifiers("de");
        launch();
        assertEquals("us", GameUtils.getDeviceCountryCode());
    }

    @Test
    public void quitExitsWithZero() {
        launch();
        // ExitTrap keeps the exit from ending the test JVM and hands back its status.
        assertEquals(0, ExitTrap.run(GameUtils::Quit).status);
    }
}
