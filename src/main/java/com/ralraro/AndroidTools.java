/*
 * Helpers called from Unity through UnityPlayer.currentActivity: they query bundled assets, copy
 * them to device storage, report storage, battery, package and version facts, start APK installs
 * and URLs, show a spinner dialog and handle notification permission. Assets can be copied in one
 * recursive pass with CopyAssets, or step by step: BeginCopyDataFiles fills the mCopyFiles queue
 * and returns its length, then each CopyAFile(String) call copies the entry at mCurrCopy and moves
 * it on, and EndCopyDataFile resets both. Most methods fill mActivity lazily, but DataExist,
 * FileExistEx, FileExist, CopyAFile(String) and InstallApk use it as is, so Init or a lazily
 * filling method must run before them.
 */
package com.ralraro;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class AndroidTools {

	/**
	 * Activity used for assets, package queries and UI work; set by Init or filled on first use by
	 * most public methods.
	 */
	private Activity mActivity = null;
	String[] errorInfoStrings = { "", "1", "2", "3", "4" };
	String mTitleInfo;
	String mMessageInfo;
	String mPositiveButton;
	String errorString;
	// 拷贝文件的信息
	List<String> mCopyFiles = new ArrayList<String>(128);
	List<String> mCopyFolders = new ArrayList<String>(128);

	StringBuffer strBuffer = new StringBuffer(100);

	/**
	 * Written and read only inside runnables posted to the UI thread, so show and cancel never
	 * race on it.
	 */
	ProgressDialog mProgressDialog = null;

	public boolean Init() {
		mActivity = UnityPlayer.currentActivity;
		if (mActivity == null) {
			Log.d("Unity", "mActivity == null");
			return false;
		}
		return true;
	}

	/**
	 * Free bytes are available blocks times block size; both int results are widened to long
	 * before multiplying, so 1,000,000 blocks of 4096 bytes give 4,096,000,000 without int
	 * overflow.
	 */
	@SuppressWarnings("deprecation")
	private long GetSDFreeSize(String externalDic) {
		StatFs statfsImpl = new StatFs(externalDic);

		long nBlockSize = statfsImpl.getBlockSize();
		long nFreeBlock = statfsImpl.getAvailableBlocks();

		return nFreeBlock * nBlockSize;
	}

	/**
	 * True only when listing the asset path returns at least one entry, so it tests for a
	 * non-empty asset folder; a listing failure also gives false.
	 */
	public boolean DataExist(String path) {
		Log.d("Unity", "check data" + path);
		try {
			String[] files = mActivity.getResources().getAssets().list(path);
			if (files.length == 0) {
				return false;
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Opening succeeds only for an asset file, so a folder or a missing path gives false;
	 * GetDataFiles relies on this to tell files from folders.
	 */
	public boolean FileExistEx(String sPath) {
		InputStream is = null;
		try {
			is = mActivity.getResources().getAssets().open(sPath);
			is.close();
			return true;
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Unlike FileExistEx this only looks at the parent's listing, so it also returns true for a
	 * folder name.
	 */
	public boolean FileExist(String sPath) {
		try {
			// Lists the folder holding sPath and looks for its last name, e.g. "data/a.txt" is
			// looked for as "a.txt" in "data".
			int slash = sPath.lastIndexOf('/');
			String[] sList = mActivity.getResources().getAssets().list(slash < 0 ? "" : sPath.substring(0, slash));
			String sName = sPath.substring(slash + 1);
			if (sList == null) {
				return false;
			}
			for (int i = 0; i < sList.length; i++) {
				String sfile = sList[i];
				if (sfile != null && sfile.equals(sName)) {
					return true;
				}
			}
		} catch (IOException e) {
		}
		return false;
	}

	public int CopyAFile(String parentPath) {
		// The queued asset path is appended to parentPath unchanged, so parentPath must end with a
		// separator. Each call consumes one entry and moves mCurrCopy forward by one; it returns 1
		// when the copy succeeded, else 0.
		String name = mCopyFiles.get(mCurrCopy);
		// The copy fails, and returns 0, if the destination folder does not exist yet, because
		// FileOutputStream creates no parent folders.
		boolean copied = CopyFile(name, parentPath + name);
		// Advanced even on failure, so a failed entry is skipped rather than retried; calling past
		// the queue's end throws from get.
		mCurrCopy = mCurrCopy + 1;
		return copied ? 1 : 0;
	}

	// 拷贝文件的实现函数
	private boolean CopyFile(String fileName, String copyToPath) {
		// Copies through a 1 MiB buffer; any exception, including a missing asset or unwritable
		// target, is logged and turned into false.
		try {

			FileOutputStream outputStream = new FileOutputStream(copyToPath);
			byte[] buffer = new byte[1024 * 1024];
			InputStream inputStream = mActivity.getResources().getAssets().open(fileName);
			int length = -1;
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}
			inputStream.close();
			outputStream.close();
			return true;
		} catch (Exception e) {
			Log.d("Unity", e.toString());
			return false;
		}
	}

	/**
	 * BeginCopyDataFiles does not reset mCurrCopy, so this must run between copy runs or the next
	 * run starts partway through the new queue.
	 */
	public void EndCopyDataFile() {
		mCopyFiles.clear();
		mCopyFolders.clear();
		mCurrCopy = 0;
	}

	/**
	 * Needs a FileProvider declared with authority packageName + ".fileprovider" whose paths cover
	 * the file; otherwise getUriForFile throws. The new-task flag lets it start outside an
	 * activity task.
	 */
	public void InstallApk(String pathstring) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		File file = new File(pathstring);
		// A file:// link may not leave the app from API 24, so the file goes out as a content link
		// that the installer may read.
		Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		mActivity.startActivity(intent);

	}

	/**
	 * Index of the next mCopyFiles entry for CopyAFile(String); starts at 0 and is reset only by
	 * EndCopyDataFile.
	 */
	int mCurrCopy = 0;

	/**
	 * Does nothing when mActivity is null. The dialog is not cancellable by back or touch, so only
	 * CancleProgressDialog closes it.
	 */
	public void ShowProgressDialog(final String title, final String message) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mProgressDialog = new ProgressDialog(UnityPlayer.currentActivity);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDialog.setTitle(title);
					mProgressDialog.setMessage(message);
					mProgressDialog.setIndeterminate(false);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.show();
				}
			});
		}
	}

	public void CancleProgressDialog() {
		if (mActivity != null) {
			// Posted like the show, so a cancel that follows it from another thread runs after it.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (mProgressDialog != null) {
						mProgressDialog.cancel();
						// Clearing the reference makes a repeated cancel do nothing.
						mProgressDialog = null;
					}
				}
			});
		}
	}

	/**
	 * Recursive copy of an asset tree into aimPath: names containing a dot are treated as files,
	 * others as folders. aimPath is concatenated directly, so at the root it must end with a
	 * separator; for example CopyAssets("", "/x/") meets folder "data" and recurses as
	 * CopyAssets("data", "/x/data/"), whose "a.txt" is read from "data/a.txt" and written to
	 * /x/data/a.txt.
	 */
	public void CopyAssets(String rootpath, String aimPath) {
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		String fileList[];
		try {
			fileList = mActivity.getResources().getAssets().list(rootpath);
		} catch (IOException e1) {
			// A failed listing copies nothing and reports nothing to the caller.
			return;
		}
		File workingPath = new File(aimPath);
		// if this directory does not exists, make one.
		if (!workingPath.exists()) {
			workingPath.mkdirs();
		}
		for (int i = 0; i < fileList.length; i++) {
			try {
				String fileName = fileList[i];
				InputStream in;
				OutputStream out;
				if (fileName.contains(".")) {
					File outFile = new File(workingPath, fileName);
					if (outFile.exists()) {
						// An existing file is removed first so the copy replaces it.
						outFile.delete();
					}
					if (rootpath.length() != 0) {
						in = mActivity.getResources().getAssets().open(rootpath + "/" + fileName);
					} else {
						in = mActivity.getResources().getAssets().open(fileName);
					}
					out = new FileOutputStream(outFile);
					byte[] buffer = new byte[63];
					int length = -1;
					while ((length = in.read(buffer)) > 0) {
						out.write(buffer, 0, length);
					}
					in.close();
					out.close();
				} else {
					if (rootpath.length() == 0) {
						CopyAssets(fileList[i], aimPath + fileList[i] + "/");
					} else {
						CopyAssets(rootpath + "/" + fileList[i], aimPath + "/" + fileList[i] + "/");
					}

				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Returns 0 when external storage is not mounted, else its free bytes through GetSDFreeSize.
	 */
	public long GetInstallAssetsSDCardSize() {
		String sDirPath = null;

		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (!sdCardExist) {
			return 0;
		}

		sDirPath = Environment.getExternalStorageDirectory().getPath();

		return GetSDFreeSize(sDirPath);
	}

	/**
	 * If no app handles the link, startActivity throws ActivityNotFoundException to the caller.
	 */
	public void OpenUrl(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		UnityPlayer.currentActivity.startActivity(intent);
	}

	public String GetBundleId() {
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		return mActivity.getPackageName();
	}

	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public String GetBundleVersion() {
		String versionName = "";
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		try {
			versionName = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public long GetAppVersionCode() {
		long versionCode = 0;
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		final PackageManager pm = mActivity.getPackageManager();
			
		try {
			PackageInfo pi = pm.getPackageInfo(mActivity.getPackageName(), 0);
			// Below API 28, where getLongVersionCode is missing, this reads versionCode. Any failure
			// leaves the result at 0.
			versionCode = PackageInfoCompat.getLongVersionCode(pi);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Returns an empty string when no activity is available.
	 */
	public String GetFilesDirPath() {
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		String path = "";
		if (mActivity != null) {

			path = mActivity.getFilesDir().getPath();
		}
		return path;
	}

	/**
	 * Returns an empty string when external storage is not mounted.
	 */
	public String GetSDCardPath() {
		String sDirPath = "";
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (!sdCardExist) {
			return sDirPath;
		}

		sDirPath = Environment.getExternalStorageDirectory().getPath();
		return sDirPath;
	}

	/**
	 * Same install as InstallApk but started from the activity without the new-task flag, and it
	 * fills mActivity when missing.
	 */
	public void InstallApp(String pathstring) {
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		File file = new File(pathstring);
		// A file:// link may not leave the app from API 24, so the file goes out as a content link
		// that the installer may read.
		Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		mActivity.startActivity(intent);
	}

	/**
	 * The queue is cleared first because GetDataFiles only appends.
	 */
	public int BeginCopyDataFiles(String dataPath) {
		mCopyFiles.clear();
		return GetDataFiles(dataPath);
	}

	/**
	 * Walks an asset folder depth-first, queuing every file and returning how many it added. For
	 * data/a.txt and data/sub/b.txt, listing "data" gives a.txt, which opens and is queued, and
	 * sub, which does not and is recursed into to queue data/sub/b.txt, for a total of 2.
	 */
	public int GetDataFiles(String dataPath) {
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		int nCount = 0;
		String sSubName[];
		try {
			sSubName = mActivity.getResources().getAssets().list(dataPath);
		} catch (IOException e1) {
			Log.d("Unity", "search error..." + e1.toString());
			return nCount;
		}
		if (sSubName.length > 0) {
			for (int i = 0; i < sSubName.length; i++) {
				String fileName = sSubName[i];
				if (dataPath.length() > 0) {
					if (FileExistEx(dataPath + "/" + fileName)) {
						nCount++;
						mCopyFiles.add(dataPath + "/" + fileName);
					} else {
						nCount += GetDataFiles(dataPath + "/" + fileName);
					}
				} else {
					if (FileExistEx(fileName)) {
						nCount++;
						mCopyFiles.add(fileName);
					} else {
						nCount += GetDataFiles(fileName);
					}
				}

			}
		} else {
			// A path that lists nothing, such as an empty folder or a single file, is queued
			// itself and counted as one.
			mCopyFiles.add(dataPath);
			nCount++;
		}
		return nCount;
	}

	/**
	 * Returns the names one level below dataPath, or null when listing fails.
	 */
	public String[] GetFolderFiles(String dataPath) {
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}

		String sSubName[];
		try {
			sSubName = mActivity.getResources().getAssets().list(dataPath);
		} catch (IOException e1) {
			return null;
		}
		return sSubName;
	}

	/**
	 * An index at or past the end gives an empty string; a negative index throws from get.
	 */
	public String GetNeedCopyFileName(int nIndex) {
		if (mCopyFiles.size() <= nIndex) {
			return "";
		}
		return mCopyFiles.get(nIndex);
	}

	/**
	 * Copies one asset to an absolute target path, creating missing parent folders and replacing
	 * an existing file; IO errors are only logged, so the caller gets no result.
	 */
	public void CopyAFile(String oldName, String targetName) {
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		OutputStream out = null;
		InputStream in = null;
		try {
			// create file
			File outFile = new File(targetName);
			if (outFile.exists()) {
				outFile.delete();
			}
			File parentFile = outFile.getParentFile();
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			in = mActivity.getResources().getAssets().open(oldName);
			out = new FileOutputStream(outFile);

			// 通过字节数组高效的存储
			byte[] buffer = new byte[63];
			int len = 0;
			// 读取数据，直到到达文件末尾(也就是说没有数据可以读取)返回值为-1
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			Log.d("Unity", e.toString());
		}
	}

	/**
	 * Reads the sticky battery broadcast without registering a receiver and returns level/scale,
	 * for example 45/100 = 0.45. Returns -1 when there is no broadcast, when level or scale is not
	 * positive (so a level of 0 also gives -1), or on any exception.
	 */
	public float GetBatteryLevel() {
		try {
			if (mActivity == null) {
				mActivity = UnityPlayer.currentActivity;
			}
			IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatus = mActivity.registerReceiver(null, iFilter);

			if (batteryStatus != null) {
				int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
				if (level > 0 && scale > 0) {
					return level / (float) scale;
				}
			}
		} catch (Exception e) {
			Log.d("Unity", e.toString());
		}

		return -1f;
	}

	public int GetAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}

	/////////////////////////////////////////////////////////////////////////////////

	// 通知权限相关代码开始
	private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
	private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

	/**
	 * Only the INotificationManager route is used here.
	 */
	private boolean GetNotificationPermissions(Context context) {
		return isEnableV26(context);

	}

	// 通过 AppOpsManager 反射判断通知权限
	private static boolean isEnabledV19(Context context) {
		// Reads the op number from a hidden constant and asks checkOpNoThrow for this uid and
		// package; only MODE_ALLOWED gives true, and any reflection failure gives false.
		AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		ApplicationInfo appInfo = context.getApplicationInfo();
		String pkg = context.getApplicationContext().getPackageName();
		int uid = appInfo.uid;
		Class appOpsClass = null;

		try {
			appOpsClass = Class.forName(AppOpsManager.class.getName());
			Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE,
					String.class);
			Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
			int value = (Integer) opPostNotificationValue.get(Integer.class);
			return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// 通过 INotificationManager 反射判断通知权限，失败时视为已开启
	private static boolean isEnableV26(Context context) {
		ApplicationInfo appInfo = context.getApplicationInfo();
		String pkg = context.getApplicationContext().getPackageName();
		int uid = appInfo.uid;

		try {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Method m1 = notificationManager.getClass().getDeclaredMethod("getService");
			m1.setAccessible(true);
			// Reaches the hidden notification service through getService, then asks it per package
			// and uid.
			Object iNotificationManager = m1.invoke(notificationManager);
			Method m2 = iNotificationManager.getClass().getDeclaredMethod("areNotificationsEnabledForPackage",
					String.class, Integer.TYPE);
			m2.setAccessible(true);
			return (boolean) m2.invoke(iNotificationManager, pkg, uid);

		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Opens the system notification settings screen for this app; the user decides there, and
	 * nothing reports the outcome back.
	 */
	private void RequestNotificationPermissions(Context context) {
		Intent localIntent = new Intent();
		localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
		localIntent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
		context.startActivity(localIntent);
	}

	/**
	 * Uses UnityPlayer.currentActivity directly, so it works without Init.
	 */
	public boolean IsNotifyEnabled() {
		return GetNotificationPermissions(UnityPlayer.currentActivity);
	}

	public void RequestNotify() {
		RequestNotificationPermissions(UnityPlayer.currentActivity);
	}

	// 通知权限相关代码结束

	public void ClearNotification() {
		// Cancels every notification this app has posted.
		NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
	}

}
