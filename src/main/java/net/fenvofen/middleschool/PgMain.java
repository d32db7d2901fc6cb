/*
 * Home screen. It picks the app theme, loads the bundled exam content into the local database on
 * first run, and fills three lists: video categories fetched as JSON through the shared Volley
 * queue, exam subjects that expand in place into article titles, and a function menu. A private
 * broadcast receiver takes the results of the version check started at the end of onCreate.
 * Returning from the settings page clears the chosen theme and recreates the page, so the saved
 * night mode and status bar settings apply again.
 */
package net.fenvofen.middleschool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fenvofen.middleschool.adapter.ArticleListAdapter;
import net.fenvofen.middleschool.adapter.FunctionSetAdapter;
import net.fenvofen.middleschool.adapter.PgMain2Adapter;
import net.fenvofen.middleschool.adapter.VideoMainAdapter;
import net.fenvofen.middleschool.bean.VideoSortInfo;
import net.fenvofen.middleschool.utils.GetApplicationInfo;
import net.fenvofen.middleschool.utils.UpdateVersion;
import net.fenvofen.middleschool.utils.XyHelper;
import net.fenvofen.middleschool.video.VideoCollectionAty;
import net.fenvofen.middleschool.video.VideoDownloadAty;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页面：视频分类、试卷科目、功能列表
 */
public class PgMain extends PgBaseActivity {
	private GridView gvVideoMain;
	private ListView listTestpaper;
	private ListView listFunction;
	private VideoMainAdapter videoMainAdapter;
	private ArrayList<VideoSortInfo> videoSortInfos = new ArrayList<VideoSortInfo>();
	private PgMain2Adapter pgMain2Adapter;
	private MainReceiver receiver;
	/**
	 * 0为白天模式 ,1为夜间模式
	 */
	private int modeIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 按保存的夜间模式选择主题，须在setContentView之前
		if (Helper.mThemeId == -1) {
			// Runs only for the first page of the process, or after onActivityResult resets
			// mThemeId, and the choice then stays in the static field. Night mode also loads the
			// saved brightness into screenNight, while day mode sets -1 so that SettingNight
			// leaves the brightness alone.
			int nightMode = Helper.getNightMode(this);
			if (nightMode == 0) // 天主题
			{
				Helper.screenNight = -1;
				Helper.mThemeId = R.style.SunTheme;
			} else {
				Helper.screenNight = Helper.getScreenLight(this);
				Helper.mThemeId = R.style.NightTheme;
			}
		}
		setTheme(Helper.mThemeId); // 设置主题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pg_main);
		Helper.showStateBar = Helper.getStateBar(this); // 设置状态栏
		if (Helper.showStateBar == 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Brightness changes only when screenNight was set above, i.e. in night mode; modeIndex
		// then tells the adapters which colours to use.
		Helper.SettingNight(this);
		modeIndex = Helper.getNightMode(this);

		// 科目表为空时（第一次运行或重置后）读入试卷数据
		DBHelper.helper = new DBHelper(this);
		// A new helper replaces the shared static one on every creation, each recreate included.
		// This first query opens the database, which creates the empty tables on first launch, so
		// the count is 0 and the asset import runs.
		Cursor cursor = DBHelper.helper.getReadableDatabase().rawQuery("select count(*) from Subject", null);
		cursor.moveToFirst();
		int subjectCount = cursor.getInt(0);
		cursor.close();
		if (subjectCount == 0) {
			ReadFile.ReadContent(this);
		}

		initVideo();
		initTestpaper();
		initFunction();

		// 版本更新结果由广播返回
		receiver = new MainReceiver();
		IntentFilter filter = new IntentFilter("android.intent.action.PgMain");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		// The update check reports back through the receiver registered just above, so the
		// registration has to come first.
		new UpdateVersion(this, GetApplicationInfo.getAppVersionName(this)).update();
	}

