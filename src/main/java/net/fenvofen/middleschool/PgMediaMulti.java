/*
 * Shows the media files of one lesson, downloads each one from the media server into a local media
 * directory, and plays the downloaded ones in list order with a single MediaPlayer. Init starts
 * two background threads, one for the lesson text and one for the file list as JSON. Each thread
 * falls back to a SharedPreferences cache when its fetch fails and hands its result to a
 * main-thread Handler. The file-list handler builds one row per entry and fills parallel arrays
 * indexed like the JSON. Downloads run one at a time on DownLoadThread, report through
 * downloadHandler and queue further requests for DownNext. The back key sets the flags that stop
 * both worker loops and releases the player.
 */
package net.fenvofen.middleschool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

public class PgMediaMulti extends PgBaseActivity {

	TextView lblTitle;
	LinearLayout linerFiles;
	TextView lblMediaInfo;
	TextView lblContent;
	Button btnPlay;
	SeekBar sbBar;

	MediaPlayer player;

	String MediaFileIDs;
	int MediaID;
	/**
	 * Index of the row now playing, -1 before any; PlayNext advances it when a file ends.
	 */
	int iPlay = -1;
	/**
	 * Index of the row being downloaded; the handler resets it to -1 after a success, so DownNext
	 * scans the queue from row 0.
	 */
	int iDown = -1;
	/**
	 * Parallel per-row arrays sized to the JSON length by MediaInfoHandler; the slots of a
	 * rejected row stay null.
	 */
	String[] arrPath = null;
	String[] arrTitle = null;
	TextView[] arrInfo = null;
	Button[] arrPlay = null;
	Button[] arrDown = null;
	String path = Environment.getExternalStorageDirectory()
			+ "/.fenvofen/middleschool/media/";
	/**
	 * True while a download runs. The handler clears it on success or error, and the back key
	 * clears it to stop the write loop.
	 */
	boolean isDown = false;
	/**
	 * Set by pausing; it lets the main button resume playback and the seek bar seek while nothing
	 * is playing.
	 */
	boolean isPause = false;
	/**
	 * Progress poller, started on the first Play_Click and never replaced.
	 */
	PlayerThread pt = null;
	/**
	 * Ends PlayerThread's loop and keeps PlayerHandler away from the player once the back key has
	 * released it.
	 */
	boolean isExit = false;
	
	private RelativeLayout reTitleBar;
	private ImageView imgBack;
	private TextView tvTitle;
	private View upDivider;
	private View downDivider;
	
