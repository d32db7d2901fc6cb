/*
 * Screen that lists the videos the user marked as favourites. onCreate builds the views, then
 * initData shows a loading animation and starts a worker thread. That thread queries the local
 * LitePal store for records with isFavor set to 1 and passes the list to the handler. The handler
 * runs on the main thread, where it stops the animation and binds the list to the ListView. A day
 * or night colour scheme is chosen from Helper's stored mode.
 */
package net.fenvofen.middleschool.video;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fenvofen.middleschool.Helper;
import net.fenvofen.middleschool.PgBaseActivity;
import net.fenvofen.middleschool.R;
import net.fenvofen.middleschool.adapter.VideoListAtyAdapter;
import net.fenvofen.middleschool.bean.VideoListInfo;
import net.fenvofen.middleschool.utils.LoadAnimationUtil;

import org.litepal.crud.DataSupport;

/**
 * 视频收藏界面
 * 
 *
 */
public class VideoCollectionAty extends PgBaseActivity {
	
	private RelativeLayout rl_topbar;
	private TextView tv_title;
	private ListView zwcollection_listView;
	private ImageView iv_return;
	private VideoListAtyAdapter mAdapter;
	
	private LoadAnimationUtil animUtil;
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views. Only what == 1 is handled, and msg.obj carries the query result.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				animUtil.closeAnimotion();
				
				ArrayList<VideoListInfo> videos = (ArrayList<VideoListInfo>) msg.obj;
				
				mAdapter = new VideoListAtyAdapter(VideoCollectionAty.this,videos);
				zwcollection_listView.setAdapter(mAdapter);
				zwcollection_listView.setVisibility(View.VISIBLE);
				
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//关键：调用setTheme(Helper.mThemeId);方法设置主题样式
		setTheme(Helper.mThemeId);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_collection);
		
		// initView must run first, because initData uses animUtil and the mode setters use the
		// views that initView looks up.
		initView();
		initData();
		
		int nightMode = Helper.getNightMode(this);
		// Mode 0 selects the day colours; any other value selects night.
		if (nightMode == 0) {
			setDayModle();
		}else {
			setNightModle();
		}
	}
	
	/**
	 * 初始化所有组件
	 */
	private void initView() {
		rl_topbar = (RelativeLayout) findViewById(R.id.zwcollection_rl_topbar);
		tv_title = (TextView) findViewById(R.id.zwcollection_tv_title);
		zwcollection_listView = (ListView) findViewById(R.id.zwcollection_lv_content);
		iv_return = (ImageView) findViewById(R.id.zwcollection_iv_return);
		iv_return.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		
		tv_title.setText("中考视频收藏");
		
		animUtil = new LoadAnimationUtil(this);
		
	}

	/**
	 * 加载数据
	 */
	private void initData() {
		
		animUtil.openAnimotion();
		
		new Thread()
		{
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// The query runs on this worker thread rather than the UI thread; the 500 ms sleep
				// before it keeps the loading animation visible briefly even when the query is
				// fast.
				List<VideoListInfo> videos = DataSupport.where("isFavor=?", String.valueOf(1)).find(VideoListInfo.class);
				
				Message msg = handler.obtainMessage(1,videos);
				handler.sendMessage(msg);
				
			}
		}.start();
	}
	
	/**
	 * 设置日间模式的UI
	 */
	private void setDayModle() {
		rl_topbar.setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
		tv_title.setTextColor(getResources().getColor(R.color.text_title));
		iv_return.setBackgroundResource(R.drawable.btn_base_top_back);
	}

	/**
	 * 设置夜间模式的UI
	 */
	private void setNightModle() {
		rl_topbar.setBackgroundColor(getResources().getColor(R.color.bg_titlebar_night));
		tv_title.setTextColor(getResources().getColor(R.color.text_title_night));
		iv_return.setBackgroundResource(R.drawable.btn_base_top_back_night);
	}

}