	/**
	 * 视频分类及收藏、下载入口
	 */
	private void initVideo() {
		gvVideoMain = (GridView) findViewById(R.id.gv_video_main);
		// The adapter starts with the empty list; the network reply later swaps in new data
		// through changeData.
		videoMainAdapter = new VideoMainAdapter(this, videoSortInfos);
		gvVideoMain.setAdapter(videoMainAdapter);
		findViewById(R.id.main3_ll_collect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PgMain.this, VideoCollectionAty.class));
			}
		});
		findViewById(R.id.main3_ll_download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PgMain.this, VideoDownloadAty.class));
			}
		});
		JsonArrayRequest request = new JsonArrayRequest(XyHelper.VIDEOINFORMATIONURL, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				// A fresh list is filled and then swapped in, so the adapter never holds a
				// half-built list; if parsing stops at a bad entry, the entries read before it are
				// still shown after the toast.
				ArrayList<VideoSortInfo> infos = new ArrayList<VideoSortInfo>();
				try {
					for (int i = 0; i < response.length(); i++) {
						JSONObject mJSONObject = response.getJSONObject(i);
						VideoSortInfo info = new VideoSortInfo();
						info.setName(mJSONObject.getString("Name"));
						info.setVideoSortID(Integer.parseInt(mJSONObject.getString("VideoSortID")));
						info.setParentID(Integer.parseInt(mJSONObject.getString("ParentID")));
						info.setIconPath(mJSONObject.getString("IconPath"));
						infos.add(info);
					}
				} catch (JSONException e) {
					Toast.makeText(PgMain.this, "解析数据失败", Toast.LENGTH_SHORT).show();
				}
				videoSortInfos = infos;
				videoMainAdapter.changeData(videoSortInfos);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(PgMain.this, "获取网络数据失败", Toast.LENGTH_SHORT).show();
			}
		});
		// Volley delivers both callbacks on the main thread, so they can touch views and show
		// toasts directly.
		MyApplication.requestQueue.add(request);
	}

	/**
	 * 试卷科目列表，点击后在同一列表中显示该科目的文章标题
	 */
	private void initTestpaper() {
		listTestpaper = (ListView) findViewById(R.id.list_testpaper);
		pgMain2Adapter = new PgMain2Adapter(this, modeIndex);
		listTestpaper.setAdapter(pgMain2Adapter);
		listTestpaper.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The same ListView shows either subjects or titles, and clicks are handled only
				// while the subject adapter is set, so tapping a title does nothing.
				if (listTestpaper.getAdapter() != pgMain2Adapter) {
					return;
				}
				// The row's item is the SubjectID used as the query parameter, and the titles come
				// back in Sorting order.
				int subjectID = (Integer) pgMain2Adapter.getItem(position);
				List<String> titles = new ArrayList<String>();
				SQLiteDatabase db = DBHelper.helper.getReadableDatabase();
				Cursor cursor = db.rawQuery("select Title from Content where SubjectID=? order by Sorting",
						new String[] { String.valueOf(subjectID) });
				while (cursor.moveToNext()) {
					titles.add(cursor.getString(0));
				}
				cursor.close();
				// An empty subject gives an empty title list; back then restores the original
				// subject adapter object through onBackPressed, so the click guard accepts clicks
				// again.
				listTestpaper.setAdapter(new ArticleListAdapter(PgMain.this, modeIndex,
						titles.toArray(new String[titles.size()])));
			}
		});
	}

	/**
	 * 功能列表，顺序同FunctionSetAdapter
	 */
	private void initFunction() {
		listFunction = (ListView) findViewById(R.id.list_function);
		listFunction.setAdapter(new FunctionSetAdapter(this, modeIndex));
		listFunction.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items are matched by their displayed text, so these strings must match the ones
				// FunctionSetAdapter returns; any other item does nothing.
				String function = (String) parent.getItemAtPosition(position);
				if (function.equals("设置")) {
					startActivityForResult(new Intent(PgMain.this, PgSet.class), 1);
				} else if (function.equals("帮助")) {
					startActivity(new Intent(PgMain.this, PgHelp.class));
				} else if (function.equals("收藏")) {
					startActivity(new Intent(PgMain.this, VideoCollectionAty.class));
				} else if (function.equals("汉语词典")) {
					startActivity(new Intent(PgMain.this, PgDictionaryChars.class));
				}
				// 其余功能在本版本中没有页面
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 设置页返回（切换后设置页会重开自己，结果码不一定是1）：按保存的夜间模式、状态栏重新设置
		if (requestCode == 1) {
			// Only the request code is checked, so any return from settings, even a cancelled one,
			// rebuilds the page. recreate runs onCreate again, which re-reads theme, brightness
			// and status bar and makes a new DBHelper.
			Helper.mThemeId = -1;
			recreate();
		}
	}

	@Override
	public void onBackPressed() {
		// 文章标题列表时返回科目列表
		if (listTestpaper.getAdapter() != pgMain2Adapter) {
			listTestpaper.setAdapter(pgMain2Adapter);
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; recreate destroys the old instance, so each
		// instance removes only its own receiver.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * 版本更新广播：1提示信息，2退出，3安装新版本
	 */
	private class MainReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing index reads as 0 and is ignored, as is any value other than 1 to 3.
			int index = intent.getIntExtra("index", 0);
			if (index == 1) {
				String msg = intent.getStringExtra("msg");
				if (msg != null) {
					Toast.makeText(PgMain.this, msg, Toast.LENGTH_SHORT).show();
				}
			} else if (index == 2) {
				finish();
			} else if (index == 3) {
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(new File(intent.getStringExtra("filePath"))),
						"application/vnd.android.package-archive");
				startActivity(install);
			}
		}
	}
}
