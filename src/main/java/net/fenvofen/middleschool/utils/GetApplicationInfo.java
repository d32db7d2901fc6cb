/*
 * Reads this app's package name and version name from the package manager, and turns a null name
 * or a failed lookup into an empty string so callers never get null.
 */
package net.fenvofen.middleschool.utils;

import android.content.Context;

/**
 * 获取本软件的信息
 */
public class GetApplicationInfo {

	// 包名
	public static String getAppPackage(Context context) {
		return context.getPackageName();
	}

	// 版本名，获取失败时为空字符串
	public static String getAppVersionName(Context context) {
		try {
			String versionName = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
			return versionName == null ? "" : versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
