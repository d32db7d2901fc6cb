/*
 * Keeps process-wide display state in static fields and reads and writes user settings in the
 * private config SharedPreferences, where each getter supplies its own default when the key is
 * absent. Pages copy saved values into the static fields (PgMain does this for theme, brightness
 * and status bar), and SettingNight applies the brightness to a window. getNetString fetches a
 * URL's body as text for callers that need only a short reply.
 */
package net.fenvofen.middleschool;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

/**
 * 全局参数及设置的读写
 * 所有设置都保存在名为 config 的 SharedPreferences 中（PgSet 重置软件时清空该文件）
 */
public class Helper {

	/**
	 * 当前主题，-1 表示还没有选择主题，由第一个打开的页面按夜间模式选定
	 */
	public static int mThemeId = -1;
	/**
	 * 夜间模式的屏幕亮度（1-100），-1 表示不改变屏幕亮度
	 */
	public static int screenNight = -1;
	/**
	 * 1显示状态栏，0全屏
	 */
	public static int showStateBar = 1;
	/**
	 * 查看文章时的字体大小
	 */
	public static int fontSize = 18;
	/**
	 * 1启用双指滑动放大字体，0禁用
	 */
	public static int fontZoom = 1;
	/**
	 * 媒体服务器的地址（结尾不带"/"），由 MediaServerIP 取得
	 */
	public static String MediaServer = null;
	/**
	 * 获取媒体服务器地址的网址，返回的文本就是媒体服务器的地址
	 */
	public static String MediaServerIP = "http://cv3.service.example/MediaServerIP.aspx";

	private static SharedPreferences getConfig(Context context) {
		return context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/**
	 * commit writes synchronously and blocks the calling thread until the file is saved; its
	 * boolean result is not checked.
	 */
	private static void putInt(String key, int value, Context context) {
		SharedPreferences.Editor editor = getConfig(context).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	// 夜间模式：0白天，1夜间
	public static int getNightMode(Context context) {
		return getConfig(context).getInt("nightMode", 0);
	}

	public static void setNightMode(int nightMode, Context context) {
		putInt("nightMode", nightMode, context);
	}

	// 夜间模式的屏幕亮度
	public static int getScreenLight(Context context) {
		return getConfig(context).getInt("screenLight", 30);
	}

	public static void setScreenLight(int screenLight, Context context) {
		putInt("screenLight", screenLight, context);
	}

	// 状态栏：1显示，0不显示
	public static int getStateBar(Context context) {
		return getConfig(context).getInt("stateBar", 1);
	}

	public static void setStateBar(int stateBar, Context context) {
		putInt("stateBar", stateBar, context);
	}

	// 字体大小（10-40）
	public static int getFontSize(Context context) {
		return getConfig(context).getInt("fontSize", 18);
	}

	public static void setFontSize(int fontSize, Context context) {
		putInt("fontSize", fontSize, context);
	}

	// 双指滑动放大字体：1启用，0禁用
	public static int getFontZoom(Context context) {
		return getConfig(context).getInt("fontZoom", 1);
	}

	public static void setFontZoom(int fontZoom, Context context) {
		putInt("fontZoom", fontZoom, context);
	}

	// 考试日期：年
	public static int getTimeYear(Context context) {
		// The default is worked out on each call, so an unset year follows the current calendar
		// year, while month and day have fixed defaults of 6 and 20.
		return getConfig(context).getInt("timeYear", Calendar.getInstance().get(Calendar.YEAR));
	}

	public static void setTimeYear(int year, Context context) {
		putInt("timeYear", year, context);
	}

	// 考试日期：月
	public static int getTimeMonth(Context context) {
		return getConfig(context).getInt("timeMonth", 6);
	}

	public static void setTimeMonth(int month, Context context) {
		putInt("timeMonth", month, context);
	}

	// 考试日期：日
	public static int getTimeDay(Context context) {
		return getConfig(context).getInt("timeDay", 20);
	}

	public static void setTimeDay(int day, Context context) {
		putInt("timeDay", day, context);
	}

	// 媒体文件的保存路径（以"/"结尾）
	public static String getMediaPath(Context context) {
		// The default path is built from the external storage root on each call and ends with a
		// slash, so callers can append a file name directly; MyApplication creates this folder at
		// startup.
		return getConfig(context).getString("mediaPath",
				Environment.getExternalStorageDirectory() + "/.fenvofen/middleschool/media/");
	}

	public static void setMediaPath(String path, Context context) {
		SharedPreferences.Editor editor = getConfig(context).edit();
		editor.putString("mediaPath", path);
		editor.commit();
	}

	/**
	 * 设置夜间模式的屏幕亮度，screenNight 为 -1 时不改变屏幕亮度
	 */
	public static void SettingNight(Activity activity) {
		// Example: screenNight 30 gives screenBrightness 0.3. Values are passed through without a
		// range check, and -1 leaves the window's own brightness untouched.
		if (screenNight != -1) {
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			lp.screenBrightness = screenNight / 100f;
			activity.getWindow().setAttributes(lp);
		}
	}

	/**
	 * 读取网址返回的文本，失败时返回 null
	 */
	public static String getNetString(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read each time out after 10 seconds; any exception, a timeout included,
			// lands in the catch and returns null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any final status other than 200 returns null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine strips line terminators and nothing puts them back, so a multi-line reply
			// comes back joined, e.g. lines "a" and "b" become "ab".
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			conn.disconnect();
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 读取网址返回的文本，失败时返回空字符串
	 */
	public static String getNetString2(String url) {
		// Lets callers treat a failed request and an empty body alike.
		String str = getNetString(url);
		return str == null ? "" : str;
	}
}
