/*
 * Base activity with small helpers for popups: dimming the whole window and building pressed-state
 * backgrounds for menu text views.
 */
package net.fenvofen.middleschool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.widget.TextView;

import net.fenvofen.middleschool.adapter.VideoMainAdapter;

/**
 * 所有页面的基类
 */
public class PgBaseActivity extends FragmentActivity {

	/**
	 * 设置整个窗口的透明度，弹出窗口时变暗（0.5f），关闭后恢复（1f）
	 */
	public void backgroundAlpha(float bgAlpha) {
		// This sets the window's alpha attribute, which fades the entire window, content included;
		// callers must set it back to 1f themselves after the popup closes.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}

	/**
	 * 背景选择器，与 VideoMainAdapter.addStateDrawable 相同
	 */
	public StateListDrawable addStateDrawable(Context context, Drawable normal,
			Drawable pressed, Drawable focus) {
		return VideoMainAdapter.addStateDrawable(context, normal, pressed, focus);
	}

	/**
	 * 菜单项的背景：平时白色，按下时灰色
	 */
	public void changeBgColor(TextView tv, Context context) {
		GradientDrawable gd = new GradientDrawable();// 创建drawable
		gd.setColor(Color.parseColor("#ffffff"));
		GradientDrawable gd2 = new GradientDrawable();// 按下的背景
		gd2.setColor(Color.parseColor("#d5d5d5"));
		// The same grey drawable serves both the pressed and the focused state, so focus also
		// shows grey; setBackgroundDrawable is the older name of setBackground.
		tv.setBackgroundDrawable(addStateDrawable(context, gd, gd2, gd2));
	}
}
