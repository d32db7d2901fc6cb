/*
 * Shows a paged list of videos for one category, taking the title, VideoSortID and ParentID from
 * the launching Intent. onCreate binds the views, creates the adapter over the shared
 * mVideoListInfos list, builds the bottom popup menu and then calls loadData. loadData requests a
 * JSON array from the video API with Volley and turns each element into a VideoListInfo. It copies
 * any locally stored download state onto that item, and a background thread then writes the items
 * back to the LitePal database. When the request fails, rows saved earlier for the same ParentID
 * and VideoSortID are shown instead.
 */
package net.fenvofen.middleschool.video;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.List;

import net.fenvofen.middleschool.Helper;
import net.fenvofen.middleschool.MyApplication;
import net.fenvofen.middleschool.PgBaseActivity;
import net.fenvofen.middleschool.R;
import net.fenvofen.middleschool.adapter.VideoListAtyAdapter;
import net.fenvofen.middleschool.bean.VideoListInfo;
import net.fenvofen.middleschool.utils.LoadAnimationUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 课程列表界面<br>
 * 功能：用于显示对应的课程列表
 *
 */
public class VideoListAty extends PgBaseActivity implements View.OnClickListener {

	private LinearLayout liBag;
	private RelativeLayout reTitlebar;
	private LinearLayout liBack;
	private ImageView ibtBack;
	private TextView tvTitle;
	private ImageView imgMore;
	
	private ListView lv;
	//加载动画
	private LoadAnimationUtil mLoadAnimationUtil;
	//课程列表适配器
	private VideoListAtyAdapter mAdapter;
	private PopupWindow mPopupwindow;
	//课程分类ID
	private int VideoSortID;
	//父级ID
	private int ParentID;
	//活动界面标题名字
	private String Name;
	//当前的索引页数
	private int pageIndex = 1;
	//每次请求的数据数量
	private int pageSize = 10;
	
