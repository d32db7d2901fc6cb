/*
 * Plays one video from a list on a SurfaceView, either streamed over HTTP or from a downloaded
 * local file, and shows its details, flower and favourite state, sibling videos and download
 * actions. Video info arrives as JSON through the shared Volley queue; the first successful
 * response is saved in the LitePal database and reused when a later request fails. Playback always
 * takes the same path: play() or a sibling click starts MediaThread, which posts to handler;
 * handler resets and prepares the MediaPlayer from playurl on the main thread, and
 * PreparedListener starts it and seeks to any saved position. The type field picks the source, and
 * playurl, videoId, position and the parallel lists videoIDs and mBrotherVideoBean are state that
 * all these paths share. UpdateSeekBar and mHandler poll the player about once a second to move
 * the seek bar and the time label.
 */
package net.fenvofen.middleschool.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.xckevin.download.DownloadTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fenvofen.middleschool.Helper;
import net.fenvofen.middleschool.MyApplication;
import net.fenvofen.middleschool.PgBaseActivity;
import net.fenvofen.middleschool.R;
import net.fenvofen.middleschool.adapter.HorizontalListViewAdapter;
import net.fenvofen.middleschool.adapter.VideoPlaylListViewAdapter;
import net.fenvofen.middleschool.bean.BrotherVideoBean;
import net.fenvofen.middleschool.bean.DownloadItem;
import net.fenvofen.middleschool.bean.VideoAtyBean;
import net.fenvofen.middleschool.bean.VideoListInfo;
import net.fenvofen.middleschool.service.DownloadService;
import net.fenvofen.middleschool.utils.GetSysInfo;
import net.fenvofen.middleschool.utils.NetHelper;
import net.fenvofen.middleschool.utils.SPBehavHelper;
import net.fenvofen.middleschool.utils.ThemeHelper;
import net.fenvofen.middleschool.utils.VideoHelper;
import net.fenvofen.middleschool.utils.XorUtils;
import net.fenvofen.middleschool.view.HorizontalListView;
import net.fenvofen.middleschool.view.MorePopWindow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Owns the player and every control on the playback screen. It is the click listener for each view
 * registered in initView and receives the download callback from MorePopWindow.
 */
public class VideoActivity extends PgBaseActivity implements View.OnClickListener, MorePopWindow.OnDownloadClickListener {
	/**
	 * Created once in onCreate and reused for every video. The MEDIATHREAD step in handler resets
	 * it before each new source. onDestroy releases it and sets it to null, and mHandler checks
	 * for that null.
	 */
	private MediaPlayer mediaPlayer; 
	private SurfaceView surfaceView; 
	private SeekBar seekbar; 
	private RelativeLayout rlControl;
	private ImageView iv_play ;
	
	
	private ImageView iv_stretch;
	private ProgressBar pbLoading;
	private ImageView ivReturn;
	private RelativeLayout rlVideoSet;
	private LinearLayout videoLayout;
	
	
	private ImageView iv_list;
	private ImageView iv_collect;
	private ImageView iv_download;
	
	private ImageView iv_collect2;

	
	
	private MorePopWindow morePopWindow;
	private ImageView iv_back;
	private ImageView iv_more;
	
	private TextView tv_praise;
	private TextView tv_collect;
	private TextView tv_down;
	
	private ImageView iv_praise;
	private ImageView iv_praise2;
	
	private ImageView iv_preview;
	
	private TextView tv_details;
	private TextView tv_playnumber;
	private ImageView iv_playnumber;
	private ImageView iv_details_open;
	
	private RelativeLayout rl_details;
	
	private View line1;
	private View line2;
	private View line3;
	private View line7;
	private View mark_xj;
	
	
	private PopupWindow detailPopupwindow;
	
	private TextView tv_brief;
	private TextView tv_horizontal_title;
	
	HorizontalListView hListView;
	HorizontalListViewAdapter hListViewAdapter;
	
	
	private ImageView iv_start;
	/**
	 * Stays true until the first play() call. While it is true, a click on the play icons takes
	 * the first-play path (statistics call and choice of source) instead of pause and resume.
	 * onDestroy sets it back to true.
	 */
	private Boolean iStart = true;
	private TextView tv_showTime; 
	/**
	 * Marks a pause made from the controls or by completion. A click resumes playback only when
	 * the player is not playing and this is true.
	 */
	private Boolean pause = true;
	/**
	 * Written by mHandler and read by UpdateSeekBar to decide whether to reschedule itself. It
	 * becomes false only once mediaPlayer is null.
	 */
	private boolean flag = true;
	
	private PopupWindow videoListPopupwindow;

	VideoPlaylListViewAdapter videoPlayAdapter;
	
	
	private long videoTimeLong;
	private String videoTimeString = "";  //播放的视频的总长度 
	/**
	 * Playback offset in milliseconds, shared by surfaceCallBack, handler and PreparedListener. It
	 * is saved when the surface goes away during playback and handed to a new PreparedListener at
	 * preparation. It is then reset to 0 so that later plays start from the beginning.
	 */
	private int position;
	/**
	 * Runs parallel to videoIDs. handleData appends to both in the same loop, so one index names
	 * the same sibling in each list. The list popup's adapter is built over this same list object.
	 */
	private ArrayList<BrotherVideoBean> mBrotherVideoBean = new ArrayList<BrotherVideoBean>();
	private ArrayList<Integer> videoIDs = new ArrayList<Integer>();
	
	/**
	 * Shared app-wide Volley queue. Every request in this class goes through it.
	 */
	private RequestQueue mqueue = MyApplication.requestQueue;
	private UpdateSeekBar update;

	/**
	 * Message codes for handler. BEGINDOWNLOAD, READYTOPLAY, VFILEBROKEN and VFIXBROKEN arrive in
	 * what, while ISDOWNLOAD and MEDIATHREAD arrive in arg1. All of them are nonzero, so neither
	 * the arg1 of 0 in an empty message nor the what of 0 in a MediaThread message matches any of
	 * them.
	 */
	private static final int ISDOWNLOAD     = 0x000a;   //是否下载
	private static final int BEGINDOWNLOAD  = 0X000b;   //开始下载
	private static final int READYTOPLAY    = 0X000d;
	private static final int VFILEBROKEN    = 0X000f;
	
	/**
	 * Server-side file name, taken from the intent or from the latest info response. It is used to
	 * build playurl and as the name of a download.
	 */
	private String filePath;
	private String playNumber;
	private String remark;
	private String title;
	private String iconPathSmall;   //用于下载显示的小图标地址
	private String iconPathBig = "";     //简要播放所用的较大图标
	
	/**
	 * The source the player opens next: a download URL when streaming, or a local path for a saved
	 * file. onCreate, getPlayurl and playLocal write it.
	 */
	private String playurl = "";
	
	private static final String urlPrefix = "http://video.example/Support/Download.aspx?DownloadVideo=";
	
	private static final String relativeurl = "http://video.example/Support/JsonVideoAPI.aspx?getVideoInfo=";
	
	private int videoId = 0;
	
	/**
	 * 1 means streaming from the URL built by getPlayurl. 2 is set by playLocal and means a local
	 * file. onCreate copies the intent's value, and any value other than 1 makes it read playurl
	 * from localfilePath instead.
	 */
	private int type ;  //表示是在线播放还是本地播放
	
	private static final int MEDIATHREAD    = 0X0011;
	
	/**
	 * Prefix of the preference key that records a sent flower, joined with the id. For example,
	 * video 42 uses videoflower42.
	 */
	private static final String FLOWER   = "videoflower";
	
	private static final int VFIXBROKEN      = 0X001A;
	
	/**
	 * Set after the trim repair in handler succeeds. If preparing a local file fails after that,
	 * the re-download toast is also shown.
	 */
	private boolean fixed = false;
	
