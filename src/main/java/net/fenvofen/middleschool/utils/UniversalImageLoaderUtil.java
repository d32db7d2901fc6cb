/*
 * Shows an image from a URI in an ImageView through the shared ImageLoader singleton, and reuses
 * one set of display options for every call that passes none.
 */
package net.fenvofen.middleschool.utils;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 图片加载（ImageLoader 的配置在 MyApplication 中初始化）
 */
public class UniversalImageLoaderUtil {

	// 默认的显示设置：缓存到内存和存储卡
	private static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

	/**
	 * Callers that give no options get the shared set, which also makes the loader honor EXIF
	 * orientation.
	 */
	public static void displayImage(String uri, ImageView imageView) {
		displayImage(uri, imageView, options);
	}

	public static void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
		// The singleton must already have its configuration before the first display call.
		ImageLoader.getInstance().displayImage(uri, imageView, options);
	}
}
