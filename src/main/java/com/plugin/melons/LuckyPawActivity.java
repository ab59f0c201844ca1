/*
 * Extends the Unity player activity with public helper methods and a download flow for the game's
 * expansion (obb) file. On create and whenever focus returns, the status bar is made transparent
 * and the navigation bar hidden. The helpers cover the clipboard, notification settings, runtime
 * permissions, and text files kept under the app's external files directory. checkDownloadObb
 * decides whether an obb file is needed; if so, startDownload shows a dialog, either button starts
 * a FileDownloader, and success leads to restartGame. TestAnr and CrashHandler share the
 * crashHandler field, with a background timer posting messages for the handler to process. Several
 * methods, such as the XG ones, have empty bodies or return an empty string.
 */
package com.plugin.melons;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.plugin.melons.tools.FileDownloader;
import com.plugin.melons.tools.NavigationBarUtil;
import com.plugin.melons.tools.ObjectCall;
import com.plugin.melons.tools.StatusBarUtil;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LuckyPawActivity extends UnityPlayerActivity {
    /**
     * Request code passed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_REQUEST_CODE = 101; // 随意指定个整数
    CrashHandler crashHandler;  //调试崩溃问题

    public LuckyPawActivity(){
        // The handler is built in the constructor, which the system runs on the main thread, so a
        // Handler created with no Looper argument posts to the UI thread. Holding the activity
        // through a WeakReference keeps the handler from holding it strongly.
        crashHandler = new CrashHandler(new WeakReference<>(this));
    }

    public void TestAnr(){
        Log.i("TestAnr","开始测试ANR");
        // 1s 后启动，每隔1.2s 发送一个消息
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i("TestAnr","往UI线程发送一条消息");
                // 往UI线程发送一条空消息
                crashHandler.sendEmptyMessage(CrashHandler.TEST_ALERT_MSG);
            }
        }, 1000, 1200);
        // schedule returns at once, so this line is logged before the first message is sent one
        // second later.
        Log.i("TestAnr","测试ANR结束");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // 先释放已存在的 UnityPlayer
        if (mUnityPlayer != null) {
            // The existing player is quit and cleared before super.onCreate, so the parent's setup
            // does not meet a leftover player.
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);

        // The status bar is adjusted first and the navigation bar hidden afterwards, both after
        // super.onCreate has created the window content.
        setTransparentStatusBar();

        NavigationBarUtil.hideNavigationBar(this);

    }

    private void setTransparentStatusBar() {
        Window window = getWindow();
        if (window == null) {
            return;
        }

        // From API 30 on, setDecorFitsSystemWindows(false) lets content draw behind the system
        // bars, replacing the older system UI visibility flags used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11.0 (API 级别 30) 及更高版本
            window.setDecorFitsSystemWindows(false);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            // On older APIs, the combination of layout-stable, layout-fullscreen and
            // hide-navigation flags, plus a translucent navigation flag, gives the same
            // edge-to-edge layout.
            View decorView = window.getDecorView();
            // 清除全屏标志
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // 布局延伸到状态栏下方并隐藏导航栏
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            // 设置状态栏颜色为透明
            window.setStatusBarColor(Color.TRANSPARENT);
            // 添加导航栏透明标志
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system can show the bars again while focus is lost, so they are hidden again each
        // time focus returns.
        if (hasFocus) {
            NavigationBarUtil.hideNavigationBar(this);
        }
    }

    public int getNotchHeight() {
        return StatusBarUtil.getNotchHeight(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public void CopyText(String text) {
        ClipboardManager clipMan = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is built before the null check; if no clipboard service is returned, the text
        // is only logged as a failure.
        ClipData clipData = ClipData.newPlainText("CopiedText", text);
        if (clipMan == null) {
            Log.e("HoneyBadgerActivity", "CopyText fail");
        } else {
            clipMan.setPrimaryClip(clipData);
        }
    }

    public boolean IsPushNotificationOpen() {
        // Reports whether notifications are enabled for this app overall, not per channel.
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    //推送，用个空方法
    public void InitXGNotification(String accessId) {
    }

    public void addLocalNotification(String time,String title,String content,String id,String otherInfo){
        Log.i("addLocalNotification","XG本地推送");
    }

    public void XGSetTag(String tag) {
    }

    public void XGDeleteTag(String tag) {
    }

    public void openPageByName(String name) {
    }

    public String getXgToken() {
        // Always returns an empty string, whatever has been passed to the XG methods.
        return "";
    }

    public void openSetNotification() {

        // On the device model "MI 6" the intent opens the app details page directly; on any other
        // model commonOpenNotify fills it and returns true. Hence commonSetting runs only if an
        // exception is thrown before isSuccess is set.
        boolean isSuccess = false;
        Intent intent = new Intent();
        try {
            String model = Build.MODEL;
            if ("MI 6".equals(model))
            {
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                isSuccess = true;
            }else {
                isSuccess = commonOpenNotify(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isSuccess) {
            commonSetting(intent);
        }
        // Started outside the try block, so a failure to start the activity is not caught here.
        startActivity(intent);
    }

    private void commonSetting(Intent intent) {
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
    }

    private boolean commonOpenNotify(Intent intent) {
        String packageName = getPackageName();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        // The standard package extra is set; the two extras below carry the same package and the
        // app uid under the keys that older systems read.
        intent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
        // Older systems read the package and uid under these keys.
        intent.putExtra("app_package", packageName);
        intent.putExtra("app_uid", getApplicationInfo().uid);
        return true;
    }
    public void SendNotify(int repeat, long triggerTime,String identify, String content) {
        Log.i("SendNotify",content);
    }

    public String getFlavor() {
        String value = "DefaultFlavor";
        try {
            // The channel is read from the APP_CHANNEL manifest meta-data. "DefaultFlavor"
            // survives only when the package lookup throws; if the key is absent, getString
            // returns null, and null is what comes back.
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            value = appInfo.metaData.getString("APP_CHANNEL");
            Log.i("getFlavor", "APP_CHANNEL=" + value);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("获取渠道信息失败", e.getMessage());
        }
        return value;
    }

//    CS中权限检查
    public boolean havePermission(String permission){
        // Any state other than PERMISSION_GRANTED counts as missing.
        int permissionState = ContextCompat.checkSelfPermission(this, permission);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // 没有该权限
            return false;
        }
        return true;
    }

//    CS中回调请求权限
    public void requestPermission(String permission){
        // The dialog is requested only for a permission that is not already granted, one
        // permission per call.
        if (!havePermission(permission)) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, MY_PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CODE:
                // Only the first result is examined, and both branches are empty; control then
                // falls through to the empty default.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // 用户点击了接受
                    } else {
                        // 用户点击了拒绝或双拒绝
                    }

                }
            default:
        }
    }

    public void exiteGame() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Every listed process other than this one is killed, then this process, and
        // System.exit(0) ends the VM.
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : list) {
            if (appProcess.pid != Process.myPid()) {    //myPid() 获取应用程序的进程标识（进程ID）
                Process.killProcess(appProcess.pid);    //杀掉应用程序的进程;
            }
        }
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    public void saveToExternal(String dirPath, String fileName, String content) {
        try {
            // The path is getExternalFilesDir(null), a separator, then dirPath; for example,
            // dirPath "save" with fileName "a.txt" gives <files dir>/save/a.txt. The results of
            // mkdirs and createNewFile are only logged.
            String dirStr = getExternalFilesDir(null) + File.separator + dirPath;
            File destDir = new File(dirStr);
            if (!destDir.exists()) {
                boolean dirValid = destDir.mkdirs();
                Log.e("saveToExternal", "dirStr " + dirStr);
                Log.e("saveToExternal", "dirValid " + dirValid);
            }
            File targetFile = new File(dirStr, fileName);
            if (!targetFile.exists()) {
                boolean fileValid = targetFile.createNewFile();
                Log.e("saveToExternal", "targetFile " + targetFile.getAbsolutePath());
                Log.e("saveToExternal", "fileValid " + fileValid);
            }
            // 打开文件输出流
            FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);

            // 输出字符串内容
            outputStreamWriter.write(content);

            // 关闭输出流
            outputStreamWriter.close();
            fileOutputStream.close();
        } catch (Exception e) {
            // Every exception is caught and logged, so a failed write is silent to the caller.
            e.printStackTrace();
            Log.e("saveToExternal", e.getMessage());
        }
    }

    public String readFromExternal(String dirPath, String fileName) {
        String ret = "";
        try {
            // Built the same way as in saveToExternal, so the same dirPath and fileName pair reads
            // back what was saved.
            String externalPath = getExternalFilesDir(null) + File.separator + dirPath + File.separator + fileName;
            Log.e("readFromExternal ", externalPath);

            File targetFile = new File(externalPath);
            if (!targetFile.exists()) {
                Log.e("文件不存在 ", fileName);
                // A missing file returns "", which is the same value returned when reading fails.
                return "";
            }
            // 打开文件输入流
            FileInputStream fileInputStream = new FileInputStream(externalPath);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            // 读取字符串内容
            StringBuilder stringBuilder = new StringBuilder();
            int temp;
            // Read char by char, so line breaks come back as they were saved.
            while ((temp = bufferedReader.read()) != -1) {
                stringBuilder.append((char) temp);
            }
            // 关闭输入流
            inputStreamReader.close();
            fileInputStream.close();
            // 返回字符串内容
            ret = stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("readFromExternal ", e.getMessage());
        }
        return ret;
    }

    public void TestNotification() {
        String unicodeString = "1F602";
        // 将16进制的Unicode转换为字符
        String emojiString = String.valueOf(Character.toChars(Integer.parseInt(unicodeString, 16)));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder nb = new Notification.Builder(this);
        nb.setTicker("支付宝到账一百万元");  // 在通告栏显示

        // getIdentifier returns 0 when the drawable is not found; the logged value shows which
        // case happened.
        int notIconId = getResources().getIdentifier("notify_icon_small", "drawable", getPackageName());
        Log.i("TestNotification",""+notIconId);
        nb.setSmallIcon(notIconId);  // 设置通知图标
        nb.setContentText("通知内容 " + emojiString); // 设置通知内容显示内容
        nb.setContentTitle("通知标题 \uD83D\uDE00");  // 设置通知标题

        // A fixed id of 1 means each call replaces the notification posted by the previous one.
        notificationManager.notify(1, nb.getNotification());  // 设置通知id
    }

    static class CrashHandler extends Handler {
        /**
         * Message code sent by TestAnr and checked in handleMessage.
         */
        static final int TEST_ALERT_MSG = 291;
        private WeakReference<LuckyPawActivity> activity; // 弱引用

        public CrashHandler(WeakReference<LuckyPawActivity> activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Log.i("TestAnr","收到一条消息");
            // Only the message sent from TestAnr blocks; any other message is only logged.
            if (msg.what == TEST_ALERT_MSG){
                Log.i("TestAnr","收到测试崩溃消息");
                // 睡眠20秒，这样一定能产生ANR
                try {
                    // The sleep blocks the thread this handler is bound to, the UI thread, for 20
                    // seconds per message; with new messages arriving every 1.2 s, the queue keeps
                    // filling while it sleeps.
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i("TestAnr","测试崩溃结束");
            }
        }
    }

    public void addLoggingBehavior(String name){}

    public String GetPurchaseAccounts() {return "";}

    public void publishInstallAsync(String s){}

    public void clearCache() {
        Log.e("clearCache", "start clear vending cache");
        // 清除 Google Play 商店的数据
        Runtime runtime = Runtime.getRuntime();
        try {
            // Runs the pm clear shell command for that package in a separate process; the process
            // is neither waited for nor checked, and only an IOException from starting it is
            // caught.
            runtime.exec("pm clear com.android.vending");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e("clearCache", "end clear vending cache");
    }

    public boolean isAppInstall(String _pkgName) {
        // Scans every installed package, including those flagged by GET_UNINSTALLED_PACKAGES, and
        // returns true on the first exact name match.
        List<PackageInfo> packages = getApplication().getPackageManager()
                .getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo pi : packages) {
            if (pi.packageName.equals(_pkgName)) {
                return true;
            }
        }
        return false;
    }

    public String getWebViewVersion() {
        StringBuilder uaInfo = new StringBuilder();
        String userAgent;
        try {
            // If the WebView default user agent throws, the JVM http.agent property is used
            // instead.
            userAgent = WebSettings.getDefaultUserAgent(this);
        } catch (Exception e) {
            userAgent = System.getProperty("http.agent");
        }

        for (int i = 0, length = userAgent.length(); i < length; i++) {
            char c = userAgent.charAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                uaInfo.append(String.format("\\u%04x", (int) c));
            } else {
                uaInfo.append(c);
            }
        }

        return uaInfo.toString();
    }

    //Area 开始下载分包逻辑
    public int versionCode() throws PackageManager.NameNotFoundException {
        String packageName = getPackageName();
        PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
        // Returns the int versionCode field; a missing package propagates NameNotFoundException to
        // the caller.
        return packageInfo.versionCode;
    }

    public void checkDownloadObb(String versionStr) {
        // 获取包名和版本号
        String packageName = getPackageName();
        String downloadUrl = "";
        String obbFullPath = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            int versionCode = packageInfo.versionCode;
            String versionName = packageInfo.versionName;
            Log.d("versionCode", versionCode + "");
            Log.d("versionName", versionName);

            // 检查 assets 中的 setting.xml 是否存在
            String fileName = "setting.xml";

            // When setting.xml is bundled in assets, no obb check or download happens at all.
            if (checkFileExists(fileName)) {
                // 文件存在，执行操作
                Log.d("MainActivity", "setting.xml 文件存在");
            } else {
                // 文件不存在，执行操作
                Log.d("MainActivity", "setting.xml 文件不存在");
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // 检查obb文件是否存在，不存在则开始下载
                    String obbPath = String.format("%s/%s/%s", Environment.getExternalStorageDirectory(), "Android/obb", packageName);

                    // For example, versionCode 12 with package com.plugin.melons gives
                    // main.12.com.plugin.melons.obb under <external
                    // storage>/Android/obb/com.plugin.melons.
                    String obbName = String.format("main.%s.%s.obb", versionCode, packageName);
                    obbFullPath = String.format("%s/%s", obbPath, obbName);

                    String downloadFileName = String.format("formal_%s_%s.main.obb", versionName, versionCode);
                    // With versionName "1.2" and versionCode 12, the URL is versionStr followed by
                    // /apks/formal_1.2_12.main.obb; versionStr supplies the base address.
                    downloadUrl = String.format("%s/apks/%s", versionStr, downloadFileName);

                    File obbFile = new File(obbFullPath);
                    if (obbFile.exists()) {
                        Log.d("MainActivity", "obb文件已存在");
                    } else {
                        Log.d("MainActivity", "需要下载obb文件");
                        startDownload(obbFullPath, downloadUrl);
                    }
                } else {
                    // 外部存储不存在，执行操作
                    Log.d("MainActivity", "外部存储不存在");
                }
            }


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void startDownload(String obbFullPath, String downloadUrl) {
        // 开始下载逻辑，需要弹窗确认
        String message = "需要下载分包文件,下载完成后退出重进可以正常游戏";
        // Nothing is downloaded until a dialog button is pressed; dismissing the dialog without a
        // button starts nothing.
        showDialog(message, new ObjectCall() {
            @Override
            public void apply() {
                // execute receives the URL first and the destination path second; the callback
                // gets null on failure, or a file path on success.
                new FileDownloader(LuckyPawActivity.this, new FileDownloader.Callback() {
                    @Override
                    public void onResult(String filePath) {
                        if (filePath == null) {
                            String message = String.format("DownloadObb %s,obb不存在或者检测网络", downloadUrl);
                            LuckyPawActivity.this.toast(message);
                        } else {
                            LuckyPawActivity.this.toast("下载分包文件完成,重新启动游戏");
                            // 重启游戏
                            restartGame();
                        }
                    }
                }).execute(downloadUrl, obbFullPath);
            }
        });
    }

    private boolean checkFileExists(String fileName) {
        boolean fileStatus;
        Context context = getApplicationContext();
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
        try {
            // 尝试打开文件，如果能打开则文件存在
            inputStream = assetManager.open(fileName);
            inputStream.close();
            fileStatus = true;
        } catch (IOException e) {
            // 异常表明文件不存在
            fileStatus = false;
        }
        return fileStatus;
    }

    public void showDialog(String message, ObjectCall objectCall) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // Back or an outside tap cancels the dialog without calling apply, because only the
        // buttons invoke it.
        builder.setCancelable(true);
        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        objectCall.apply();
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // 执行和确定相同的操作
                        objectCall.apply();
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public void restartGame() {
        Context context = getApplicationContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        // makeRestartActivityTask builds an intent that clears the task and relaunches the
        // launcher activity; it is started before exit(0) ends this process.
        Intent restartIntent = Intent.makeRestartActivityTask(componentName);
        context.startActivity(restartIntent);
        Runtime.getRuntime().exit(0);
    }
}