	/**
	 * Receives an index chosen in the play-list popup and switches to that sibling. It works like
	 * HorizontalItemClick but does not resize the surface.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("net.fenvofen.middleschool.playlistposition")) {
				final int position = intent.getIntExtra("position", 0);
				// An index outside either list is ignored, so the get(position) calls below never
				// read past the end of the sibling lists.
				if (position < 0 || position >= videoIDs.size() || position >= mBrotherVideoBean.size()) {
					return;
				}
				videoListPopupwindow.dismiss();
				// itemClick updates videoId and type first, so the request below asks for the info
				// of the newly chosen video.
				itemClick(position);
				isCollectPraise(videoId);
				JsonObjectRequest RemarkRequest = new JsonObjectRequest(Method.GET, relativeurl + videoId, (JSONObject) null, 
						new Response.Listener<JSONObject>() {
							
							@Override
							public void onResponse(JSONObject response) {
								try {
									playNumber = response.getString("playNumber");
									tv_playnumber.setText(playNumber + "次播放");
									
									remark = response.getString("remark");
									tv_details.setText(remark);
									
									filePath = response.getString("filePath");
									// 有下载记录的视频由 playLocal 播放本地文件
									if(type == 1) getPlayurl(filePath);
									iconPathSmall = response.getString("iconPathSmall");
									
									title = mBrotherVideoBean.get(position).getTitle();
									tv_brief.setText(title);
									tv_horizontal_title.setText(title);
									
									// Type 2 means itemClick already passed a saved file to
									// playLocal, which starts playback on its own once the file is
									// ready.
									if(type == 2) return;
									// Starts the stream. play(0) goes through MediaThread and
									// handler, and the new update thread restarts the seek bar
									// polling.
									pause = true;
									tv_showTime.setText(getShowTime(0) + "/" + videoTimeString);
									iv_start.setVisibility(View.GONE);
									play(0);
									iv_play.setImageResource(R.drawable.recordcourse_stop);
									new Thread(update).start();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								error.printStackTrace();
							}
						});
				mqueue.add(RemarkRequest);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme has to run before super.onCreate and setContentView for the theme to apply to
		// the inflated layout.
		setTheme(Helper.mThemeId);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
 		setContentView(R.layout.vedioplay_lay); 
 		
 		// The update runnable and the player must exist before initView, because initView attaches
 		// listeners to mediaPlayer.
 		update = new UpdateSeekBar();
 		mediaPlayer = new MediaPlayer();
 		
 		
 		initView();
		
 		Intent intent = getIntent();
 		filePath = intent.getStringExtra("filePath");
 		
 		videoId = intent.getIntExtra("videoId", 0);
 		type = intent.getIntExtra("type", 0);
 		// Type 1 builds the stream URL right away. Other values take a local path from the intent.
 		if(type==1){
 			getPlayurl(filePath);
 		}else{
 			playurl = intent.getStringExtra("localfilePath");
 		}
    
 		// loadData is asynchronous, so fields such as title and remark stay null until its
 		// response or the stored copy has been handled.
 		loadData();

    	IntentFilter filter = new IntentFilter();  
    	filter.addAction("net.fenvofen.middleschool.playlistposition");   
    	// Unregistered in onDestroy.
    	registerReceiver(mReceiver,filter);
    	
    	// Built once here and reused by the list button and by the receiver.
    	videoListPopupwindow = initVedioListPopupWindow();
    	
    	//根据单例设置相应日夜模式
    	int nightMode = Helper.getNightMode(this);
    	if(nightMode == 0){
    		setDayModle();
    	}else{
    		setNightModle();
    	}
    	// 日夜模式设置的是未送花、未收藏的图标，之后再显示已送花、已收藏的状态
 		isCollectPraise(videoId);
	}
	
	/**
	 * Sets playurl to the download URL for filePath. Below Ice Cream Sandwich it also opens that
	 * URL with redirects turned off. When a Location header comes back, it uses that target
	 * instead, adding the host when the target is a relative path. A URL or IO error leaves the
	 * plain download URL in place.
	 */
	private void getPlayurl(String filePath) {
		if(GetSysInfo.getSDKVersionNumber() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
 			playurl = "http://video.example/Support/Download.aspx?DownloadVideo=" + filePath;
 			try {
				URL downurl = new URL(playurl);
				HttpURLConnection connection = (HttpURLConnection) downurl.openConnection();
				connection.setInstanceFollowRedirects(false);
				// Reading a header makes the connection send the request, so this line performs
				// the network round trip.
				String Location = connection.getHeaderField("Location");
				// 没有跳转时直接用下载地址
				if(Location == null) return;
				Log.e("Location", Location);
				if(Location.startsWith("http:")){
					playurl = Location;
				}else{
					playurl = "http://video.example" + Location;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
 		}else{
 			playurl = "http://video.example/Support/Download.aspx?DownloadVideo=" + filePath;
 		}
	}
	
	/**
	 * Runs each time the activity becomes visible, so the label reflects download progress made
	 * elsewhere. States 4, 1 and 2 each set a label. Any other state, or no row at all, leaves the
	 * text as it is.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		List<VideoListInfo> list = DataSupport.where("VideoID=?", String.valueOf(videoId)).find(VideoListInfo.class);
		if (list.size() > 0) {
			int downloadState  = list.get(0).getDownloadState();
			switch (downloadState) {
			case 4:
				tv_down.setText("已下载");
				break;
			case 1:
				tv_down.setText("暂停");
				break;
			case 2:
				tv_down.setText("下载中");
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * The day and night variants set the same views and differ only in resource ids. The back icon
	 * is the same in both.
	 */
	private void setDayModle(){
		iv_playnumber.setImageDrawable(getResources().getDrawable(R.drawable.video_play3));
		tv_playnumber.setTextColor(getResources().getColor(R.color.text_content_special));
		tv_praise.setTextColor(getResources().getColor(R.color.text_content_special));
		tv_collect.setTextColor(getResources().getColor(R.color.text_content_special));
		tv_down.setTextColor(getResources().getColor(R.color.text_content_special));
		
		iv_praise.setImageDrawable(getResources().getDrawable(R.drawable.video_flower));
		iv_collect.setBackgroundResource(R.drawable.video_favor);
		iv_download.setBackgroundResource(R.drawable.video_download);
		
		line1.setBackgroundResource(R.color.bg_divider);
		line2.setBackgroundResource(R.color.bg_divider);
		line3.setBackgroundResource(R.color.bg_divider);
		line7.setBackgroundResource(R.color.bg_divider);
		mark_xj.setBackgroundResource(R.color.bg_titlebar);
		
		iv_back.setImageDrawable(getResources().getDrawable(R.drawable.btn_return));
	}
	private void setNightModle(){
		iv_playnumber.setImageDrawable(getResources().getDrawable(R.drawable.video_play3));
		tv_playnumber.setTextColor(getResources().getColor(R.color.text_content_special_night));
		tv_praise.setTextColor(getResources().getColor(R.color.text_content_special_night));
		tv_collect.setTextColor(getResources().getColor(R.color.text_content_special_night));
		tv_down.setTextColor(getResources().getColor(R.color.text_content_special_night));
		
		iv_praise.setImageDrawable(getResources().getDrawable(R.drawable.video_flower_night));
		iv_collect.setBackgroundResource(R.drawable.video_favor_night);
		iv_download.setBackgroundResource(R.drawable.video_download_night);
		
		line1.setBackgroundResource(R.color.bg_divider_night);
		line2.setBackgroundResource(R.color.bg_divider_night);
		line3.setBackgroundResource(R.color.bg_divider_night);
		line7.setBackgroundResource(R.color.bg_divider_night);
		mark_xj.setBackgroundResource(R.color.bg_titlebar_night);
		
		iv_back.setImageDrawable(getResources().getDrawable(R.drawable.btn_return));
	}
	
	/**
	 * Fetches this video's info. On success the response fills the screen and is stored as a
	 * VideoAtyBean on a worker thread, but only when no row for this id exists yet, so the stored
	 * copy stays the first one fetched. On failure the stored JSON is parsed instead. With no
	 * stored row, a no-network toast is shown.
	 */
	private void loadData(){
	
		JsonObjectRequest request = new JsonObjectRequest(Method.GET, relativeurl + videoId, (JSONObject) null, 
				new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(final JSONObject response) {
				// handleData runs first, on the main thread, because it touches views. Only the
				// database write is moved off that thread.
				handleData(response);
				new Thread(){
					public void run(){
						List<VideoAtyBean> list = DataSupport.where("videoId=?", String.valueOf(videoId)).find(VideoAtyBean.class);
						if(list.size() <= 0){
							VideoAtyBean vab = new VideoAtyBean();
							vab.setVideoId(videoId);
							vab.setJson(response.toString());
							vab.save();
						}
					}
				}.start();	
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
					List<VideoAtyBean> list = DataSupport.where("videoId=?", String.valueOf(videoId)).find(VideoAtyBean.class);
					if(list.size() > 0){
							VideoAtyBean vab = list.get(0);
							JSONObject response;
							try {
								// If a stored row's JSON does not parse, the error is only logged
								// and no toast is shown.
								response = new JSONObject(vab.getJson());
								handleData(response);
							} catch (JSONException e) {
								e.printStackTrace();
							} catch(Exception e){
								e.printStackTrace();
							}
					}else{
						Toast.makeText(VideoActivity.this, getString(R.string.app_havenointernet), Toast.LENGTH_SHORT).show();
					}
			}
		});
		mqueue.add(request);
	}
	
	
	
	/**
	 * Builds a new detail popup on each open, so its text is the remark current at that moment.
	 */
	public PopupWindow initPopupWindow() {
		View customView = getLayoutInflater().inflate(R.layout.video_popview_detail, null, false);
		TextView tv_popupwindow_detail = (TextView) customView.findViewById(R.id.tv_popupwindow_detail);
		tv_popupwindow_detail.setText(remark);
		ImageButton ibClose = (ImageButton) customView.findViewById(R.id.ib_popdetail_close);
		
		ibClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(detailPopupwindow !=null && detailPopupwindow.isShowing()){
					detailPopupwindow.dismiss();
			}
		}});
		
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int dHeight = dm.heightPixels;
		// The height is two thirds of the screen minus the status bar, with the integer division
		// done first. For example, 1920 minus 60 is 1860; 1860/3 is 620, and times 2 gives 1240
		// pixels.
		dHeight -= ThemeHelper.getStatusBarHeight(this);
		
		
		PopupWindow popupwindow = new  PopupWindow(customView, LayoutParams.MATCH_PARENT, dHeight/3*2, true);
		GradientDrawable gd = new GradientDrawable();  //创建drawable
	 	gd.setColor(Color.parseColor("#ffffff"));
	 	popupwindow.setBackgroundDrawable(gd); 
		 //点击其他地区,弹出popupwindow消失
		popupwindow.setAnimationStyle(R.style.PopupAnimation);
		popupwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Restores the dimming that the caller set before showing the popup.
				VideoActivity.this.backgroundAlpha(1f);
			}
		});
		return popupwindow;
	}
	
	/**
	 * Built once in onCreate. Its adapter wraps mBrotherVideoBean, which handleData fills later.
	 */
	public PopupWindow initVedioListPopupWindow(){
		View customView = getLayoutInflater().inflate(R.layout.video_popview_list, null, false);
		TextView view = (TextView) customView.findViewById(R.id.txt_play_title);
		ListView lv_vedio_play_list = (ListView) customView.findViewById(R.id.lst_vedio_play);
			lv_vedio_play_list.setCacheColorHint(Color.parseColor("#00000000")); 
		videoPlayAdapter = new VideoPlaylListViewAdapter(this,mBrotherVideoBean);
		lv_vedio_play_list.setAdapter(videoPlayAdapter);
		
		PopupWindow popupwindow = new  PopupWindow(customView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,true);
		popupwindow.setFocusable(true);
		
		GradientDrawable gd = new GradientDrawable();  //创建drawable
	 	gd.setColor(Color.parseColor("#ffffff"));
	 	popupwindow.setBackgroundDrawable(gd); 
	 	
	 	 //点击其他地区,弹出popupwindow消失
		popupwindow.setAnimationStyle(R.style.popVideoPlayListAnimation);
		popupwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				VideoActivity.this.backgroundAlpha(1f);
			}
		});
		return popupwindow;
	}
	
		
	/**
	 * Returns the system brightness setting, or 0 when the setting cannot be found.
	 */
	public static int getScreenBrightness(Activity activity) {    
	    int value = 0;    
	    ContentResolver cr = activity.getContentResolver();    
	    try {    
	        value = Settings.System.getInt(cr,    
	                Settings.System.SCREEN_BRIGHTNESS);    
	    } catch (Settings.SettingNotFoundException e) {    
	    }    
	        return value;    
	   }
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// ret stays true when the landscape case consumes the key, so the activity is not
		// finished. Otherwise super decides.
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			//横屏时返回键先退回竖屏，否则按默认处理
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				iv_stretch.setImageDrawable(getResources().getDrawable(R.drawable.video_full_screen));
				break;
			}
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}	
	
	
	/**
	 * Runs once from onCreate, before any data arrives. It looks up every view, registers this
	 * activity as their click listener, sizes the surface for the current orientation, and wires
	 * the player's completion, error and buffering callbacks.
	 */
	private void initView() {
		seekbar = (SeekBar) findViewById(R.id.seekbar);
		iv_start = (ImageView) findViewById(R.id.iv_start);
		
		iv_play = (ImageView) findViewById(R.id.iv_play);
		iv_play.setImageDrawable(getResources().getDrawable(R.drawable.video_nav_play));
		surfaceView = (SurfaceView) findViewById(R.id.surface);
		
		pbLoading = (ProgressBar) findViewById(R.id.pb_videoaty_loading);
		ivReturn = (ImageView) findViewById(R.id.iv_videoaty_return);
		rlControl = (RelativeLayout) findViewById(R.id.contriol_bar);
		rlVideoSet = (RelativeLayout) findViewById(R.id.set_bar);
		videoLayout = (LinearLayout) findViewById(R.id.video_list);
		iv_stretch = (ImageView) findViewById(R.id.iv_stretch);
		iv_stretch.setImageDrawable(getResources().getDrawable(R.drawable.video_full_screen));
		iv_stretch.setEnabled(false);
		
		
		iv_download = (ImageView) findViewById(R.id.iv_download);
		iv_collect = (ImageView) findViewById(R.id.iv_collect);
		iv_collect.setBackgroundResource(R.drawable.video_favor);
		
		tv_praise = (TextView) findViewById(R.id.txt_praise);
		tv_collect = (TextView) findViewById(R.id.txt_collect);
		tv_down = (TextView) findViewById(R.id.txt_download);
		
		iv_preview = (ImageView) findViewById(R.id.iv_videoaty_preview);
		
		
		line1 = findViewById(R.id.play_line1);
		line2 = findViewById(R.id.play_line2);
		line3 = findViewById(R.id.play_line3);
		line7 = findViewById(R.id.play_line7);
		mark_xj = findViewById(R.id.mark_xj);
		
		
		
		iv_praise = (ImageView) findViewById(R.id.iv_praise);
		iv_more = (ImageView) findViewById(R.id.iv_more);
		iv_back = (ImageView) findViewById(R.id.img_back);
		iv_more.setImageDrawable(getResources().getDrawable(R.drawable.btn_video_more));
		iv_list = (ImageView) findViewById(R.id.iv_list);
		iv_list.setImageDrawable(getResources().getDrawable(R.drawable.btn_video_list));
		
		iv_collect2 = (ImageView) findViewById(R.id.iv_collect2);
		iv_collect2.setImageDrawable(getResources().getDrawable(R.drawable.normal_favor));
		iv_praise2 = (ImageView) findViewById(R.id.iv_praise2);
		iv_praise2.setImageDrawable(getResources().getDrawable(R.drawable.normal_flower));
		rl_details = (RelativeLayout) findViewById(R.id.details_layout);
		iv_details_open = (ImageView) findViewById(R.id.img_details_open);
		iv_details_open.setImageDrawable(getResources().getDrawable(R.drawable.next_page_nor));
		tv_brief = (TextView) findViewById(R.id.txt_brief);
		tv_horizontal_title = (TextView) findViewById(R.id.txt_horizontal_title);
		tv_details = (TextView) findViewById(R.id.txt_details);
		iv_playnumber = (ImageView) findViewById(R.id.img_playnumber);
		tv_playnumber = (TextView) findViewById(R.id.txt_playnumber);
		
		
		iv_list.setOnClickListener(this);
		iv_collect.setOnClickListener(this);
		iv_collect2.setOnClickListener(this);
		iv_praise.setOnClickListener(this);
		iv_praise2.setOnClickListener(this);
		rl_details.setOnClickListener(this);
		iv_details_open.setOnClickListener(this);
		iv_start.setOnClickListener(this);
		iv_play.setOnClickListener(this);
		ivReturn.setOnClickListener(this);
		iv_stretch.setOnClickListener(this);
		iv_download.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		iv_more.setOnClickListener(this);
		
		tv_showTime = (TextView) findViewById(R.id.textView_showTime);
		
		hListView = (HorizontalListView)findViewById(R.id.horizon_listview);
		hListView.setOnItemClickListener(new HorizontalItemClick());
		
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mSurfaceViewWidth = dm.widthPixels;
        int mSurfaceViewHeight = dm.heightPixels;
		
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // In portrait the surface gets a third of the screen height; for example, 1080 by 1920
        // becomes 1080 by 640. Landscape uses the whole screen. The preview image gets the same
        // size so it covers the surface until playback starts.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.width = mSurfaceViewWidth;
            lp.height = mSurfaceViewHeight;
        }else{
            lp.width = mSurfaceViewWidth;
            lp.height = mSurfaceViewHeight * 1/3;
        }
		surfaceView.setLayoutParams(lp);
		iv_preview.setLayoutParams(lp);
        surfaceView.getHolder().setFixedSize(lp.width, lp.height); 
		surfaceView.getHolder().setKeepScreenOn(true);
		// surfaceCallBack saves the position when the surface is destroyed and resumes from it
		// when the surface comes back.
		surfaceView.getHolder().addCallback(new surfaceCallBack());
		
		// Older platforms need push buffers for MediaPlayer to draw into the SurfaceView.
		if(GetSysInfo.getSDKVersionNumber() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		surfaceView.setOnClickListener(this);
	
		seekbar.setOnSeekBarChangeListener(new SurfaceSeekBar());
		
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// error is set by the error listener. Because that listener returns false,
				// MediaPlayer also calls this completion callback, and the flag makes it skip the
				// rewind.
				if(!error){
					// A finished local file goes back through reencrypt. The file work runs on a
					// worker thread, off the main thread that runs this callback.
					if(type==2){
						new Thread(){
							public void run(){
								reencrypt(playurl);
							};
						}.start();
					}
					iv_play.setImageDrawable(getResources().getDrawable(R.drawable.video_nav_play));
					
					// Rewinds to the start and pauses, so the next click on play resumes from 0
					// through the pause branch in onClick.
					pause = true;
					tv_showTime.setText(getShowTime(0) + "/" + videoTimeString);
					mediaPlayer.seekTo(0);
					seekbar.setProgress(0);
					mediaPlayer.pause();
				}
				
			}
		});
		
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(VideoActivity.this, "您的手机不支持播放此视频", Toast.LENGTH_SHORT).show();
				// Records the failure for onCompletion. handler clears it before each new
				// preparation.
				error = true;				
					return false;
			}
		});
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// The percent value is used as is for the secondary progress.
				seekbar.setSecondaryProgress(percent);
			}
		});
	}
	/**
	 * Copies the info fields into members and views and starts the preview image download. It
	 * appends each sibling to videoIDs and mBrotherVideoBean at the same index; the lists are
	 * appended to, never cleared. A missing key stops parsing at that point. Siblings read before
	 * it stay in the lists, and the horizontal adapter is still rebuilt over them.
	 */
	private void handleData(JSONObject response) {
		try {
			remark = response.getString("remark");
			playNumber = response.getString("playNumber");
			title = response.getString("title");
			iconPathSmall = response.getString("iconPathSmall");
			
			tv_details.setText(remark);
			tv_playnumber.setText(playNumber + "次播放");
			tv_brief.setText(title);
			tv_horizontal_title.setText(title);
			
			iconPathBig = response.getString("iconPathBig");
			// The preview uses iconPathBig, while iconPathSmall is kept for the download record.
			DownloadImg("http://video.example/Support/Download.aspx?VideoIcon=" + iconPathBig);
			
			
			JSONArray brotherVideoes=response.getJSONArray("brotherVideoes");
			for (int i = 0; i < brotherVideoes.length(); i++) {
				BrotherVideoBean brotherVideoBean=new BrotherVideoBean();
				JSONObject items=(JSONObject) brotherVideoes.get(i);
				int videoID = items.getInt("videoID");
				videoIDs.add(videoID);
				
					brotherVideoBean.setVideoID(items.getInt("videoID"));
					brotherVideoBean.setTitle(items.getString("title"));
					brotherVideoBean.setIconPathSmall(items.getString("iconPathSmall"));
					brotherVideoBean.setPlayNumber(items.getInt("playNumber"));
					brotherVideoBean.setFlowers(items.getInt("flowers"));
					mBrotherVideoBean.add(brotherVideoBean);
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		hListViewAdapter=new HorizontalListViewAdapter(this,mBrotherVideoBean);
		hListView.setAdapter(hListViewAdapter);
	}
	
	@SuppressLint("SimpleDateFormat") 
	public String getShowTime(long milliseconds) {
        Calendar calendar =  Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        SimpleDateFormat dateFormat;
        // Videos of 60 minutes or more get an hour field. For example, 125,000 ms formats as
        // "02:05" with "mm:ss". The value is formatted in GMT, so no zone offset is added.
        if(milliseconds/(1000*60) >= 60){
        	dateFormat = new SimpleDateFormat("HH:mm:ss");
        }else{
        	dateFormat = new SimpleDateFormat("mm:ss");
        }
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat.format(calendar.getTime());
	}
	/**
	 * matches() needs the whole path to fit the pattern: any text, then one more character of any
	 * kind, then png or jpg at the very end. So a.png and a.jpg match, but a.PNG and a.png?x=1 do
	 * not.
	 */
	public static Boolean isPng(String path){
		String check = ".*.(png|jpg)";
		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(path);
		if(!matcher.matches()){
			return false;
		}else
		return true;
	}
	
	/**
	 * Volley's 0, 0 limits leave the decoded bitmap at its own size. It is then scaled to the
	 * surface's current width and height so the preview fills the surface.
	 */
	private void DownloadImg(String imgpath) {
		ImageRequest imgRequest = new ImageRequest(imgpath, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap bitmap) {
				if(bitmap != null){
					Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, surfaceView.getWidth(), surfaceView.getHeight(), true);
					iv_preview.setImageBitmap(newBitmap);
				}
			}
		}, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		});
		// The tag lets this activity's requests be found by tag in the queue.
		imgRequest.setTag(this);
		mqueue.add(imgRequest);
	}
	
	/**
	 * Starts playback from the current playurl. It hides the start icon, enables full screen,
	 * sizes the surface, hands off to MediaThread through play(0), marks the first play as done
	 * and starts the once-a-second update loop. handler also calls it on READYTOPLAY once a local
	 * file is ready.
	 */
	private void play() {
 		iv_start.setVisibility(View.GONE);
 		iv_stretch.setEnabled(true);
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mSurfaceViewWidth = dm.widthPixels;
        int mSurfaceViewHeight = dm.heightPixels;
		
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.width = mSurfaceViewWidth;
            lp.height = mSurfaceViewHeight;
        }else{
            lp.width = mSurfaceViewWidth;
            // Portrait height is a third of the screen here too; for example, 1920 gives 640. The
            // fixed buffer size set below uses the full screen dimensions instead.
            lp.height = mSurfaceViewHeight /3;
        }
		surfaceView.setLayoutParams(lp);
		surfaceView.getHolder().setFixedSize(mSurfaceViewWidth, mSurfaceViewHeight); 
		iv_preview.setLayoutParams(lp);
		play(0);
		iv_play.setImageDrawable(getResources().getDrawable(R.drawable.video_nav_pause));
		iStart = false;
 		new Thread(update).start();
	}
	
	
	/**
	 * Switches to local mode with the given path. If the file is missing, a toast is shown, the
	 * spinner is hidden, and the preview comes back only if nothing has played yet. Otherwise a
	 * worker thread runs XorUtils.decryptFile when XorUtils.isEncrypted reports true, then posts
	 * READYTOPLAY so that play() runs on the main thread.
	 */
	private void playLocal(final String playurl) {
		this.playurl = playurl;
 		type = 2;
 		// 排队中还没开始下载的视频没有保存路径，和文件不存在一样处理
 		File f = new File(playurl == null ? "" : playurl);
 		if(!f.exists()){
 			Toast.makeText(this, "本地视频不存在,请重新下载", Toast.LENGTH_SHORT).show();
 			pbLoading.setVisibility(View.GONE);
 			if(iStart) iv_preview.setVisibility(View.VISIBLE);
 		}else{
 			new Thread(){
 				public void run(){
					boolean isEncrypt = XorUtils.isEncrypted(playurl);
					if(isEncrypt){
						XorUtils.decryptFile(playurl);
					}
					handler.sendEmptyMessage(READYTOPLAY);
 				}
 			}.start();
 		}
	}
	
	/**
	 * Set only when a local file has been prepared. onDestroy uses it to decide whether to pass
	 * the file back through reencrypt.
	 */
	private boolean localPlayOK = false;
	
	/**
	 * True after a player error, until the next preparation starts.
	 */
	private boolean error = false;
	
	/**
	 * Dispatches each control registered in initView by its view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				iv_stretch.setImageDrawable(getResources().getDrawable(R.drawable.video_full_screen));
			}
			break;
		case R.id.surface:
			// Tapping the video toggles the control bar. When the bar is shown, hideControlsTask
			// hides the bars and the return icon 5 seconds later. The settings bar appears only in
			// landscape.
			if(rlControl.getVisibility() == View.VISIBLE){
				rlVideoSet.setVisibility(View.GONE);
				rlControl.setVisibility(View.GONE);
	        } else{
	        	if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
	        		rlVideoSet.setVisibility(View.VISIBLE);
	        	}
	        	rlControl.setVisibility(View.VISIBLE);
	        	mHandler.postDelayed(hideControlsTask, 5000);
	        }
	        // In portrait the return icon toggles on its own, independently of the control bar.
	        boolean isPortrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	        if(isPortrait)
	            if(ivReturn.getVisibility()==View.VISIBLE){
	            	ivReturn.setVisibility(View.GONE);
	            }else{
					ivReturn.setVisibility(View.VISIBLE);
	            }
			break;
		
		case R.id.iv_videoaty_return:
			finish();
			break;
		
		//判断媒体播放器的播放状态
		case R.id.iv_start:
			
		case R.id.iv_play:
			// Every click on play also schedules the controls to hide after 5 seconds.
			mHandler.postDelayed(hideControlsTask, 5000);
			if (iStart) {
				
 			iv_preview.setVisibility(View.GONE);
				pbLoading.setVisibility(View.VISIBLE);
				String url = "http://video.example/Support/JsonVideoAPI.aspx?playVideo=" + videoId;
				// Reports the play to the server's statistics URL before a source is chosen.
				videoRecord(url);
			// Order of sources: a local file first, then any saved download for this videoId, then
			// streaming. With no network and no saved download, nothing plays and the preview
			// comes back.
			if (type == 2) {
				playLocal(playurl);
			} else {
				if (NetHelper.isNetworkConnected(this)) {
					List<DownloadItem> list = DataSupport
							.where("VideoID=?", String.valueOf(videoId))
							.find(DownloadItem.class);
					if (list.size() > 0) {
						DownloadItem di = list.get(0);
						String path = di.getSavedPath();
						playLocal(path);
					} else {
						play();
					}
				} else {
					List<DownloadItem> list = DataSupport
							.where("VideoID=?", String.valueOf(videoId))
							.find(DownloadItem.class);
					if (list.size() > 0) {
						DownloadItem di = list.get(0);
						String path = di.getSavedPath();
						playLocal(path);
					} else {
						Toast.makeText(this, getString(R.string.app_havenointernet), Toast.LENGTH_SHORT).show();
						pbLoading.setVisibility(View.GONE);
						iv_preview.setVisibility(View.VISIBLE);
					}
				}
			}
			} else if (mediaPlayer.isPlaying()) {
				iv_start.setVisibility(View.VISIBLE);
				mediaPlayer.pause();
				iv_play.setImageDrawable(getResources().getDrawable(R.drawable.video_nav_play));
				pause = true;
			}else if(pause){
				iv_start.setVisibility(View.GONE);
				iv_play.setImageDrawable(getResources().getDrawable(R.drawable.video_nav_pause));
				mediaPlayer.start();
				pause = false;
			}
			break;
		
		case R.id.iv_stretch:
			// Toggles between landscape and portrait based on the requested orientation and swaps
			// the icon to match.
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				iv_stretch.setImageDrawable(getResources().getDrawable(R.drawable.video_exitfull_screen));
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				iv_stretch.setImageDrawable(getResources().getDrawable(R.drawable.video_full_screen));
		}
			break;
			
		case R.id.iv_more:
			// A second tap closes the popup, unregisters its receiver and drops the reference. The
			// next tap builds a new popup.
			if(morePopWindow != null && morePopWindow.isShowing()){
				morePopWindow.dismiss();
				morePopWindow.unregisterRcver();
				morePopWindow = null;
				return;
			}
			morePopWindow = new MorePopWindow(this);
			morePopWindow.setAnimationStyle(R.style.popVideoPlayListAnimation);
			backgroundAlpha(0.5f);
			morePopWindow.showAtLocation(videoLayout, Gravity.RIGHT, 0, 500);
			morePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					VideoActivity.this.backgroundAlpha(1f);
					morePopWindow.unregisterRcver();
				}
			});
			
			// Reads the download state off the main thread and sends it in what, with ISDOWNLOAD
			// in arg1, so handler can pass it to the popup if it is still open.
			new Thread(){
				public void run(){
					List<VideoListInfo> list = DataSupport.where("VideoID=?", String.valueOf(videoId)).find(VideoListInfo.class);
					if (list.size() > 0) {
						int downloadState  = list.get(0).getDownloadState();
						Message msg = handler.obtainMessage(downloadState, ISDOWNLOAD , 0);
						handler.sendMessage(msg);
					}
				}
			}.start();
			
			break;
			
		case R.id.iv_list:				
			if(videoListPopupwindow!=null&&videoListPopupwindow.isShowing()){    //当视频列表显示,点击取消
				videoListPopupwindow.dismiss();
			}else{
				backgroundAlpha(0.5f);
				videoListPopupwindow.showAtLocation(videoLayout, Gravity.RIGHT, 0, 500);			
			}
			break;

		case R.id.iv_collect:
		case R.id.iv_collect2:
			Drawable dFavor = getResources().getDrawable(R.drawable.video_favor2);
			Drawable dUnfavor = getResources().getDrawable(R.drawable.video_favor);
			boolean favor = false;
			List<VideoListInfo> list = DataSupport.where("VideoID=?", String.valueOf(videoId)).find(VideoListInfo.class);
			// Only an existing VideoListInfo row is toggled. With no row nothing is saved, so the
			// icons stay as they are.
			if(list.size() > 0){
				favor = list.get(0).isFavor();
				ContentValues values = new ContentValues();
				values.put("isFavor", !favor);
				int affect = DataSupport.updateAll(VideoListInfo.class, values, "VideoID = ?", String.valueOf(videoId));
				Log.d("pal", "affect rows:" + affect);
			}
			if(list.size() == 0) break;
			// favor holds the state from before the toggle, so false means the video has just
			// become a favourite. For example, a stored false becomes true and video_favor2 is
			// shown.
			if(!favor){
				iv_collect.setBackgroundDrawable(dFavor);		
				iv_collect2.setImageDrawable(dFavor);
			}else{
				iv_collect.setBackgroundDrawable(dUnfavor);		
				iv_collect2.setImageDrawable(dUnfavor);
			}
			break;
		case R.id.iv_praise2:
		case R.id.iv_praise:
			flowerVideo();
			break;
		case R.id.iv_download:
			
			// When the video is already in the download list, a dialog asks before restarting the
			// download. The fresh-download path below runs only otherwise.
			boolean already = VideoHelper.getDownloadingTask(videoId);
			if (already) {

				new AlertDialog.Builder(this)
						.setTitle("视频已存在下载列表,您确定要重新下载吗？")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("是", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Runs off the main thread. It removes the old file, its
									// DownloadItem row and the VideoListInfo download state, and
									// cancels the old task. It then saves a new item and posts
									// BEGINDOWNLOAD, so the service start, the label and the toast
									// happen on the main thread.
									new Thread() {
										public void run() {
											List<DownloadItem> list = DataSupport
													.where("VideoID=?", String.valueOf(videoId))
													.find(DownloadItem.class);
											if (list.size() > 0) {
												String taskid = list.get(0).getTaskId();

												String s = list.get(0).getSavedPath();
												// A null saved path is replaced before the File is
												// built, because new File with a null string throws.
												File file = new File(s == null ? "" : s);
												file.delete();
												DataSupport.deleteAll(
														DownloadItem.class,
														"taskId=?", taskid);

												ContentValues values = new ContentValues();
												values.put("downloadState",
														0);
												DataSupport.updateAll(
														VideoListInfo.class,
														values,
														"VideoID = ?",
														String.valueOf(videoId));

												DownloadTask task = MyApplication.downloadMan
														.findDownloadTaskById(taskid);
												MyApplication.downloadMan
														.cancelDownload(task,null);
											}

											DownloadItem item = new DownloadItem();
											item.setStatus(0);
											item.setProgress(0);
											item.setFilename(filePath);
											item.setVideoID(videoId);
											item.setTitle(title);
											item.setIconPath(iconPathSmall);
											item.save();

											// filePath travels in obj and videoId in arg2. arg1 is
											// 0, so handler's arg1 switch ignores this message.
											Message msg = handler
													.obtainMessage(
															BEGINDOWNLOAD,
															0,
															videoId,
															filePath);
											handler.sendMessage(msg);
										};
									}.start();
								}
							})
						.setNegativeButton("否", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
								}
							}).show();

				// Returns so that the direct download below does not also run while the dialog is
				// open.
				return;
			}
			
			// A fresh download saves a DownloadItem before the service starts, since the service
			// only queues videos that have one.
			DownloadItem item = new DownloadItem();
			item.setStatus(0);
			item.setProgress(0);
			item.setFilename(filePath);
			item.setVideoID(videoId);
			item.setTitle(title);
			item.setIconPath(iconPathSmall);
			item.save();
			
			

			
			// The service receives the id, the file name and the kind video. The label shows the
			// downloading state right away.
			Intent intent = new Intent(this, DownloadService.class);
			intent.putExtra("id", videoId);
			intent.putExtra("name", filePath);
			intent.putExtra("type", "video");
			startService(intent);
			tv_down.setText("下载中");
			Toast.makeText(this, "加入下载列表成功", Toast.LENGTH_SHORT).show();
			break;
			
			
		case R.id.details_layout:
		case R.id.img_details_open:
			// The popup is rebuilt on every open. The background stays dimmed to 0.5 until the
			// popup's dismiss listener restores it.
			if(detailPopupwindow!=null&&detailPopupwindow.isShowing()){    //当简介信息显示,点击关闭按钮
				detailPopupwindow.dismiss();
			}else{
				detailPopupwindow = initPopupWindow();
				backgroundAlpha(0.5f);
				detailPopupwindow.showAtLocation(videoLayout, Gravity.BOTTOM, 0, 0);
			}
			
			
			break;
			
		}
	}
	/**
	 * Sends a flower for the current video. Only a response of exactly T changes the icons and
	 * records the flower under FLOWER plus the id. Any other reply, or an error, leaves both
	 * unchanged.
	 */
	private void flowerVideo() {
		String praiseUrl = "http://video.example/Support/JsonVideoAPI.aspx?VideoRatting=flowersadd&VideoID="+videoId;
		StringRequest request = new StringRequest(praiseUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i("video", "flower success:"+response);
				if(response.equals("T")){
					iv_praise.setImageDrawable(getResources().getDrawable(R.drawable.video_flower2));
					iv_praise2.setImageDrawable(getResources().getDrawable(R.drawable.video_flower2));
					SPBehavHelper.setBoolean(VideoActivity.this,FLOWER+videoId,true);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		});
		mqueue.add(request);
	}
	
	/**
	 * Releasing the player and setting it to null makes mHandler set flag to false, so the update
	 * loop stops within a tick or two. A local file that was prepared goes back through reencrypt
	 * on a worker thread.
	 */
	@Override
	protected void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			iStart = true;
		}
		unregisterReceiver(mReceiver);
		Log.e("encryptzkbb", "VideoAty ----->onDestroy()本地视频播放成功?" + localPlayOK);
		if(localPlayOK && type==2){
			new Thread(){
				public void run(){
					reencrypt(playurl);
				}
			}.start();
		}
		super.onDestroy();
	}
	
	
	/**
	 * The argument is not used. The start position reaches the player through the position field,
	 * read and cleared when the MEDIATHREAD message is handled.
	 */
	private void play(int position) { 
		MediaThread mediathread = new MediaThread();
		new Thread(mediathread).start();
	}
	/**
	 * Resizes the surface and preview for the new orientation. Landscape fills the screen, shows
	 * the settings bar and hides the return icon. Portrait uses a third of the height (1920 gives
	 * 640) and reverses both. The full-screen window flag is set in both cases.
	 */
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int mSurfaceViewWidth = dm.widthPixels;
            int mSurfaceViewHeight = dm.heightPixels;
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            lp.width = mSurfaceViewWidth;
            lp.height = mSurfaceViewHeight;
    		surfaceView.setLayoutParams(lp);
    		surfaceView.getHolder().setFixedSize(mSurfaceViewWidth, mSurfaceViewHeight); 
    		iv_preview.setLayoutParams(lp);
    		rlVideoSet.setVisibility(View.VISIBLE);
            ivReturn.setVisibility(View.GONE);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int mSurfaceViewWidth = dm.widthPixels;
            int mSurfaceViewHeight = dm.heightPixels;
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            lp.width = mSurfaceViewWidth; 
            lp.height = mSurfaceViewHeight *1/3;
    		surfaceView.setLayoutParams(lp);
    		surfaceView.getHolder().setFixedSize(lp.width, lp.height);
    		iv_preview.setLayoutParams(lp);
    		rlVideoSet.setVisibility(View.GONE);
            ivReturn.setVisibility(View.VISIBLE);
        } 
        super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Sends a GET to the given statistics URL. The reply is only logged, and errors are ignored.
	 */
	private void videoRecord(String url) {
		StringRequest mStringRequest = new StringRequest(url,new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.e("videoStatistics", response);
			}
			
		},new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) { 
				
			} 
		});
		
		mqueue.add(mStringRequest);
	}
	/*
	 * 判断在进入界面如果之前喜欢过视频,修改背景颜色.
	 */
    private void isCollectPraise(int videoId) {
		// The flower icons follow the stored preference for this id, and the favourite icons
		// follow the VideoListInfo row. With no row, the favourite icons keep whatever they
		// showed. This runs on create and after each switch to another sibling.
		boolean isPraise = SPBehavHelper.getBoolean(VideoActivity.this,FLOWER+videoId);
		if(isPraise){
			iv_praise.setImageDrawable(getResources().getDrawable(R.drawable.video_flower2));
			iv_praise2.setImageDrawable(getResources().getDrawable(R.drawable.video_flower2));
		}else{
			iv_praise.setImageDrawable(getResources().getDrawable(R.drawable.video_flower));
			iv_praise2.setImageDrawable(getResources().getDrawable(R.drawable.normal_flower));
		}
		
		
		ArrayList<VideoListInfo> mVideoListInfos = (ArrayList<VideoListInfo>) DataSupport.where("videoid=?", videoId + "").find(VideoListInfo.class);
		if (mVideoListInfos != null && mVideoListInfos.size()>0) {
			boolean isFavor = mVideoListInfos.get(0).isFavor(); 
			if (isFavor) {
				iv_collect.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_favor2));		
				iv_collect2.setImageDrawable(getResources().getDrawable(R.drawable.video_favor2));
			}else{
				iv_collect.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_favor));		
				iv_collect2.setImageDrawable(getResources().getDrawable(R.drawable.normal_favor));
			}
		}
		
	}
    
    /**
     * Posted 5 seconds after the controls are shown or play is tapped. It hides both bars and the
     * return icon.
     */
    Runnable hideControlsTask = new Runnable() {

        @Override
        public void run() {
			rlControl.setVisibility(View.GONE);
			rlVideoSet.setVisibility(View.GONE);
            ivReturn.setVisibility(View.GONE);
        } 

    };
    /**
     * Runs XorUtils.encryptFile only when XorUtils.isEncrypted reports false. So when it is called
     * both on completion and in onDestroy, the second call skips a file already reported as
     * encrypted.
     */
    private void reencrypt(String playurl) {
		boolean isEncrypt = XorUtils.isEncrypted(playurl);
		if(!isEncrypt){
			XorUtils.encryptFile(playurl);
		}
		
	}

	/**
	 * Download request from MorePopWindow. If the video is already listed, only a toast is shown.
	 * Otherwise it saves a new DownloadItem and starts DownloadService, the same way the direct
	 * download button does.
	 */
	@Override
	public void onDownloadClick() {
		boolean already = VideoHelper.getDownloadingTask(videoId);
		if(already){
			Toast.makeText(this, "视频已存在下载列表，请亲耐心等待。", Toast.LENGTH_SHORT).show();
		}else{
			DownloadItem item = new DownloadItem();
			item.setStatus(0);
			item.setProgress(0);
			item.setFilename(filePath);
			item.setVideoID(videoId);
			item.setTitle(title);
			item.setIconPath(iconPathSmall);
			item.save();

			Intent intent = new Intent(this, DownloadService.class);
			intent.putExtra("id", videoId);
			intent.putExtra("name", filePath);
			intent.putExtra("type", "video");
			startService(intent);
			tv_down.setText("下载中");
			Toast.makeText(this, "加入下载列表成功", Toast.LENGTH_SHORT).show();

		}
	}
	
	
	/**
	 * Main-thread handler that worker threads and MediaThread post to. It first checks what for
	 * the download, ready and repair messages, then separately checks arg1 for ISDOWNLOAD and
	 * MEDIATHREAD.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == BEGINDOWNLOAD){
				Intent intent = new Intent(VideoActivity.this, DownloadService.class);
				int vid = msg.arg2;
				String fpath = (String) msg.obj;
				intent.putExtra("id", vid);
				intent.putExtra("name", fpath);
				intent.putExtra("type", "video");
				startService(intent);
				tv_down.setText("下载中");
				Toast.makeText(VideoActivity.this, "加入下载列表成功", Toast.LENGTH_SHORT).show();
			}else if(msg.what == READYTOPLAY){
				play();
			}else if(msg.what == VFILEBROKEN){
				Toast.makeText(VideoActivity.this, "抱歉，视频播放失败,请重新下载此视频", Toast.LENGTH_SHORT).show();
			}else if(msg.what == VFIXBROKEN){
				Toast.makeText(VideoActivity.this, "视频文件已损坏，正在修复，请稍候", Toast.LENGTH_SHORT).show();
			}
			switch(msg.arg1){
			case ISDOWNLOAD:
				// For ISDOWNLOAD messages, what carries the download state read from
				// VideoListInfo.
				int downloadState = msg.what;
				if(morePopWindow != null){
					morePopWindow.setDownloadState(downloadState);
				}
				break;
			
			// Prepares the player from playurl. reset clears any previous source, and prepareAsync
			// returns at once; PreparedListener starts playback later. The listener takes the
			// saved position, which is then cleared so the next video starts at 0.
			case MEDIATHREAD:
				try { 
					pbLoading.setVisibility(View.VISIBLE);
					error = false;
					mediaPlayer.reset(); 
					mediaPlayer.setDataSource(playurl); 
					mediaPlayer.setDisplay(surfaceView.getHolder()); 
					mediaPlayer.prepareAsync(); 
					mediaPlayer.setOnPreparedListener(new PreparedListener(position)); 
					position = 0;
				} catch (Exception e) { 
					e.printStackTrace(); 
					pbLoading.setVisibility(View.GONE);
					// Only a local file is repaired. If a stream fails to open, the spinner is
					// just hidden.
					if(type==2){
						if(fixed){
							Toast.makeText(VideoActivity.this, "抱歉，视频播放失败,请重新下载此视频", Toast.LENGTH_SHORT).show();
						}
						// Repair thread: a file longer than its DownloadItem total keeps only its
						// last total bytes. For example, a 1,050,000-byte file with a total of
						// 1,000,000 is read from offset 50,000. The original is renamed with a
						// timestamp suffix, the tail is copied in 8 KB chunks into a new file at
						// the original path, and the renamed file is deleted. READYTOPLAY is then
						// posted to retry. A file no longer than the total gets the failure toast,
						// and with no row nothing more happens.
						new Thread(){
							public void run(){
								handler.sendEmptyMessage(VFIXBROKEN);
								//文件比记录的总大小长时，只保留末尾total字节的数据
								File brokenFile = new File(playurl);
								List<DownloadItem> list = DataSupport.where("VideoID=?", String.valueOf(videoId)).find(DownloadItem.class);
								if(list != null && list.size() > 0){
									list.get(0).getFinished();
									long total = list.get(0).getTotal();
									long fileLen = brokenFile.length(); 
									
									if(fileLen>total){
										try {
											File parent = brokenFile.getParentFile();
											String name = brokenFile.getName();
											File to = new File(brokenFile.getAbsolutePath()+System.currentTimeMillis());
											brokenFile.renameTo(to);
											RandomAccessFile raf = new RandomAccessFile(to.toString(), "r");
											RandomAccessFile rraf = new RandomAccessFile(parent.toString()+File.separator+name,
													"rw");
											raf.seek(raf.length()-total);
											byte[] b = new byte[1024*8];
											int l;
											while((l = raf.read(b)) != -1){
												rraf.write(b, 0, l);
											}
											raf.close();
											rraf.close();
											to.delete();
											fixed = true;
											handler.sendEmptyMessage(READYTOPLAY);
										} catch (Exception e1) {
											e1.printStackTrace();
										}
									}else{
										handler.sendEmptyMessage(VFILEBROKEN);
									}
								}
							}
						}.start();
					}
				} 
				break;
			}

		}
	};
	
	/**
	 * Switches to the sibling at position. A saved download plays through playLocal, which sets
	 * type to 2. With no download and no network, it shows a toast and returns before videoId
	 * changes, so the caller keeps working with the current id. Otherwise type becomes 1, so the
	 * caller's info response builds a stream URL.
	 */
	private void itemClick(int position) {
			int vid = videoIDs.get(position);
			List<DownloadItem> list = DataSupport.where("VideoID=?", String.valueOf(vid)).find(DownloadItem.class);		
			if(list.size() > 0){
				DownloadItem di = list.get(0);
				String path = di.getSavedPath();
				playLocal(path);
			}else if(!NetHelper.isNetworkConnected(this)){
		     	Toast.makeText(this, getString(R.string.app_havenointernet), Toast.LENGTH_SHORT).show();
				return; 
			}else{
				type = 1;
			}
			videoId = vid;
			String url = "http://video.example/Support/JsonVideoAPI.aspx?playVideo=" + videoId;
			videoRecord(url);
	}
	
	/**
	 * Handles a click on the horizontal sibling list. It switches with itemClick, refreshes the
	 * flower and favourite icons, and requests the new video's info. The response resets the
	 * download label and updates the text. For streams it starts playback; if nothing has played
	 * yet, it also sizes the surface and clears iStart.
	 */
	class  HorizontalItemClick implements AdapterView.OnItemClickListener{
		
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position,
				long id) {
			itemClick(position);
			isCollectPraise(videoId);
			iv_stretch.setEnabled(true);
			
			JsonObjectRequest RemarkRequest = new JsonObjectRequest(Method.GET, relativeurl + videoId, (JSONObject) null, 
					new Response.Listener<JSONObject>() {
						
						@Override
						public void onResponse(JSONObject response) {
							try {
								tv_down.setText("下载");
								remark = response.getString("remark");
								tv_details.setText(remark);
								
								playNumber = response.getString("playNumber");
								tv_playnumber.setText(playNumber + "次播放");
								
								filePath = response.getString("filePath");
								// 有下载记录的视频由 playLocal 播放本地文件
								if(type == 1) getPlayurl(filePath);
								iconPathSmall = response.getString("iconPathSmall");
								
								// The title comes from the sibling list entry at the clicked
								// index, not from the response.
								title = mBrotherVideoBean.get(position).getTitle();
								tv_brief.setText(title);
								tv_horizontal_title.setText(title);
								
								if(type == 2) return;
								pause = true;
								tv_showTime.setText(getShowTime(0) + "/" + videoTimeString);
								iv_start.setVisibility(View.GONE);
								play(0);
								iv_play.setImageResource(R.drawable.recordcourse_stop);
								new Thread(update).start();
								if(iStart){
									DisplayMetrics dm = new DisplayMetrics();
							        getWindowManager().getDefaultDisplay().getMetrics(dm);
							        int mSurfaceViewWidth = dm.widthPixels;
							        int mSurfaceViewHeight = dm.heightPixels;
									
							        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
							                LayoutParams.MATCH_PARENT);
							            lp.width = mSurfaceViewWidth;
							            lp.height = mSurfaceViewHeight/3;
									surfaceView.setLayoutParams(lp);
									surfaceView.getHolder().setFixedSize(mSurfaceViewWidth, mSurfaceViewHeight); 
									surfaceView.setLayoutParams(lp);
									iv_preview.setLayoutParams(lp);
									iStart = false;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							error.printStackTrace();
						}
					});
			mqueue.add(RemarkRequest);
		}
	}
	
	/**
	 * Posts a message with MEDIATHREAD in arg1 and what left at 0. The player work itself happens
	 * on the main thread, where handler runs.
	 */
	private class MediaThread implements Runnable{

		@Override
		public void run() {
			Message msgMessage = Message.obtain();
			msgMessage.arg1 = MEDIATHREAD ;
			handler.sendMessage(msgMessage);
		}
		
	}
	
	/**
	 * Starts playback once preparation ends, reads the duration for the time label and hides the
	 * preview. A local file is marked in localPlayOK and gets full secondary progress, since the
	 * whole file is on disk. A positive captured position is sought after playback starts.
	 */
	private final class PreparedListener implements MediaPlayer.OnPreparedListener { 
		private int position; 
		public PreparedListener(int position){ 
			this.position = position; 
		} 
		public void onPrepared(MediaPlayer mp) { 
			mediaPlayer.start();  //开始播放视频
			videoTimeLong = mediaPlayer.getDuration(); //返回视频总长度
			videoTimeString = getShowTime(videoTimeLong);
			
			iv_preview.setVisibility(View.GONE);       //隐藏预览图
			
			// videoTimeString has 5 characters when it is in mm:ss form; longer values get the
			// hour form. For example, 4,000,000 ms formats as 01:06:40 and is shown as
			// 00:00:00/01:06:40.
			tv_showTime.setText(videoTimeString.length()==5?"00:00/"+videoTimeString:"00:00:00/"+videoTimeString);
			if(type==2){
				localPlayOK = true;
				seekbar.setSecondaryProgress(seekbar.getMax());
				pbLoading.setVisibility(View.GONE);
			}else if(type==1){
				pbLoading.setVisibility(View.GONE);
			}
			if(position>0){ 
				mediaPlayer.seekTo(position);
			} 
		} 
	} 
	
	/**
	 * surfaceDestroyed saves the current position and stops the player if it is playing. When a
	 * surface is created again with a saved position, play(position) prepares the source anew and
	 * PreparedListener seeks back to that position.
	 */
	private final class surfaceCallBack implements SurfaceHolder.Callback { 
		public void surfaceCreated(SurfaceHolder holder) { 
			if(position>0){ 
				play(position); 
			} 
		} 
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { 
		} 
		public void surfaceDestroyed(SurfaceHolder holder) { 
			if(mediaPlayer!=null&&mediaPlayer.isPlaying()){ 
				position = mediaPlayer.getCurrentPosition(); 
				mediaPlayer.stop(); 
			} 
		} 
	} 

	/************
	 * Handler定义
	 */
