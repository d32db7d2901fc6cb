/*
 * Static readers for the current time, the Android build fields and the active network type.
 */
package net.fenvofen.middleschool.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 获取系统信息
 */
public class GetSysInfo {

	// 当前时间，如 20240615083000
	public static String getSysTime() {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe; it
		// uses the default time zone, and the 24-hour HH keeps the result at 14 digits.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	// 系统版本，如 4.4.2
	public static String getSysRelease() {
		return Build.VERSION.RELEASE;
	}

	// 手机型号
	public static String getModel() {
		return Build.MODEL;
	}

	// SDK版本号
	public static int getSDKVersionNumber() {
		return Build.VERSION.SDK_INT;
	}

	// 联网方式：wifi、mobile，未联网时为 none
	public static String getAccessNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		// Any connected type other than Wi-Fi, such as Ethernet or Bluetooth, is reported as
		// mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}
}
