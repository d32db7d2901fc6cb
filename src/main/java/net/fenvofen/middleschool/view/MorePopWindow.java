/*
 * The constructor inflates the layout, fixes the width, wires the three controls, registers the
 * volume receiver and picks day or night colors once. The download row only forwards taps to the
 * activity, and its label changes only through setDownloadState. Brightness changes only this
 * activity's window, while volume changes the system media stream and is synced back from outside
 * changes by the receiver, which must be removed through unregisterRcver.
 */
package net.fenvofen.middleschool.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import net.fenvofen.middleschool.Helper;
import net.fenvofen.middleschool.R;
import net.fenvofen.middleschool.utils.DisplayUtil;
import net.fenvofen.middleschool.video.VideoActivity;

/**
 * 播放页的"更多"弹出窗口：下载、亮度调节、音量调节。The volume receiver is registered here, so
 * whoever dismisses the window calls unregisterRcver.
 */
public class MorePopWindow extends PopupWindow {

	/**
	 * Tap callback for the download row; the activity passed to the constructor provides it.
	 */
	public interface OnDownloadClickListener {
		void onDownloadClick();
	}

	private Activity activity;
	private OnDownloadClickListener mListener;
	private View contentView;
	private TextView tvDownload;
	private SeekBar sbBright;
	private SeekBar sbVolume;
	private AudioManager audioManager;
	/**
	 * Null once unregistered, so a second unregisterRcver call does nothing.
	 */
	private BroadcastReceiver volumeReceiver;

	/**
	 * The activity must implement OnDownloadClickListener, or the cast throws a
	 * ClassCastException here.
	 */
	public MorePopWindow(Activity activity) {
		// 宽度固定为260dp，否则两个进度条会被压到最短
		super(LayoutInflater.from(activity).inflate(R.layout.video_popview_more, null),
				DisplayUtil.dip2px(activity, 260), LayoutParams.WRAP_CONTENT, true);
		this.activity = activity;
		mListener = (OnDownloadClickListener) activity;
		contentView = getContentView();

		//点击下载
		tvDownload = (TextView) contentView.findViewById(R.id.tv_download);
		// State 0 shows 下载 until the caller passes the real state.
		setDownloadState(0);
		contentView.findViewById(R.id.download_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap is only forwarded; the label does not change here.
				mListener.onDownloadClick();
			}
		});

		//亮度调节，从系统亮度开始
		sbBright = (SeekBar) contentView.findViewById(R.id.bright_seekbar);
		// 0 to 255 is the range that setWindowBrightness divides by.
		sbBright.setMax(255);
		sbBright.setProgress(VideoActivity.getScreenBrightness(activity));
		sbBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user change the window; calls to setProgress from code, such
				// as the initial value, arrive with fromUser false.
				if (fromUser) {
					setWindowBrightness(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		//音量调节，媒体音量
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		sbVolume = (SeekBar) contentView.findViewById(R.id.volume_seekbar);
		// The bar's range is the stream's own step count, so progress is a volume index that can
		// go straight to setStreamVolume.
		sbVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		sbVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Flags 0 change the volume without showing the system volume UI or playing a
					// sound.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// 音量键等改变音量时，同步进度条
		volumeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Setting progress from code arrives with fromUser false, so syncing the bar does
				// not set the volume again.
				sbVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			}
		};
		// The registration is tied to the activity, so unregisterRcver has to be called before
		// that activity goes away.
		activity.registerReceiver(volumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));

		//根据模式设置背景色，0为日间模式
		if (Helper.getNightMode(activity) == 0) {
			setDayModle();
		} else {
			setNightModle();
		}
	}

	/**
	 * Same codes as VideoListInfo.downloadState: 4 已下载, 1 暂停, 2 下载中; any other value shows 下载.
	 */
	public void setDownloadState(int downloadState) {
		switch (downloadState) {
		case 4:
			tvDownload.setText("已下载");
			break;
		case 1:
			tvDownload.setText("暂停");
			break;
		case 2:
			tvDownload.setText("下载中");
			break;
		default:
			tvDownload.setText("下载");
			break;
		}
	}

	public void unregisterRcver() {
		if (volumeReceiver != null) {
			// Without the null check, a second call would pass a receiver that is no longer
			// registered to unregisterReceiver, which throws IllegalArgumentException.
			activity.unregisterReceiver(volumeReceiver);
			volumeReceiver = null;
		}
	}

	/**
	 * Only this activity's window changes: 0-255 maps to screenBrightness 0-1, and the system
	 * setting stays as it is.
	 */
	private void setWindowBrightness(int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// For example, 128 becomes 128 / 255 ≈ 0.50.
		lp.screenBrightness = brightness / 255f;
		activity.getWindow().setAttributes(lp);
	}

	private void setDayModle() {
		// Only the window background and the download label follow the mode; the seek bars keep
		// their layout colors.
		setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.bg_content)));
		tvDownload.setTextColor(activity.getResources().getColor(R.color.text_content));
	}

	private void setNightModle() {
		setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.bg_content_night)));
		tvDownload.setTextColor(activity.getResources().getColor(R.color.text_content_night));
	}
}
