/*
 * Drives AndroidTools against a launched LuckyPawActivity under Robolectric. It checks asset
 * lookups, asset copies into a temporary folder, install and URL intents, the progress dialog, and
 * storage, version, battery and notification queries. Each test gets a fresh activity and a fresh
 * AndroidTools whose Init has passed.
 */
package com.ralraro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.plugin.melons.LuckyPawActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * AndroidTools as the game uses it: one object, Init first, on the test assets data/a.txt and
 * data/data/b.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidToolsTest {

    /**
     * A new empty folder for each test, removed afterwards. Copies write under it, so tests don't
     * see each other's files.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Activity activity;
    private AndroidTools tools;

    /**
     * The activity is built before Init because launching sets UnityPlayer.currentActivity, and
     * Init fails without it.
     */
    @Before
    public void launch() {
        activity = Robolectric.buildActivity(LuckyPawActivity.class).setup().get();
        tools = new AndroidTools();
        assertTrue(tools.Init());
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void initFailsWithoutActivity() {
        // Clearing the static that launch set makes Init report false instead of throwing.
        UnityPlayer.currentActivity = null;
        assertFalse(new AndroidTools().Init());
    }

    @Test
    public void assetQueries() {
        // DataExist is true only for a folder. A file and a missing name both give false.
        assertTrue(tools.DataExist("data"));
        assertFalse(tools.DataExist("data/a.txt"));
        assertFalse(tools.DataExist("missing"));

        // FileExistEx is the reverse: it is true only for a file.
        assertTrue(tools.FileExistEx("data/a.txt"));
        assertFalse(tools.FileExistEx("data"));
        assertFalse(tools.FileExistEx("missing"));

        // FileExist accepts a file or a folder, but not a missing name.
        assertTrue(tools.FileExist("data/a.txt"));
        assertTrue(tools.FileExist("data/data"));
        assertFalse(tools.FileExist("data/missing.txt"));
        assertFalse(tools.FileExist("missing"));

        // Only the direct entries of data are listed. A missing folder gives an empty array, not
        // null.
        assertArrayEquals(new String[]{"a.txt", "data"}, tools.GetFolderFiles("data"));
        assertEquals(0, tools.GetFolderFiles("missing").length);
    }

    @Test
    public void queuedFilesAreNamedAndCopiedOnePerCall() throws IOException {
        // Both files are queued, including the one nested in data/data. Index 2 is past the end
        // and names nothing.
        assertEquals(2, tools.BeginCopyDataFiles("data"));
        assertEquals("data/a.txt", tools.GetNeedCopyFileName(0));
        assertEquals("data/data/b.txt", tools.GetNeedCopyFileName(1));
        assertEquals("", tools.GetNeedCopyFileName(2));

        File root = dir.getRoot();
        new File(root, "data/data").mkdirs();
        // Each call copies only the next queued file under the given prefix and returns 1.
        assertEquals(1, tools.CopyAFile(root.getPath() + "/"));
        assertTrue(new File(root, "data/a.txt").isFile());
        assertFalse(new File(root, "data/data/b.txt").exists());
        tools.CopyAFile(root.getPath() + "/");
        assertEquals("beta\n", read(new File(root, "data/data/b.txt")));
        tools.EndCopyDataFile();

        // A second session after the first one ended; a copy that fails says so.
        assertEquals(2, tools.BeginCopyDataFiles("data"));
        // The prefix names a folder that doesn't exist, so the copy fails and returns 0 instead of
        // throwing.
        assertEquals(0, tools.CopyAFile(root.getPath() + "/none/"));
        tools.EndCopyDataFile();
    }

    @Test
    public void assetTreeAndSingleAssetCopied() throws IOException {
        File root = dir.getRoot();
        // The whole tree is copied with its subfolders, under a destination that doesn't exist
        // yet.
        tools.CopyAssets("data", root.getPath() + "/tree/");
        assertEquals("alpha\n", read(new File(root, "tree/a.txt")));
        assertEquals("beta\n", read(new File(root, "tree/data/b.txt")));

        File single = new File(root, "one/two/b.txt");
        // This form takes an asset path and a full target path, and creates one/two on the way.
        tools.CopyAFile("data/data/b.txt", single.getPath());
        assertEquals("beta\n", read(single));
    }

    @Test
    public void installerViewStarted() {
        // Storage is mounted first, since GetSDCardPath gives an empty string otherwise.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File apk = new File(tools.GetSDCardPath(), "game.apk");
        tools.InstallApk(apk.getPath());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        tools.InstallApp(apk.getPath());
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("content", intent.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // InstallApp starts the same view intent, but without FLAG_ACTIVITY_NEW_TASK.
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void progressDialogShownThenCancelled() throws InterruptedException {
        tools.ShowProgressDialog("Title", "Copying");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Copying", shadowOf(dialog).getMessage().toString());
        tools.CancleProgressDialog();
        assertFalse(dialog.isShowing());

        // From the game's thread the cancel may come before the posted show has run.
        Thread game = new Thread(() -> {
            tools.ShowProgressDialog("Title", "Again");
            tools.CancleProgressDialog();
        });
        game.start();
        game.join();
        // Runs whatever the game thread posted. The dialog must end hidden whatever order the show
        // and cancel ran in.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void storageSizeAndPaths() {
        assertEquals(0, tools.GetInstallAssetsSDCardSize());
        assertEquals("", tools.GetSDCardPath());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String external = Environment.getExternalStorageDirectory().getPath();
        // Registers 1000 total, 700 free and 600 available blocks. The expected size uses only the
        // available count: 600 × BLOCK_SIZE.
        ShadowStatFs.registerStats(external, 1000, 700, 600);
        assertEquals(600L * ShadowStatFs.BLOCK_SIZE, tools.GetInstallAssetsSDCardSize());
        assertEquals(external, tools.GetSDCardPath());
        assertEquals(activity.getFilesDir().getPath(), tools.GetFilesDirPath());
    }

    @Test
    public void openUrlStartsView() {
        tools.OpenUrl("https://example.com/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/news", intent.getDataString());
    }

    @Test
    public void bundleAndVersions() {
        // These come from the test build's manifest and the SDK level Robolectric runs.
        assertEquals("com.plugin.melons", tools.GetBundleId());
        assertEquals("1.2.0", tools.GetBundleVersion());
        assertEquals(12, tools.GetAppVersionCode());
        assertEquals(35, tools.GetAndroidVersion());
    }

    @Test
    public void batteryLevelFromStickyBroadcast() {
        // With no battery broadcast yet, the level is -1.
        assertEquals(-1f, tools.GetBatteryLevel(), 0f);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100);
        activity.sendStickyBroadcast(battery);
        // Level over scale gives 45 / 100 = 0.45.
        assertEquals(0.45f, tools.GetBatteryLevel(), 1e-6f);
    }

    @Test
    public void notificationStateSettingsAndClear() {
        // Robolectric's notification service answers "not enabled"; a failed lookup would give true.
        assertFalse(tools.IsNotifyEnabled());

        tools.RequestNotify();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
        assertEquals("com.plugin.melons", intent.getStringExtra("android.provider.extra.APP_PACKAGE"));

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // ClearNotification must also cancel a notification the test posted directly.
        manager.notify(7, new Notification());
        tools.ClearNotification();
        assertEquals(0, shadowOf(manager).size());
    }
}
