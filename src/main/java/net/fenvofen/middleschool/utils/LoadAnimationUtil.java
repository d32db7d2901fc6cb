/*
 * Wraps a styled loading dialog whose image background is a frame animation: openAnimotion shows
 * the dialog and starts the animation, closeAnimotion stops and hides it, and one instance can be
 * opened and closed repeatedly.
 */
package net.fenvofen.middleschool.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import net.fenvofen.middleschool.R;

/**
 * 加载中的动画对话框
 */
public class LoadAnimationUtil {
	private Dialog dialog;
	private AnimationDrawable animation;

	public LoadAnimationUtil(Context context) {
		dialog = new Dialog(context, R.style.lodingdialog);
		dialog.setContentView(R.layout.dialog_loding);
		// 转圈的帧动画是图片的背景
		ImageView iv = (ImageView) dialog.findViewById(R.id.iv_dialog_loding);
		animation = (AnimationDrawable) iv.getBackground();
	}

	// 显示对话框并开始动画
	public void openAnimotion() {
		dialog.show();
		animation.start();
	}

	// 停止动画并关闭对话框
	public void closeAnimotion() {
		animation.stop();
		// The isShowing check means closing twice, or closing without opening, only stops the
		// animation.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
