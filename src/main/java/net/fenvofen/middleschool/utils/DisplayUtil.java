/*
 * Converts dp to pixels; adding 0.5 before the int cast rounds positive results, e.g. 11dp at
 * density 1.5 gives 16.5 + 0.5 = 17.
 */
package net.fenvofen.middleschool.utils;

import android.content.Context;

/**
 * dp与px的换算
 */
public class DisplayUtil {

	/**
	 * 把dp换算成px，按屏幕密度四舍五入
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
}