	//保存数据的链表数组
	private ArrayList<VideoListInfo> mVideoListInfos = new ArrayList<VideoListInfo>();
	//volley请求队列
	private RequestQueue mQueue = MyApplication.requestQueue;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the inflated
		// layout uses it.
		setTheme(Helper.mThemeId);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videolist_lay);
		
		Name = getIntent().getStringExtra("Name");
		// When an extra is missing, -1 is used; that value goes into the request URL and into the
		// offline query unchanged.
		VideoSortID = getIntent().getIntExtra("VideoSortID", -1);
		ParentID = getIntent().getIntExtra("ParentID", -1);
		
		// initView must run first, because lv and tvTitle are only assigned there and are used on
		// the next lines.
		initView();
		mLoadAnimationUtil = new LoadAnimationUtil(VideoListAty.this);
		mAdapter = new VideoListAtyAdapter(VideoListAty.this,mVideoListInfos);
		
		lv.setAdapter(mAdapter);
		// Titles longer than 12 characters are cut and marked, so a 15-character name shows as its
		// first 12 characters plus "...", 15 characters in all.
		tvTitle.setText(Name.length()>12 ? new StringBuilder().append(Name.substring(0, 12)).append("...").toString():Name);
		
		// The popup is built once here and reused; onClick only shows or dismisses this instance.
		mPopupwindow = initPopupWindow();
		
		loadData();
		
		// A night-mode value of 0 means day colours, and any other value selects the night
		// colours.
		int night = Helper.getNightMode(VideoListAty.this);
		if(night == 0){
			setDayModle();
		}else{
			setNightModle();
		}
	}

	/**
	 * Both the back container and the back icon get this activity as their listener, so a tap on
	 * either finishes the screen.
	 */
	private void initView() {
		liBag = (LinearLayout) findViewById(R.id.li_videolist_bag);
		reTitlebar = (RelativeLayout) findViewById(R.id.re_videolist_titlebar);
		liBack = (LinearLayout) findViewById(R.id.li_videolist_back);
		ibtBack = (ImageView) findViewById(R.id.ibt_videolist_back);
		tvTitle = (TextView) findViewById(R.id.tv_videolist_title);
		imgMore = (ImageView) findViewById(R.id.img_videolist_more);
		lv = (ListView) findViewById(R.id.lv_videolist);
		
		liBack.setOnClickListener(this);
		ibtBack.setOnClickListener(this);
		imgMore.setOnClickListener(this);
	}
	
	/**
	 * 设置白天模式
	 */
	private void setDayModle(){
		// Day and night mode set the same views, so calling one fully replaces the colours and
		// icons set by the other.
		liBag.setBackgroundColor(getResources().getColor(R.color.bg_content));
		reTitlebar.setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
		liBack.setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
		ibtBack.setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
		tvTitle.setTextColor(getResources().getColor(R.color.text_title));
		
		ibtBack.setImageDrawable(getResources().getDrawable(R.drawable.btn_base_top_back));
		imgMore.setImageDrawable(getResources().getDrawable(R.drawable.btn_video_more));
	}
	
	/**
	 * 设置夜间模式
	 */
	private void setNightModle(){
		liBag.setBackgroundColor(getResources().getColor(R.color.bg_content_night));
		reTitlebar.setBackgroundColor(getResources().getColor(R.color.bg_titlebar_night));
		liBack.setBackgroundColor(getResources().getColor(R.color.bg_titlebar_night));
		ibtBack.setBackgroundColor(getResources().getColor(R.color.bg_titlebar_night));
		tvTitle.setTextColor(getResources().getColor(R.color.text_title_night));
		
		ibtBack.setImageDrawable(getResources().getDrawable(R.drawable.btn_base_top_back_night));
		imgMore.setImageDrawable(getResources().getDrawable(R.drawable.btn_video_more_night));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.li_videolist_back:
			case R.id.ibt_videolist_back:
				finish();
				break;
			case R.id.img_videolist_more:
				// The "more" icon toggles the menu: a tap while the menu is showing closes it, and
				// any other tap opens it at the bottom of the root layout.
				if(mPopupwindow!=null && mPopupwindow.isShowing()){
					mPopupwindow.dismiss();
				}else{
					// The background is dimmed before the menu is shown; the dismiss listener set
					// in initPopupWindow restores full opacity.
					backgroundAlpha(0.5f);
					mPopupwindow.showAtLocation(liBag, Gravity.BOTTOM, 0, 0);
				}
				break;
			// Each menu entry starts its screen first and then dismisses the menu. The option
			// entry also has this listener but no case here, so a tap on it does nothing.
			case R.id.cc_tv_bottommenu_collectlist:
				Intent intent = new Intent(VideoListAty.this,VideoCollectionAty.class);
				startActivity(intent);
				mPopupwindow.dismiss();
				break;
			case R.id.cc_tv_bottommenu_offline:
				intent = new Intent(VideoListAty.this,VideoDownloadAty.class);
				startActivity(intent);
				mPopupwindow.dismiss();
				break;
			case R.id.cc_tv_bottommenu_cancle:
				mPopupwindow.dismiss();
				break;
		}
	}
	
	private void loadData(){
		// The list is cleared before every request, so the adapter never mixes results from an
		// earlier load with the new ones.
		mLoadAnimationUtil.openAnimotion();
		/**
		 * 每次从网络重新加载数据
		 */
		mVideoListInfos.clear();
		// With the defaults, the query ends in pageIndex=1&pageSize=10, because neither value is
		// changed anywhere in this class.
		String url = "http://video-api.example/Support/JsonVideoAPI.aspx?getVideoList="+VideoSortID+"&parentID="+ParentID+"&pageIndex="+pageIndex+"&pageSize="+pageSize;
		JsonArrayRequest mJsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray response) {
				// Each element fills a new VideoListInfo. The server sends the numeric fields as
				// strings, so they are converted with Integer.parseInt.
				for(int i=0;i<response.length();i++){
					VideoListInfo mVideoListInfo = new VideoListInfo();
					try {
						JSONObject mJSONObject = response.getJSONObject(i);
						mVideoListInfo.setChildCount(Integer.parseInt(mJSONObject.getString("ChildCount")));
						mVideoListInfo.setDownloadNumber(mJSONObject.getString("DownloadNumber"));
						mVideoListInfo.setFilePath(mJSONObject.getString("FilePath"));
						mVideoListInfo.setFlowers(mJSONObject.getString("Flowers"));
						mVideoListInfo.setHit(mJSONObject.getString("Hit"));
						mVideoListInfo.setIconPathSmall(mJSONObject.getString("IconPathSmall"));
						mVideoListInfo.setParentID(Integer.parseInt(mJSONObject.getString("ParentID")));
						mVideoListInfo.setPlayNumber(mJSONObject.getString("PlayNumber"));
						mVideoListInfo.setTitle(mJSONObject.getString("Title"));
						mVideoListInfo.setVideoID(Integer.parseInt(mJSONObject.getString("VideoID")));
						mVideoListInfo.setVideoSortID(Integer.parseInt(mJSONObject.getString("VideoSortID")));
						//根据VideoID查询本地保存的下载状态
						
						String videoId = mJSONObject.getString("VideoID");
						// A local row with the same VideoID supplies the saved download state; the
						// JSON does not carry it.
						List<VideoListInfo> list = DataSupport.where("VideoID=?",videoId).find(VideoListInfo.class);
						if(list.size()>0){
							int downloadState = list.get(0).getDownloadState();
							mVideoListInfo.setDownloadState(downloadState);
						}
						
						mVideoListInfos.add(mVideoListInfo);
					} catch (JSONException e) {
						// A JSONException drops only the current element, and the loop goes on to
						// the next one. The animation is closed here and again after the loop.
						mLoadAnimationUtil.closeAnimotion();
						Toast.makeText(VideoListAty.this, "解析数据失败", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
				mLoadAnimationUtil.closeAnimotion();
				// The adapter was built over mVideoListInfos, so this notify is enough to show the
				// items just added.
				mAdapter.notifyDataSetChanged();
				
					// Saving runs off the UI thread. It inserts items not yet stored and refreshes
					// stored ones, so that the error path can show them later.
					new Thread(){

						@Override
						public void run() {
							for (int i = 0; i < mVideoListInfos.size(); i++) {
								VideoListInfo vli = mVideoListInfos.get(i);
								int videoId = vli.getVideoID();
								List<VideoListInfo> vlis = DataSupport.where("VideoID=?",String.valueOf(videoId)).find(VideoListInfo.class);
								if(vlis.size()==0){
									
									vli.save();
								}else {
									
									// Only the counters, ChildCount and FilePath are updated,
									// which leaves columns such as the saved download state
									// unchanged.
									ContentValues values = new ContentValues();
									values.put("PlayNumber", vli.getPlayNumber());
									values.put("Hit", vli.getHit());
									values.put("DownloadNumber", vli.getDownloadNumber());
									values.put("Flowers", vli.getFlowers());
									values.put("ChildCount", vli.getChildCount());
									values.put("FilePath", vli.getFilePath());
									DataSupport.updateAll(VideoListInfo.class, values, "VideoID = ?", String.valueOf(videoId));
								}
							}
						}
						
					}.start();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mLoadAnimationUtil.closeAnimotion();
				// The offline list is read with the same ParentID and VideoSortID that were sent
				// to the server, so it matches what earlier successful loads saved.
				mVideoListInfos = (ArrayList<VideoListInfo>) DataSupport.where("ParentID=? and VideoSortID=?",String.valueOf(ParentID),String.valueOf(VideoSortID)).find(VideoListInfo.class);
				
				if(mVideoListInfos.size()>0){
					
					// The field now points to a new list, so the adapter is given it through
					// changeData rather than a plain notify.
					mAdapter.changeData(mVideoListInfos);
				}else{
				
					// A message appears only when neither the network nor the local database has
					// any items.
					Toast.makeText(VideoListAty.this, "获取网络数据失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		mQueue.add(mJsonArrayRequest);
	}
	
	/**
	 * Inflates the bottom menu, colours its entries, gives the tappable entries pressed-state
	 * backgrounds and wraps it in a focusable PopupWindow.
	 */
	private PopupWindow initPopupWindow(){
		LayoutInflater inflater = getLayoutInflater();
		View menuView = inflater.inflate(R.layout.video_bottom_menu, null);
		TextView tv_bottommenu_option = (TextView) menuView.findViewById(R.id.cc_tv_bottommenu_option);
		TextView tv_bottommenu_collectlist = (TextView) menuView.findViewById(R.id.cc_tv_bottommenu_collectlist);
		TextView tv_bottommenu_offline = (TextView) menuView.findViewById(R.id.cc_tv_bottommenu_offline);
		TextView tv_bottommenu_cancle = (TextView) menuView.findViewById(R.id.cc_tv_bottommenu_cancle);
		
		// The offline entry is relabelled here, so it reads "下载列表" whatever the layout says.
		tv_bottommenu_offline.setText("下载列表");
		
		tv_bottommenu_option.setTextColor(Color.parseColor("#aaa9a9"));
		tv_bottommenu_collectlist.setTextColor(Color.parseColor("#098ef4"));
		tv_bottommenu_offline.setTextColor(Color.parseColor("#098ef4"));
		tv_bottommenu_cancle.setTextColor(Color.parseColor("#098ef4"));
		
		changeBgColor(tv_bottommenu_collectlist, this);
		changeBgColor(tv_bottommenu_cancle, this);
		
		View v_bottommenu_divider1 = menuView.findViewById(R.id.cc_tv_bottommenu_divider1);
		View v_bottommenu_divider2 = menuView.findViewById(R.id.cc_tv_bottommenu_divider2);
		View v_bottommenu_divider3 = menuView.findViewById(R.id.cc_tv_bottommenu_divider3);
		View v_bottommenu_divider4 = menuView.findViewById(R.id.cc_tv_bottommenu_divider4);
		v_bottommenu_divider1.setBackgroundColor(Color.parseColor("#bfc1bf"));
		v_bottommenu_divider2.setBackgroundColor(Color.parseColor("#bfc1bf"));
		v_bottommenu_divider4.setBackgroundColor(Color.parseColor("#bfc1bf"));
		
		tv_bottommenu_option.setOnClickListener(this);
		tv_bottommenu_collectlist.setOnClickListener(this);
		tv_bottommenu_offline.setOnClickListener(this);
		tv_bottommenu_cancle.setOnClickListener(this);
		
		//下载列表按钮的样式设置
		GradientDrawable gd1 = new GradientDrawable();	//创建drawable
		gd1.setColor(Color.parseColor("#ffffff"));
		// setCornerRadii takes x/y pairs for the top-left, top-right, bottom-right and bottom-left
		// corners, so this rounds only the two bottom corners by 10.
		gd1.setCornerRadii(new float[]{0,0,0,0,10,10,10,10});
		
		GradientDrawable gd2 = new GradientDrawable();	//创建drawable
		gd2.setColor(Color.parseColor("#d5d5d5"));
		gd2.setCornerRadii(new float[]{0,0,0,0,10,10,10,10});
		tv_bottommenu_offline.setBackgroundDrawable(addStateDrawable(VideoListAty.this, gd1, gd2, gd2));
		
		//取消按钮的样式设置
		GradientDrawable gd3 = new GradientDrawable();	//创建drawable
		gd3.setColor(Color.parseColor("#ffffff"));
		// All eight radii are 10, so the cancel entry is rounded on every corner.
		gd3.setCornerRadii(new float[]{10,10,10,10,10,10,10,10});
		
		GradientDrawable gd4 = new GradientDrawable();	//创建drawable
		gd4.setColor(Color.parseColor("#d5d5d5"));
		gd4.setCornerRadii(new float[]{10,10,10,10,10,10,10,10});
		tv_bottommenu_cancle.setBackgroundDrawable(addStateDrawable(VideoListAty.this, gd3, gd4, gd4));
		
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int windowwidth = wm.getDefaultDisplay().getWidth();
		
		// The menu is 50 pixels narrower than the screen, for example 1030 on a 1080-pixel-wide
		// display; its height wraps its content.
		PopupWindow popupwindow = new PopupWindow(menuView, windowwidth-50, LayoutParams.WRAP_CONTENT,true);
		
		GradientDrawable gd = new GradientDrawable();	//创建drawable
		gd.setColor(Color.parseColor("#ffffff"));
		// Only the top corners are rounded here, which matches the bottom-rounded offline entry
		// below it.
		gd.setCornerRadii(new float[]{10,10,10,10,0,0,0,0});
		tv_bottommenu_option.setBackgroundDrawable(gd);
		
		GradientDrawable gdb = new GradientDrawable();
		gdb.setColor(getResources().getColor(android.R.color.transparent));
		// A transparent background lets the rounded entry backgrounds show without a frame around
		// them.
		popupwindow.setBackgroundDrawable(gdb);
		popupwindow.setAnimationStyle(R.style.PopupAnimation);
		popupwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// Every way of closing the menu goes through this listener, so the dimming from
				// onClick is always undone.
				backgroundAlpha(1.0f);
			}
		});
		
		return popupwindow;
	}
}