@SuppressLint("HandlerLeak") 
Handler mHandler = new Handler() { 
	// Handles each UpdateSeekBar tick on the main thread. While the player is playing it moves the
	// bar and the time label. A null player clears flag, and a paused player leaves flag as it
	// was.
	@Override 
	public void handleMessage(Message msg) { 
		if(mediaPlayer == null) {
			flag = false;
		}else if (mediaPlayer.isPlaying()) {
		flag = true;
		// 获取视频文件的当前播放点
		int position = mediaPlayer.getCurrentPosition();
		int mMax = mediaPlayer.getDuration();
		int sMax = seekbar.getMax();
		if(mMax != 0){
			// Maps time to bar units. For example, 30,000 ms of 120,000 with a bar max of 100
			// gives 25.
			seekbar.setProgress(position * sMax / mMax);
			tv_showTime.setText(getShowTime(mediaPlayer.getCurrentPosition()) + "/" + videoTimeString);
		}else{
			// A duration of 0 means the player reports no length yet, so the source is prepared
			// again through MediaThread.
			tv_showTime.setText(getShowTime(0) + "/" + videoTimeString);

			MediaThread mediathread = new MediaThread();
			new Thread(mediathread).start();
		}
	}
} }; 

/************
 * 滑动条拖动监听 
 */
private final class SurfaceSeekBar implements SeekBar.OnSeekBarChangeListener { 
	/********拖动行为********/
public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
} 
public void onStartTrackingTouch(SeekBar seekBar) { 
} 
public void onStopTrackingTouch(SeekBar seekBar) { 
	// Converts the released bar position back to milliseconds; for example, 25 of 100 on a 120,000
	// ms video seeks to 30,000. Only the end of a drag seeks.
	int value = (seekbar.getProgress()*mediaPlayer.getDuration())/seekbar.getMax(); 
		//这里是获得当前的播放时间 
		mediaPlayer.seekTo(value); 
	} 
} 

/********
 * 更新进度条和计时器
 */
class UpdateSeekBar implements Runnable { 
	/**
	 * Sends one tick to mHandler and reposts itself on mHandler every second while flag is true.
	 * flag is read right after sending, so it holds the result of an earlier tick. While the
	 * player exists but is paused, flag keeps its last value and the ticks continue.
	 */
	public void run() { 
		mHandler.sendMessage(Message.obtain()); 			
		if(flag){ 
			mHandler.postDelayed(update, 1000); 
		} 
	} 
}
}
