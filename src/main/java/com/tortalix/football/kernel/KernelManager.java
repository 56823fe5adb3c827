/*
 * A lazily created, process-wide singleton that holds the context its instance methods need, so
 * setContext must run before them. It reads the app's version name and keeps a one-time
 * first-start flag in private preferences. Its static helpers hash a string to lowercase hex MD5,
 * check for an 11-digit number starting with 1, and test for null or empty strings.
 */
package com.tortalix.football.kernel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KernelManager {
	private static final String KERNEL_FILE = "kernel";
	private static final String FIRST_START = "first_start";

	private static KernelManager sObject;
	private Context mContext;

	public static KernelManager _GetObject() {
		if (sObject == null) {
			sObject = new KernelManager();
		}
		return sObject;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public String getMyVersionName() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package gives an empty version name rather than an exception.
			return "";
		}
	}

	// 只有应用第一次启动时返回 true
	public boolean isFirstStart() {
		SharedPreferences kernel = mContext.getSharedPreferences(KERNEL_FILE, Context.MODE_PRIVATE);
		// The flag defaults to true when it was never written. The first call stores false, so
		// this returns true once per install and false on every later call.
		boolean bFirst = kernel.getBoolean(FIRST_START, true);
		if (bFirst) {
			kernel.edit().putBoolean(FIRST_START, false).commit();
		}
		return bFirst;
	}

	public static String getStringMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder result = new StringBuilder();
			for (byte b : digest) {
				// The & 0xff turns the signed byte into 0..255, so -1 prints as ff. Two hex digits
				// per byte make 32 characters for the 16-byte digest.
				result.append(String.format("%02x", b & 0xff));
			}
			return result.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// The platform always provides MD5 and UTF-8, so this only turns the checked
			// exceptions into an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	public static boolean isPhoneNum(String str) {
		// matches needs the whole string to fit: 13900000008 passes, while the 10-digit 1390000000
		// fails.
		return str != null && str.matches("1\\d{10}");
	}

	public static boolean isStringEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
