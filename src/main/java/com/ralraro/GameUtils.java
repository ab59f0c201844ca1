/*
 * Static helpers called from Unity: a top inset for screens with a cutout, an installed-package
 * check, one shared spinner dialog, the device country from the locale, and process exit.
 * GetSafeAreaWidth runs several device-specific notch probes plus the platform cutout API, and
 * uses the status bar height as the inset when any of them reports a notch. Each probe catches its
 * own reflection failures and returns false, so a class missing on one device does not stop the
 * others.
 */
package com.ralraro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GameUtils {

	/**
	 * One dialog shared by showAlertView and closeAlertView, created on first show and reused
	 * after that.
	 */
	static ProgressDialog progressDialog = null;

	/**
	 * Returns the status bar height in pixels when any probe finds a notch, else 0; for example a
	 * 24dp dimen at density 3 gives 72. An exception in a probe or lookup leaves 0.
	 */
	public static int GetSafeAreaWidth() {
		int result = 0;
		try {
			boolean huaWei = false, oppo = false, viVo = false, xiaoMi = false, androidP = false;

			// Every probe runs on each call, even after one returns true, so all of them log.
			huaWei = hasNotchInScreenHuaWei();
			oppo = hasNotchInScreenOPPO();
			viVo = hasNotchInScreenViVo();
			xiaoMi = hasNotchInScreenXiaoMi();
			androidP = hasNotchInScreenAndroidP();

			if (huaWei || xiaoMi || oppo || viVo || androidP) {
				int resourceId = UnityPlayer.currentActivity.getResources().getIdentifier("status_bar_height",
						"dimen", "android");
				if (resourceId > 0) {
					result = UnityPlayer.currentActivity.getResources().getDimensionPixelSize(resourceId);
				}
			}
		} catch (Exception e) {
			Log.e("Unity", e.toString());
		}

		return result;
	}

	// 各个刘海屏手机的判断方式有所区别

	public static boolean hasNotchInScreenHuaWei() {
		Log.i("Unity", "hasNotchInScreenHuaWei");
		boolean ret = false;
		try {
			// The class is loaded through the activity's class loader and exists only on some
			// devices; its static method is invoked with the class as receiver, and a missing
			// class or method leaves false.
			ClassLoader cl = UnityPlayer.currentActivity.getClassLoader();
			Class hwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
			Method get = hwNotchSizeUtil.getMethod("hasNotchInScreen");
			ret = (boolean) get.invoke(hwNotchSizeUtil);
		} catch (ClassNotFoundException e) {
			Log.e("Unity", "HUAWEI1:" + e.toString());
		} catch (NoSuchMethodException e) {
			Log.e("Unity", "HUAWEI2:" + e.toString());
		} catch (Exception e) {
			Log.e("Unity", "HUAWEI3:" + e.toString());
		}
		return ret;
	}

	public static boolean hasNotchInScreenViVo()
	{
		Log.i("Unity", "hasNotchInScreenViVo");
	    boolean ret = false;
	    try {
	        ClassLoader cl = UnityPlayer.currentActivity.getClassLoader();
	        Class ftFeature = cl.loadClass("android.util.FtFeature");
	        Method get = ftFeature.getMethod("isFeatureSupport", int.class);
	        ret = (boolean)get.invoke(ftFeature, 0x20);
	    } catch (ClassNotFoundException e) {
	        Log.e("Notch", "hasNotchAtVivo ClassNotFoundException");
	    } catch (NoSuchMethodException e) {
	        Log.e("Notch", "hasNotchAtVivo NoSuchMethodException");
	    } catch (Exception e) {
	        Log.e("Notch", "hasNotchAtVivo Exception");
	    } finally {
	        // Returning from finally makes any exception, even one thrown in a catch block, end in
	        // the current ret.
	        return ret;
	    }
	}
	
	
	public static boolean hasNotchInScreenOPPO()
	{
		Log.i("Unity", "hasNotchInScreenOPPO");
	    boolean ret = false;
	    try {
	        // A system feature flag that some devices declare for notched screens.
	        ret = UnityPlayer.currentActivity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
	    } catch (Exception e) {
	    	Log.e("Unity", "OPPO:" + e.toString());
	    }
	    return ret;
	
	}
	
	public static boolean hasNotchInScreenXiaoMi() {
		Log.i("Unity", "hasNotchInScreenXiaoMi");
		Method get;
		boolean curResult = false;
		try {
			ClassLoader cl = UnityPlayer.currentActivity.getClassLoader();
			Class systemProperties = cl.loadClass("android.os.SystemProperties");
			get = systemProperties.getMethod("get", String.class);
			// Reads a system property through the hidden SystemProperties.get; only the exact
			// value "1" counts as a notch, and any other value leaves false.
			Object notch = get.invoke(systemProperties, "ro.miui.notch");
			if (notch != null) {
				String miuiRes = (String) notch;
				if ("1".equals(miuiRes))
					curResult = true;
			}
			Log.e("Unity", "[Xiaomi]curResult:" + curResult);

		} catch (ClassNotFoundException e) {
			Log.e("Unity", "error hasNotchInScreen_Xiaomi ClassNotFoundException");
		} catch (NoSuchMethodException e) {
			Log.e("Unity", "error hasNotchInScreen_Xiaomi NoSuchMethodException");
		} catch (Exception e) {
			Log.e("Unity", "error hasNotchInScreen_Xiaomi Exception:" + e.getMessage());
		}
		return curResult;
	}

	public static boolean hasNotchInScreenAndroidP()
	{
		Log.i("Unity", "hasNotchInScreenAndroidP");
	    // Root insets are null until the view is attached, which is treated as having no cutout.
	    // getDisplayCutout requires API 28, so older versions have none.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
	        return false;
	    }
	    WindowInsets windowInsets = UnityPlayer.currentActivity.getWindow().getDecorView().getRootWindowInsets();
	    if (windowInsets == null) {
	        return false;
	    }
	    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
	    if (displayCutout == null) {
	        return false;
	    }
	    if (displayCutout.getBoundingRects() != null) {
	        return true;
	    }
	    return false;
	}
	
	public static boolean checkApkExist(String packageName) {
	       try {
	           // Only NameNotFoundException becomes false; other exceptions reach the caller. The
	           // flag also matches packages that were removed but kept their data.
	           UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
	           return true;
	       } catch (PackageManager.NameNotFoundException e) {
	           return false;
	       }
	   }

	/**
	 * Touches the dialog directly, so it must be called on the UI thread; the dialog is bound to
	 * whichever activity was current when it was first created.
	 */
	public static void showAlertView(String msg)
	{
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(UnityPlayer.currentActivity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public static void closeAlertView() {
		if (progressDialog != null && progressDialog.isShowing()) {
			// Dismissing keeps the instance, so the next showAlertView reuses it.
			progressDialog.dismiss();
		}
	}

	public static String getDeviceCountryCode() {
		return getDeviceCountryCode(UnityPlayer.currentActivity);
	}

	/**
	 * Takes the country of the first configured locale (getLocales needs API 24); an empty or
	 * non-two-letter code such as "419" gives "us", and "GB" gives "gb".
	 */
	private static String getDeviceCountryCode(Context context) {
		String countryCode = null;
		Configuration config = context.getResources().getConfiguration();
		countryCode = config.getLocales().get(0).getCountry();
		if (TextUtils.isEmpty(countryCode)) {
			return "us";
		}
		if (countryCode.length() != 2) {
			return "us";
		}
		return countryCode.toLowerCase();
	}

	/**
	 * Maps the first three digits of the CDMA home operator number, the mobile country code, to a
	 * country; for "46003" the prefix 460 gives "CN". A code not in the table, or a listed
	 * reflection failure or null property, gives null.
	 */
	private static String getCDMACountryIso() {
		String countryCode = null;
		String cdmaOperator = null;

		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			cdmaOperator = (String) get.invoke(c, "ro.cdma.home.operator.numeric");
			cdmaOperator = cdmaOperator.substring(0, 3);
			switch (Integer.parseInt(cdmaOperator)) {
			case 204:
				countryCode = "NL";
				break;
			case 232:
				countryCode = "AT";
				break;
			case 247:
				countryCode = "LV";
				break;
			case 255:
				countryCode = "UA";
				break;
			case 262:
				countryCode = "DE";
				break;
			case 283:
				countryCode = "AM";
				break;
			case 330:
				countryCode = "PR";
				break;
			case 310:
			case 311:
			case 312:
			case 316:
				countryCode = "US";
				break;
			case 414:
				countryCode = "MM";
				break;
			case 434:
				countryCode = "UZ";
				break;
			case 450:
				countryCode = "KR";
				break;
			case 455:
				countryCode = "MO";
				break;
			case 460:
				countryCode = "CN";
				break;
			case 619:
				countryCode = "SL";
				break;
			case 634:
				countryCode = "SD";
				break;
			}
		} catch (ClassNotFoundException e) {
			return countryCode;
		} catch (NoSuchMethodException e) {
			return countryCode;
		} catch (IllegalAccessException e) {
			return countryCode;
		} catch (InvocationTargetException e) {
			return countryCode;
		} catch (NullPointerException e) {
			return countryCode;
		}
		return countryCode;
	}

	public static void Quit()
	{
		// Ends the whole process at once without finishing the activity or its lifecycle
		// callbacks.
		System.exit(0);
	}

}
