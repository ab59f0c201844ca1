package com.plugin.melons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.View;
import android.view.ViewRootImpl;

import com.ralraro.GameUtils;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.ExitTrap;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebSettings;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LuckyPawActivityTest {

    private static LuckyPawActivity launch() {
        return Robolectric.buildActivity(LuckyPawActivity.class).setup().get();
    }

    /** Lets the main thread run what background work posts to it, until done or about 5 s. */
    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> msg.equals(item.msg));
    }

    @Test
    public void launchBuildsPlayerAndHidesNavigationBarOnEachFocus() {
        LuckyPawActivity activity = launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof LuckyPawApplication);
        assertSame(activity, UnityPlayer.currentActivity);
        View decor = activity.getWindow().getDecorView();
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void notchHeightIsTopCutoutOrZero() {
        LuckyPawActivity activity = launch();
        assertEquals(0, activity.getNotchHeight());

        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        state.setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null));
        root.getInsetsController().onStateChanged(state);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(80, activity.getNotchHeight());
    }

    @Test
    public void copyTextFillsClipboard() {
        LuckyPawActivity activity = launch();
        activity.CopyText("hello");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void notificationStateAndSettingsPage() {
        LuckyPawActivity activity = launch();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(activity.IsPushNotificationOpen());
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(activity.IsPushNotificationOpen());

        activity.openSetNotification();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
        assertEquals("com.plugin.melons", intent.getStringExtra("android.provider.extra.APP_PACKAGE"));

        ShadowBuild.setModel("MI 6");
        activity.openSetNotification();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals("package:com.plugin.melons", intent.getDataString());
    }

    @Test
    public void emptyCallsReturnQuietly() {
        LuckyPawActivity activity = launch();
        activity.InitXGNotification("id");
        activity.addLocalNotification("0", "t", "c", "1", "");
        activity.XGSetTag("tag");
        activity.XGDeleteTag("tag");
        activity.openPageByName("page");
        activity.SendNotify(0, 0L, "id", "content");
        activity.addLoggingBehavior("name");
        activity.publishInstallAsync("s");
        assertEquals("", activity.getXgToken());
        assertEquals("", activity.GetPurchaseAccounts());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void flavorIsManifestChannel() {
        assertEquals("official", launch().getFlavor());
    }

    @Test
    public void permissionRequestedOnlyWhenMissing() {
        LuckyPawActivity activity = launch();
        String permission = Manifest.permission.CAMERA;
        shadowOf(activity.getApplication()).grantPermissions(permission);
        assertTrue(activity.havePermission(permission));
        activity.requestPermission(permission);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getApplication()).denyPermissions(permission);
        assertFalse(activity.havePermission(permission));
        activity.requestPermission(permission);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[0]);
    }

    @Test
    public void exitKillsOtherProcessesThenItself() {
        LuckyPawActivity activity = launch();
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo();
        own.pid = Process.myPid();
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        other.pid = 4321;
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Arrays.asList(own, other));

        ExitTrap.ExitException exit = ExitTrap.run(activity::exiteGame);
        assertEquals(0, exit.status);
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(4321));
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void externalTextReadsBackAsSaved() {
        LuckyPawActivity activity = launch();
        activity.saveToExternal("save/slot", "a.txt", "one\ntwo\n");
        assertTrue(new File(activity.getExternalFilesDir(null), "save/slot/a.txt").isFile());
        assertEquals("one\ntwo\n", activity.readFromExternal("save/slot", "a.txt"));
        assertEquals("", activity.readFromExternal("save/slot", "missing.txt"));
    }

    @Test
    public void testNotificationPostsIdOneWithIcon() {
        LuckyPawActivity activity = launch();
        activity.TestNotification();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        int icon = activity.getResources().getIdentifier("notify_icon_small", "drawable", "com.plugin.melons");
        assertNotEquals(0, icon);
        assertEquals(icon, notification.getSmallIcon().getResId());
    }

    @Test
    public void testAnrMessageReachesHandler() throws Exception {
        LuckyPawActivity activity = launch();
        activity.TestAnr();
        Thread.sleep(1500);
        // The handler sleeps 20 s on the main thread; an interrupt cuts that short.
        Thread main = Thread.currentThread();
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            main.interrupt();
        }).start();
        shadowOf(Looper.getMainLooper()).idle();
        // Ends the timer: its next send fails and its thread stops.
        activity.crashHandler = null;
        assertTrue(logged("TestAnr", "收到测试崩溃消息"));
        assertTrue(logged("TestAnr", "测试崩溃结束"));
    }

    @Test
    public void clearCacheFailureIsLoggedNotThrown() {
        launch().clearCache();
        assertTrue(logged("clearCache", "end clear vending cache"));
    }

    @Test
    public void installedPackagesAreFound() {
        LuckyPawActivity activity = launch();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
        assertTrue(activity.isAppInstall("com.example.other"));
        assertFalse(activity.isAppInstall("com.example.missing"));
        assertTrue(GameUtils.checkApkExist("com.example.other"));
        assertFalse(GameUtils.checkApkExist("com.example.missing"));
    }

    @Test
    public void webViewVersionEscapesControlAndNonAscii() {
        ShadowWebSettings.setDefaultUserAgent("UA\t1\u00e9");
        assertEquals("UA\\u00091\\u00e9", launch().getWebViewVersion());
    }

    @Test
    public void obbDownloadedAfterDialogThenGameRestarts() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] body = "obb data".getBytes(StandardCharsets.UTF_8);
        server.createContext("/cdn/apks/formal_1.2.0_12.main.obb", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            LuckyPawActivity activity = launch();
            assertEquals(12, activity.versionCode());
            File obb = new File(Environment.getExternalStorageDirectory(),
                    "Android/obb/com.plugin.melons/main.12.com.plugin.melons.obb");
            String base = "http://127.0.0.1:" + server.getAddress().getPort();

            // A missing file toasts its URL and leaves nothing behind.
            activity.checkDownloadObb(base + "/gone");
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("DownloadObb " + base + "/gone/apks/formal_1.2.0_12.main.obb,obb不存在或者检测网络",
                    ShadowToast.getTextOfLatestToast());
            assertFalse(obb.exists());

            ShadowToast.reset();
            activity.checkDownloadObb(base + "/cdn");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("需要下载分包文件,下载完成后退出重进可以正常游戏", shadowOf(dialog).getMessage().toString());
            ExitTrap.ExitException exit = ExitTrap.run(() -> {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idleUntil(() -> false);
            });
            assertEquals(0, exit.status);
            assertArrayEquals(body, Files.readAllBytes(obb.toPath()));
            assertEquals("下载分包文件完成,重新启动游戏", ShadowToast.getTextOfLatestToast());
            Intent restart = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(LuckyPawActivity.class.getName(), restart.getComponent().getClassName());
        } finally {
            server.stop(0);
        }
    }
}