	private int nightMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the inflated layout
		// uses it.
		setTheme(Helper.mThemeId);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.pg_media_multi);

		if (Helper.showStateBar == 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		nightMode = Helper.getNightMode(this);
		
		// Init has to run before the mode methods, because they recolor the views that Init looks
		// up.
		Init();
		
		if (nightMode == 0) {
			setDayModle();
		}else {
			setNightModle();
		}
	}

	private void Init() {
		
		reTitleBar = (RelativeLayout) findViewById(R.id.re_titlebar);
		imgBack = (ImageView) findViewById(R.id.img_back);
		imgBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // 与返回键一样停止播放和下载
				finish();
			}
		});
		tvTitle = (TextView) findViewById(R.id.lblTitle);
		upDivider = findViewById(R.id.up_divider);
		downDivider = findViewById(R.id.down_divider);

		linerFiles = (LinearLayout) findViewById(R.id.linerFiles);
		btnPlay = (Button) findViewById(R.id.btnPlay);
		sbBar = (SeekBar) findViewById(R.id.sbBar);

		player = new MediaPlayer();
		// Chaining completion to PlayNext makes the files play one after another in list order.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				PlayNext();
			}
		});

		// 获取传来的值
		Intent intent = this.getIntent();
		String Title = intent.getStringExtra("Title");
		MediaFileIDs = intent.getStringExtra("MediaFileIDs");
		MediaID = intent.getIntExtra("MediaID", 0);
		lblTitle = (TextView) this.findViewById(R.id.lblTitle);
		lblTitle.setText(Title);
		lblMediaInfo = (TextView) this.findViewById(R.id.lblMediaInfo);
		lblMediaInfo.setText("请选择要播放的文件");
		lblContent = (TextView) this.findViewById(R.id.lblContent);
		lblContent.setText("正在加载，请稍候...");
		new ContentThread().start();
		// Every later file check, download and playback resolves names under this directory.
		path = Helper.getMediaPath(this);
		new MediaInfoThread().start();
		// The button's label holds its state. From "播放" only a paused player is restarted,
		// otherwise only the label changes; from "暂停" the player is paused only while it is
		// playing.
		btnPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (btnPlay.getText().toString().equals("播放")) {
					if (isPause) {
						player.start();
					}
					btnPlay.setText("暂停");
				} else {
					if (player.isPlaying()) {
						isPause = true;
						player.pause();
						btnPlay.setText("播放");
					}
				}
			}
		});
		sbBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// Progress is read as a percentage of the duration, the same scale PlayerHandler
				// writes. For example, 40 on a 180000 ms file seeks to 72000 ms.
				if (player.isPlaying() || isPause) {
					int position = sbBar.getProgress();
					int length = player.getDuration();
					int num = position * length / 100;
					player.seekTo(num);
				}
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
			}
		});
	}

	// 自动播放下一个
	private void PlayNext() {
		// Skips rows with no button or a disabled one (not downloaded), recursing until a playable
		// row or the end of the list. After row 1 ends, with row 2 not downloaded and row 3
		// downloaded, row 3 plays; past the last row playback just stops.
		iPlay++;
		if (iPlay < arrTitle.length) {
			if (arrPlay[iPlay] != null && arrPlay[iPlay].isEnabled()) {
				new Play_Click(iPlay).onClick(arrPlay[iPlay]);
			}else{
				PlayNext();
			}
		}
	}

	// 获取媒体目录中的文件
	private File getMediaFile(String fileName) throws IOException {
		// Both paths are canonicalized, and the base gets a trailing separator so that a sibling
		// directory whose name merely starts with the media directory's name fails the prefix
		// test. A name that resolves outside throws IOException. The File returned is the one
		// built from fileName as given, not its canonical form.
		String base = new File(path).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		File file = new File(fileName);
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid media file: " + fileName);
		}
		return file;
	}

	// 获取时间字符串
	private String getTimeString(int time) {
		// Converts milliseconds to mm:ss. For example, 125400 gives 125 s, which becomes "02:05";
		// 100 minutes or more give three minute digits.
		int i = time / 1000;
		String m = (i / 60) + "";
		String s = (i % 60) + "";
		if (m.length() == 1)
			m = "0" + m;
		if (s.length() == 1)
			s = "0" + s;
		return m + ":" + s;
	}

	// 自动下载下一个
	private void DownNext() {
		// Looks forward from iDown for the first button whose label ends in "排队" and starts it
		// through Down_Click, recursing over the rows in between.
		iDown++;
		if (iDown < arrTitle.length) {
			if (arrDown[iDown] != null && arrDown[iDown].getText().toString().endsWith("排队")) {
				new Down_Click(iDown).onClick(arrDown[iDown]);
			} else {
				DownNext();
			}
		}
	}

	class ContentThread extends Thread {
		@SuppressLint("ShowToast")
		@Override
		public void run() {
			// Any exception leaves line empty, and an empty result selects the cached copy stored
			// under "Media" plus MediaID. That copy is null when nothing was cached, and the
			// handler treats null as a failure.
			String line = "";
			try {
				// The shared server address is looked up only while it is still null; the media
				// thread and the download thread use the same check.
				if(Helper.MediaServer == null){
					Helper.MediaServer = Helper.getNetString(Helper.MediaServerIP);
				}
				line = Helper.getNetString2(Helper.MediaServer + "/middleschool/AudioVideo/Json.aspx?remark=" + MediaID);
			} catch (Exception ex) {
			}
			if (line.length() == 0) {
				SharedPreferences pref = getSharedPreferences("Remark",
						Context.MODE_PRIVATE);
				line = pref.getString("Media" + MediaID, null);
			} else {
				SharedPreferences preferences = getSharedPreferences("Remark",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("Media" + MediaID, line);// 保存相关资料到本地缓存
				editor.commit();
			}
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("json", line);
			msg.setData(b);
			contentHandler.sendMessage(msg);
		}
	}

	@SuppressLint({ "HandlerLeak", "ShowToast" })
	private Handler contentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String line = msg.getData().getString("json");
			// A null result or one under 5 characters counts as a failed load.
			if (line == null || line.length() < 5) {
				Toast.makeText(PgMediaMulti.this, "未能获得资料，请检查网络连接！",
						Toast.LENGTH_LONG).show();
				lblContent.setText("未能获得资料，请检查网络连接，然后重新打开软件！");
			} else {
				lblContent.setText(line);
			}
		}
	};

	class MediaInfoThread extends Thread {
		@Override
		public void run() {
			String line = "";
			try {
				if(Helper.MediaServer == null){
					Helper.MediaServer = Helper.getNetString(Helper.MediaServerIP);
				}
				line = Helper.getNetString2(Helper.MediaServer + "/middleschool/AudioVideo/Json.aspx?MediaFileIDs=" + MediaFileIDs);
			} catch (Exception e) {

			}
			// At 3 characters or fewer the reply counts as empty. The cache is keyed by the
			// MediaFileIDs string itself, so each distinct set of IDs gets its own cached list.
			if (line.length() <= 3) {
				SharedPreferences pref = getSharedPreferences("MediaFileInfo",
						Context.MODE_PRIVATE);
				line = pref.getString(MediaFileIDs, null);
			} else {
				SharedPreferences preferences = getSharedPreferences("MediaFileInfo",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(MediaFileIDs, line);// 保存相关媒体文件信息到本地缓存
				editor.commit();
			}
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("json", line);
			msg.setData(b);
			MediaInfoHandler.sendMessage(msg);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler MediaInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String line = msg.getData().getString("json");
			if (line == null || line.length() < 2) {
				lblMediaInfo.setText("未获得媒体信息，请重试");
				lblContent.setText("未获得媒体信息，请确保手机已联网，然后重新打开！");
				return;
			}
			// 将获得的字符串转换为JSONArray对象
			JSONArray json;
			try {
				json = new JSONArray(line);
				// An unparsable reply and an empty array both end with the same retry message, and
				// no rows are built.
				if (json == null || json.length() == 0) {
					lblMediaInfo.setText("未获得媒体信息，请重试");
					lblContent.setText("未获得媒体信息，请确保手机已联网，然后重新打开！");
					return;
				}
			} catch (Exception ex) {
				lblMediaInfo.setText("未获得媒体信息，请重试");
				lblContent.setText("未获得媒体信息，请确保手机已联网，然后重新打开！");
				return;
			}

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int sWidth = dm.widthPixels;

			// Sizes are in raw pixels and doubled on screens at least 600 px wide. On a 720 px
			// screen, step is 2, so a title row is 100 px tall with 40 px text.
			int step = 1;
			if (sWidth >= 600) {
				step = 2;
			}

			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			itemParam.setMargins(5 * step, 5 * step, 5 * step, 5 * step);

			LinearLayout.LayoutParams txtParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 50 * step);

			LinearLayout.LayoutParams btnLineParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			btnLineParam.setMargins(0, 0, 0, 10 * step);

			LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			btnParam.setMargins(5 * step, 0, 5 * step, 0);

			LinearLayout.LayoutParams txtParam2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 45 * step);

			// All five arrays are allocated before the loop, so an index always matches the JSON
			// position even when a row fails.
			arrPath = new String[json.length()];
			arrTitle = new String[json.length()];
			arrPlay = new Button[json.length()];
			arrDown = new Button[json.length()];
			arrInfo = new TextView[json.length()];

			for (int i = 0; i < json.length(); i++) {
				try {
					arrPath[i] = json.getJSONObject(i).getString("FilePath");
					// Used only as a check here: an entry whose FilePath leaves the media
					// directory throws, so the row is skipped with a toast and its slots in the
					// arrays stay null; PlayNext, DownNext and Play_Click pass over them.
					getMediaFile(path + arrPath[i]);
					arrTitle[i] = json.getJSONObject(i).getString("Name");

					LinearLayout liner = new LinearLayout(PgMediaMulti.this);
					liner.setLayoutParams(itemParam);
					liner.setOrientation(LinearLayout.VERTICAL);
					liner.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.click_bg_pg2));
					linerFiles.addView(liner);

					TextView txt = new TextView(PgMediaMulti.this);
					txt.setLayoutParams(txtParam);
					txt.setTextColor(Color.WHITE);
					txt.setPadding(8 * step, 8 * step, 8 * step, 8 * step);
					txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * step);
					txt.setText(arrTitle[i]);
					liner.addView(txt);

					LinearLayout linerBtn = new LinearLayout(PgMediaMulti.this);
					linerBtn.setLayoutParams(btnLineParam);
					linerBtn.setOrientation(LinearLayout.HORIZONTAL);
					liner.addView(linerBtn);

					// This local button shadows the field btnPlay, so the main play/pause button
					// is not affected here.
					Button btnPlay = new Button(PgMediaMulti.this);
					btnPlay.setLayoutParams(btnParam);
					btnPlay.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.click_bg_button));
					btnPlay.setText("播放");
					btnPlay.setTextColor(Color.WHITE);
					btnPlay.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * step);
					linerBtn.addView(btnPlay);
					btnPlay.setOnClickListener(new Play_Click(i));
					arrPlay[i] = btnPlay;
					// Play stays disabled until the file is found on disk, either below or after a
					// download completes.
					btnPlay.setEnabled(false);

					Button btnDown = new Button(PgMediaMulti.this);
					btnDown.setLayoutParams(btnParam);
					btnDown.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.click_bg_button));
					btnDown.setText("下载");
					btnDown.setTextColor(Color.WHITE);
					btnDown.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * step);
					btnDown.setOnClickListener(new Down_Click(i));
					arrDown[i] = btnDown;
					linerBtn.addView(btnDown);

					String info = "未下载："
							+ json.getJSONObject(i).getString("FileSize");
					// Whether the local file exists decides the initial row state. A present file
					// enables Play and turns the download button into "删除", which Down_Click
					// treats as delete.
					if (new File(path + arrPath[i]).exists()) {
						info = "已下载";
						arrPlay[i].setEnabled(true);
						arrDown[i].setText("删除");
					}
					TextView txtInfo = new TextView(PgMediaMulti.this);
					txtInfo.setLayoutParams(txtParam2);
					txtInfo.setTextColor(Color.WHITE);
					txtInfo.setPadding(5 * step, 0, 0, 0);
					txtInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * step);
					txtInfo.setText(info);
					arrInfo[i] = txtInfo;
					linerBtn.addView(txtInfo);
				} catch (Exception e) {
					Toast.makeText(PgMediaMulti.this, "媒体文件信息错误！",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	class Play_Click implements OnClickListener {
		int index = -1;

		public Play_Click(int _index) {
			index = _index;
		}

		@Override
		public void onClick(View v) {
			// Setting iPlay here is what lets PlayNext continue from the clicked row.
			iPlay = index;
			lblTitle.setText(arrTitle[iPlay]);
			sbBar.setEnabled(true);
			if (pt == null) {
				pt = new PlayerThread();
				pt.start();
			}
			isPause = false;
			try {
				// Every row label is reset first, and then only the chosen row is marked in red.
				for (int i = 0; i < arrPlay.length; i++) {
					if (arrPlay[i] == null) continue; // 被拒绝的文件没有这一行
					arrPlay[i].setTextColor(Color.WHITE);
					arrPlay[i].setText("播放");
				}
				arrPlay[iPlay].setTextColor(Color.RED);
				arrPlay[iPlay].setText("运行");
				btnPlay.setEnabled(true);
				btnPlay.setText("暂停");
				// reset returns the player to the idle state, which setDataSource requires even
				// when a file is already loaded.
				player.reset();
				// A comma right after a slash or right before a dot is removed, and the result
				// must still pass the media-directory check. Any failure in checking, preparing or
				// starting ends in the toast.
				String mp3Path = (path + arrPath[iPlay]).replace("/,", "/")
						.replace(",.", ".");
				player.setDataSource(getMediaFile(mp3Path).getPath());
				// prepare runs synchronously on the main thread.
				player.prepare();
				player.start();
				sbBar.setProgress(0);
			} catch (Exception ex) {
				Toast.makeText(PgMediaMulti.this, "出错了，无法播放！",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private Handler PlayerHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			// isExit is tested first because the back key nulls player after releasing it. For
			// example, position 30000 of 120000 gives 25 and the label "00:30/02:00".
			if (!isExit && player.isPlaying()) {
				int length = player.getDuration();
				int position = player.getCurrentPosition();
				int bit = position * 100 / length;
				sbBar.setProgress(bit);
				lblMediaInfo.setText(getTimeString(position) + "/"
						+ getTimeString(length));
			}
		}
	};

	class PlayerThread extends Thread {
		@SuppressLint("ShowToast")
		@Override
		public void run() {
			// Posts one empty message a second; all UI work happens in PlayerHandler on the main
			// thread.
			while (!isExit) {
				try {
					Message message = new Message();
					PlayerHandler.sendMessage(message);
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	class Down_Click implements OnClickListener {
		int index = -1;

		public Down_Click(int _index) {
			index = _index;
		}

		@Override
		public void onClick(View v) {
			Button btnDown = ((Button) v);
			String txt = btnDown.getText().toString();
			// The label decides the action. "下载" or "排队" starts a download, or queues this row
			// while another one runs; any other label deletes the file.
			if (txt.equals("下载") || txt.equals("排队")) {
				if (isDown) {
					arrDown[index].setText("排队");
				} else {
					// Only one download runs at a time. iDown is the one index shared by
					// DownLoadThread and downloadHandler, and isDown guards it from this click on.
					iDown = index;
					isDown = true;
					btnDown.setEnabled(false);
					new DownLoadThread().start();
				}
			} else {
				// If the name fails the directory check, file stays null and nothing is deleted,
				// but the row is still reset to not downloaded.
				String fileName = path + arrPath[index];
				File file = null;
				try {
					file = getMediaFile(fileName);
				} catch (IOException ex) {
				}
				if (file != null && file.exists()) {
					file.delete();
				}
				btnDown.setEnabled(true);
				btnDown.setText("下载");
				arrPlay[index].setEnabled(false);
				arrInfo[index].setText("未下载");
			}
		}
	}

	@SuppressLint("SdCardPath")
	class DownLoadThread extends Thread {
		@Override
		public void run() {
			// 生成文件
			String fileName = path + arrPath[iDown];
			File file;
			try {
				// Any failure to clear or create the local file reports -2 (storage error).
				// Network and server failures report -1, progress reports 0 to 99, and completion
				// reports 100.
				file = getMediaFile(fileName);
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
			} catch (Exception ex) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putInt("percent", -2);
				msg.setData(b);
				downloadHandler.sendMessage(msg);
				return;
			}
			
			if(Helper.MediaServer == null){
				Helper.MediaServer = Helper.getNetString(Helper.MediaServerIP);
			}
			
			// A server address shorter than 3 characters counts as unusable, and the download
			// fails with -1.
			if(Helper.MediaServer == null || Helper.MediaServer.length() < 3){
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putInt("percent", -1);
				msg.setData(b);
				downloadHandler.sendMessage(msg);
				return;
			}
			
			// 保存文件
			String mp3Path = Helper.MediaServer + "/middleschool/AudioVideo/Mp3.aspx?filename="
					+ Uri.encode(arrPath[iDown]);
			
			Log.d("zkbb", mp3Path);
			
			HttpGet httpRequest = new HttpGet(mp3Path);
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = httpResponse.getEntity();
					InputStream is = httpEntity.getContent();
					FileOutputStream FOS = new FileOutputStream(file);
					long length = httpEntity.getContentLength();
					// When the server sends no content length, the whole body is written with
					// progress 0, and done is sent at its end.
					byte[] temp = new byte[512];
					int readLen = 0;
					long destPos = 0;
					while ((readLen = is.read(temp)) > 0) {
						// The back key clears isDown, which ends the loop. A file shorter than
						// the announced length, or of no announced length, is removed.
						if (isDown) {
							FOS.write(temp, 0, readLen);
							destPos += readLen;
							// For example, with a length of 2048 the fourth 512-byte read sends
							// 100, and the handler then marks the row as downloaded.
							int percent = length == -1 ? 0 : (int) (destPos * 100 / length);
							Message msg = new Message();
							Bundle b = new Bundle();
							b.putInt("percent", percent);
							msg.setData(b);
							downloadHandler.sendMessage(msg);
						} else {
							// A partial file is removed so that a later scan of the list does not
							// show it as downloaded.
							if (length == -1 || file.length() < length) {
								file.delete();
								break;
							}
							break;
						}
					}
					FOS.flush();
					FOS.close();
					is.close();
					// Without a known length, completion is sent only after the stream ends, and
					// only if the back key has not stopped the download.
					if (length == -1 && isDown) {
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putInt("percent", 100);
						msg.setData(b);
						downloadHandler.sendMessage(msg);
					}
				} else {
					Log.d("zkbb", "status code:"
							+ httpResponse.getStatusLine().getStatusCode());
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putInt("percent", -1);
					msg.setData(b);
					downloadHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putInt("percent", -1);
				msg.setData(b);
				downloadHandler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler downloadHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			int percent = msg.getData().getInt("percent");
			if (percent == -1) {
				Toast.makeText(PgMediaMulti.this, "网络故障！\n请检查手机是否联网！",
						Toast.LENGTH_SHORT).show();
				// Errors re-enable the row's button with its label unchanged, so the same click
				// starts the download again.
				arrInfo[iDown].setText("网络故障！");
				new File(path + arrPath[iDown]).delete(); // 删除没下载完的文件，否则重新打开时显示“已下载”
				arrDown[iDown].setEnabled(true);
				isDown = false;
			} else if (percent == -2) {
				Toast.makeText(PgMediaMulti.this, "存储卡故障或空间不足！",
						Toast.LENGTH_SHORT).show();
				arrInfo[iDown].setText("存储卡故障或空间不足！");
				arrDown[iDown].setEnabled(true);
				isDown = false;
			} else if (percent < 100) {
				// For values 0 to 99 only the text changes; isDown stays set, so further clicks
				// keep queueing.
				arrInfo[iDown].setText("下载中： " + percent + "%...");
			} else {
				// On success the row becomes playable and deletable. iDown goes to -1 before
				// DownNext, so the next queued row is searched from the top of the list.
				isDown = false;
				arrInfo[iDown].setText("已下载");
				arrPlay[iDown].setEnabled(true);
				arrDown[iDown].setEnabled(true);
				arrDown[iDown].setText("删除");
				Toast.makeText(PgMediaMulti.this, arrTitle[iDown] + " 下载完成！",
						Toast.LENGTH_SHORT).show();
				iDown = -1;
				DownNext();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stops the download loop and the progress thread, then releases the player.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isDown = false;
			isExit = true;
			lblMediaInfo.setText("");
			if (player != null && player.isPlaying()) {
				player.stop();
			}
			if (player != null) {
				player.release();
			}
			// Setting player to null, together with isExit, keeps the poller's handler and later
			// key presses from touching the released player.
			player = null;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//修改为白天模式
	private void setDayModle(){
		// Only the title bar, back icon, title text and two dividers are recolored; the generated
		// rows keep their fixed white text in both modes.
		reTitleBar.setBackgroundResource(R.color.bg_titlebar);
		imgBack.setBackgroundResource(R.drawable.btn_base_top_back);
		tvTitle.setTextColor(getResources().getColor(R.color.text_title));
		upDivider.setBackgroundResource(R.color.bg_divider);
		downDivider.setBackgroundResource(R.color.bg_divider);
		
	}
	
	//修改为夜间模式
	private void setNightModle(){
		// Same five views as the day mode, using the night resources.
		reTitleBar.setBackgroundResource(R.color.bg_titlebar_night);
		imgBack.setBackgroundResource(R.drawable.btn_base_top_back_night);
		tvTitle.setTextColor(getResources().getColor(R.color.text_title_night));
		upDivider.setBackgroundResource(R.color.bg_divider_night);
		downDivider.setBackgroundResource(R.color.bg_divider_night);
	}
	
}
