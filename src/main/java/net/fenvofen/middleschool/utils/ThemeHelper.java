/*
 * Small theme helpers: building a state-list background is passed straight on to VideoMainAdapter,
 * and the status bar height is read from the platform's own dimension resource.
 */
package net.fenvofen.middleschool.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import net.fenvofen.middleschool.adapter.VideoMainAdapter;

/**
 * 主题相关的公共方法
 */
public class ThemeHelper {

	/**
	 * 背景选择器，与 VideoMainAdapter.addStateDrawable 相同
	 */
	public static StateListDrawable addStateDrawable(Context context,
			Drawable normal, Drawable pressed, Drawable focus) {
		return VideoMainAdapter.addStateDrawable(context, normal, pressed, focus);
	}

	/**
	 * 状态栏高度（px），取不到时为0
	 */
	public static int getStatusBarHeight(Context context) {
		// getIdentifier returns 0 when the platform defines no such dimen, and the next line turns
		// that into a height of 0 instead of a failed resource lookup.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
	}
}
