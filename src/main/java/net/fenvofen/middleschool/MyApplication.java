/*
 * Sets up process-wide services once at startup, before any page runs: the LitePal mapping, the
 * storage folders, the shared dictionary helper, a Volley request queue, the video download
 * manager and the image loader. The queue and the download manager are published in static fields
 * for other classes.
 */
package net.fenvofen.middleschool;

import android.app.Application;
import android.os.Environment;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.xckevin.download.DownloadConfig;
import com.xckevin.download.DownloadManager;

import java.io.File;

import org.litepal.LitePal;

public class MyApplication extends Application {
	public static RequestQueue requestQueue;
	public static DownloadManager downloadMan;

	@Override
	public void onCreate() {
		super.onCreate();
		LitePal.initialize(this);
		// 创建软件文件夹：词典下载目录、音频缓存目录
		new File(Environment.getExternalStorageDirectory() + "/.fenvofen/recite/").mkdirs();
		// mkdirs also creates missing parent folders and returns false when the folder already
		// exists, so running it on every start changes nothing the second time.
		new File(Helper.getMediaPath(this)).mkdirs();
		// 字词库共用实例：字词库未下载时打开会失败，不会新建空库
		DictionaryDBHelper.helper = new DictionaryDBHelper(this);
		requestQueue = Volley.newRequestQueue(this);
		// 视频下载到外部存储的 .fenvofen/middleschool/video/ 下
		downloadMan = new DownloadManager(new DownloadConfig(new File(
				Environment.getExternalStorageDirectory(), ".fenvofen/middleschool/video")));
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
