/*
 * Stores small per-action values in a private preferences file kept apart from config, with -1 and
 * false marking keys that were never saved.
 */
package net.fenvofen.middleschool.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 记录用户操作（下载命令、全选、献花等）的SharedPreferences
 */
public class SPBehavHelper {
	private static final String NAME = "behavior";

	private static SharedPreferences getSP(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	// 没有保存过的key返回-1
	public static int getInt(Context context, String key) {
		return getSP(context).getInt(key, -1);
	}

	public static void setInt(Context context, String key, int value) {
		// commit writes to disk before returning, so a value set here is read back by the next get
		// even after the process ends.
		getSP(context).edit().putInt(key, value).commit();
	}

	// 没有保存过的key返回false
	public static boolean getBoolean(Context context, String key) {
		return getSP(context).getBoolean(key, false);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		getSP(context).edit().putBoolean(key, value).commit();
	}
}
