/*
 * Binds a list of video entries to rows and makes each row act on tap. An entry with children
 * shows its child count and opens another list screen for them. A leaf entry shows its play count
 * and download state and plays on tap. Its download button records a download task, starts the
 * download service and caches the video's details from the web API in the local database. The
 * entry list is shared with the caller: the download button changes an entry's state in place and
 * changeData swaps in a new list, and both redraw through notifyDataSetChanged.
 */
package net.fenvofen.middleschool.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.fenvofen.middleschool.Helper;
import net.fenvofen.middleschool.MyApplication;
import net.fenvofen.middleschool.PgBaseActivity;
import net.fenvofen.middleschool.R;
import net.fenvofen.middleschool.bean.DownloadItem;
import net.fenvofen.middleschool.bean.VideoAtyBean;
import net.fenvofen.middleschool.bean.VideoListInfo;
import net.fenvofen.middleschool.service.DownloadService;
import net.fenvofen.middleschool.utils.VideoHelper;
import net.fenvofen.middleschool.video.VideoActivity;
import net.fenvofen.middleschool.video.VideoListAty;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 视频列表页面Adapter
 */
public class VideoListAtyAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mLayoutInflater;
	/**
	 * Backing list, held by reference; click listeners read it by position when tapped, so they
	 * see the list that is current at click time.
	 */
	private ArrayList<VideoListInfo> mVideoListInfos;
	/**
	 * Read once in the constructor; zero picks the day drawables, anything else the night ones.
	 */
	private int nightMode;

	public VideoListAtyAdapter(Context context, ArrayList<VideoListInfo> videoListInfos) {
		super();
		this.context = context;
		this.mVideoListInfos = videoListInfos;
		mLayoutInflater = LayoutInflater.from(context);
		// The context must be a PgBaseActivity, or this cast fails; the same context starts
		// activities and services and shows toasts.
		nightMode = Helper.getNightMode((PgBaseActivity) context);
	}

	@Override
	public int getCount() {
		return mVideoListInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mVideoListInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Suppression covers the getDrawable lookups and the setBackgroundDrawable call further down.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Entry captured as final so the download listener can read its fields when tapped.
		final VideoListInfo vli = mVideoListInfos.get(position);
		int state = vli.getDownloadState();

		ViewHolder mViewHolder;
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.videolist_item, null);
			mViewHolder.imgEnter = (ImageView) convertView.findViewById(R.id.img_videolist_item_enter);
			mViewHolder.imgDown = (ImageView) convertView.findViewById(R.id.img_videolist_item_down);
			mViewHolder.imgStart = (ImageView) convertView.findViewById(R.id.img_videolist_item_start);
			mViewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_videolist_item_title);
			mViewHolder.tvPlay = (TextView) convertView.findViewById(R.id.tv_videolist_item_play);
			mViewHolder.tvZj = (TextView) convertView.findViewById(R.id.tv_videolist_item_zj);
			mViewHolder.liPlayZ = (LinearLayout) convertView.findViewById(R.id.li_videolist_item_playz);
			mViewHolder.imgBg = (ImageView) convertView.findViewById(R.id.img_videolist_item_bg);
			mViewHolder.divider = convertView.findViewById(R.id.videolist_item_divider);
			mViewHolder.tvState = (TextView) convertView.findViewById(R.id.tv_videolist_item_state);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		if (nightMode == 0) {
			convertView.setBackgroundResource(R.drawable.item_color_day);
			mViewHolder.divider.setBackgroundResource(R.color.bg_divider);
			mViewHolder.imgEnter.setBackgroundResource(R.drawable.next_page_nor);
		} else {
			convertView.setBackgroundResource(R.drawable.item_color_night);
			mViewHolder.divider.setBackgroundResource(R.color.bg_divider_night);
			mViewHolder.imgEnter.setBackgroundResource(R.drawable.next_page_nor_night);
		}

		// A positive child count makes this a folder row; zero or less makes it a playable leaf.
		int childCount = mVideoListInfos.get(position).getChildCount();
		if (childCount > 0) {
			mViewHolder.imgEnter.setVisibility(View.VISIBLE);
			mViewHolder.imgDown.setVisibility(View.GONE);
			mViewHolder.tvState.setVisibility(View.GONE);
			mViewHolder.liPlayZ.setVisibility(View.GONE);
			mViewHolder.tvZj.setVisibility(View.VISIBLE);
			mViewHolder.tvZj.setText(childCount + "个子集");
			mViewHolder.imgStart.setVisibility(View.GONE);
			// Listeners are set on every bind, replacing any left on a recycled row. The tap
			// passes this entry's title, its sort ID and its own video ID as ParentID to a new
			// VideoListAty.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, VideoListAty.class);
					i.putExtra("Name", mVideoListInfos.get(position).getTitle());
					i.putExtra("VideoSortID", mVideoListInfos.get(position).getVideoSortID());
					i.putExtra("ParentID", mVideoListInfos.get(position).getVideoID());
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			});
		} else {
			// State 0 shows the download icon; otherwise a text label replaces it: 1 paused, 2
			// downloading, 4 downloaded, and other values set no text.
			if (state == 0) {
				mViewHolder.imgEnter.setVisibility(View.GONE);
				mViewHolder.imgDown.setVisibility(View.VISIBLE);
				mViewHolder.imgDown.setImageDrawable(context.getResources().getDrawable(R.drawable.normal_download));
				mViewHolder.tvState.setVisibility(View.GONE);
			} else {
				mViewHolder.imgEnter.setVisibility(View.GONE);
				mViewHolder.imgDown.setVisibility(View.GONE);
				mViewHolder.tvState.setVisibility(View.VISIBLE);
				switch (state) {
				case 1:
					mViewHolder.tvState.setText("暂停");
					break;
				case 2:
					mViewHolder.tvState.setText("下载中");
					break;
				case 4:
					mViewHolder.tvState.setText("已下载");
					break;
				default:
					break;
				}
			}
			mViewHolder.imgDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If a task for this video ID already exists, only the long toast is shown,
					// and no second record or service start is made.
					boolean download = VideoHelper.getDownloadingTask(vli.getVideoID());
					if (download) {
						Toast.makeText(context, "此视频已在下载列表，如果亲想重新下载此视频，请进入此视频播放页面点击里面的下载按钮。", Toast.LENGTH_LONG).show();
					} else {
						// Setting state 2 and notifying makes the row show the downloading label
						// at once in place of the button.
						mVideoListInfos.get(position).setDownloadState(2);
						notifyDataSetChanged();

						// The task record starts at status 0 and progress 0 and is saved before
						// the service is started for the same video ID.
						DownloadItem item = new DownloadItem();
						item.setStatus(0);
						item.setProgress(0);
						item.setFilename(vli.getFilePath());
						item.setVideoID(vli.getVideoID());
						item.setTitle(vli.getTitle());
						item.setIconPath(vli.getIconPathSmall());
						item.save();

						// The service receives the video ID as id, the file path as name and the
						// literal type video.
						Intent intent = new Intent(context, DownloadService.class);
						int vid = vli.getVideoID();
						String fpath = vli.getFilePath();
						intent.putExtra("id", vid);
						intent.putExtra("name", fpath);
						intent.putExtra("type", "video");
						context.startService(intent);
						Toast.makeText(context, "加入下载列表成功", Toast.LENGTH_SHORT).show();

						// 缓存视频详情，供离线播放页面使用
						JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
								"http://video.example/Support/JsonVideoAPI.aspx?getVideoInfo=" + vli.getVideoID(), (JSONObject) null,
								new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(final JSONObject response) {
										// Volley delivers responses on the main thread, so the
										// database lookup and insert run on a separate thread.
										new Thread() {
											@Override
											public void run() {
												List<VideoAtyBean> list = DataSupport
														.where("videoId=?", String.valueOf(vli.getVideoID()))
														.find(VideoAtyBean.class);
												// Inserts only when no cached row exists for this
												// video ID, so repeated downloads keep the first
												// stored response.
												if (list.size() <= 0) {
													VideoAtyBean vab = new VideoAtyBean();
													vab.setVideoId(vli.getVideoID());
													vab.setJson(response.toString());
													vab.save();
												}
											}
										}.start();

									}
								}, new Response.ErrorListener() {
									// Failures are ignored: no details get cached, and the
									// download started above is not affected.
									@Override
									public void onErrorResponse(VolleyError arg0) {
									}
								});
						mqueue.add(request);
					}
				}
			});
			// Leaf rows show the play-count line, e.g. a play number of 12 reads as 播放12次, and
			// hide the child-count text.
			mViewHolder.liPlayZ.setVisibility(View.VISIBLE);
			mViewHolder.tvPlay.setText("播放" + mVideoListInfos.get(position).getPlayNumber() + "次");
			mViewHolder.tvZj.setVisibility(View.GONE);
			mViewHolder.imgStart.setVisibility(View.VISIBLE);
			mViewHolder.imgStart.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.audio_play_circle));
			// Tapping a leaf row opens VideoActivity with its file path, its video ID and type 1.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, VideoActivity.class);
					intent.putExtra("filePath", mVideoListInfos.get(position).getFilePath());
					intent.putExtra("videoId", mVideoListInfos.get(position).getVideoID());
					intent.putExtra("type", 1);
					context.startActivity(intent);
				}
			});
		}
		mViewHolder.imgBg.setScaleType(ImageView.ScaleType.FIT_XY);
		// The thumbnail address is the fixed download endpoint followed by the entry's small icon
		// path, loaded with the caching options below.
		imageLoader.displayImage(
				"http://video.example/Support/Download.aspx?VideoIcon=" + mVideoListInfos.get(position).getIconPathSmall(),
				mViewHolder.imgBg, options);
		mViewHolder.tvTitle.setText(mVideoListInfos.get(position).getTitle());
		return convertView;
	}

	/**
	 * Replaces the list by reference, without copying, and redraws; later state changes made by
	 * the download button act on the caller's list.
	 */
	public void changeData(ArrayList<VideoListInfo> mVideoListInfos) {
		this.mVideoListInfos = mVideoListInfos;
		notifyDataSetChanged();
	}

	public class ViewHolder {
		private TextView tvTitle;
		private TextView tvPlay;
		private TextView tvZj;
		private ImageView imgBg;
		private ImageView imgStart;
		private ImageView imgEnter;
		private ImageView imgDown;
		private LinearLayout liPlayZ;
		private View divider;
		private TextView tvState;
	}

	/**
	 * Taken from MyApplication when the adapter is created, before the constructor body runs.
	 */
	private RequestQueue mqueue = MyApplication.requestQueue;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Thumbnails are kept in memory and on disk, so scrolling back to a row reuses the cached
	 * image.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
			.build();
}
