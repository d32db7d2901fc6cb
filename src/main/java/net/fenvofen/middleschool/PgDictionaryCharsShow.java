/*
 * Shows one dictionary entry together with a grid of related entries. onCreate reads the int extra
 * "id", and ShowCi loads that row's Name and Remark synchronously. A CiThread then queries up to
 * 30 random entries whose names begin with the entry's first character, stores them in listCi and
 * posts an empty message. ciHandler, created on the main thread, builds the grid from listCi.
 * Tapping a related cell reloads the detail in place, and the refresh link starts another CiThread
 * for a new random set.
 */
package net.fenvofen.middleschool;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PgDictionaryCharsShow extends BasicActivity {
	TextView lblTitle;
	TextView lblContent;
	LinearLayout linearResultCD;
	int id;
	/**
	 * Declared volatile so that the list CiThread publishes is visible to ciHandler on the main
	 * thread. Each query replaces the list with a new one and never changes it after publishing.
	 */
	volatile List<Map<String, Object>> listCi = null;
	/**
	 * Holds the prefix for CiThread's query. ShowCi sets it when it finds a row; otherwise it
	 * keeps its previous value.
	 */
	String word = "";
	private TextView lblRefershCD;
	private TextView correlation_read_tv;
	private LinearLayout pg_dictionay_chars_shows_layout;
	private RelativeLayout include_subject_second_level;
	/**
	 * 0为白天模式 ,1为夜言模式
	 */
	private int modeIndex = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Helper.mThemeId == -1) {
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

		setContentView(R.layout.pg_dictionay_chars_show);

		Helper.showStateBar = Helper.getStateBar(this);// 设置状态栏
		if (Helper.showStateBar == 0) {
			Window mywindow = this.getWindow();
			mywindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initBasicViewByID();
		setLeftBackClick();
		lblContent = (TextView) findViewById(R.id.lblContent);
		linearResultCD = (LinearLayout) findViewById(R.id.linearResultCD);
		correlation_read_tv = (TextView) findViewById(R.id.correlation_read_tv);
		lblRefershCD = (TextView) findViewById(R.id.lblRefershCD);
		pg_dictionay_chars_shows_layout = (LinearLayout) this
				.findViewById(R.id.pg_dictionay_chars_shows_layout);
		include_subject_second_level = (RelativeLayout) this
				.findViewById(R.id.include_subject_second_level);
		// The extras must carry "id", because ShowCi queries by this value right away.
		id = this.getIntent().getExtras().getInt("id");

		// ShowCi runs before the thread starts because it sets word, which the thread's query
		// depends on.
		ShowCi();
		new CiThread().start();

		this.lblRefershCD.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new CiThread().start();
			}
		});
		modeIndex = Helper.getNightMode(this);
		if (modeIndex == 0) {// 日间模式
			setDayModle();
		} else {// 夜间模式
			setNightModle();
		}
	}

	public void onResume() {
		super.onResume();
		if (modeIndex != Helper.getNightMode(this)) {
			modeIndex = Helper.getNightMode(this);
			if (modeIndex == 0) {// 日间模式
				setDayModle();
			} else {// 夜间模式
				setNightModle();
			}
		}
	}

	/**
	 * Loads Name and Remark for id. When 部首 appears after position 0, the text before it is
	 * labelled as pinyin, and the text after the end of its line becomes the explanation, so the
	 * 部首 line itself is dropped. For example, "a\n部首 x\nb\n" becomes "【拼音】 a\n\n【解释】 b\n".
	 * Appending "\n" ensures indexOf finds a line end after the marker.
	 */
	private void ShowCi() {
		String sql = "select Name,Remark from FindCharacters where FindCharactersID="
				+ id;
		SQLiteDatabase db = DictionaryDBHelper.helper.getReadableDatabase();
		Cursor result = db.rawQuery(sql, null);
		if (result.moveToNext()) {
			String name = result.getString(0);
			// Only the first character is kept, so related entries share that starting character
			// rather than the whole word.
			word = name.substring(0, 1);
			String content = result.getString(1) + "\n";
			int index = content.indexOf("部首");
			if (index > 0) {
				int end = content.indexOf("\n", index);
				content = "【拼音】 " + content.substring(0, index) + "\n【解释】 "
						+ content.substring(end + 1);
			}
			this.setBasicCenterText(name);
			lblContent.setText(content);
		} else {
			this.setBasicCenterText("未查到该词语");
			lblContent.setText("未查到该词语！");
		}
		result.close();
		db.close();
	}

	/**
	 * Rebuilds the related grid on the main thread, three cells per 70 px row. The field is read
	 * once into a local, so one list serves the whole pass even if another CiThread publishes
	 * meanwhile.
	 */
	private Handler ciHandler = new Handler() {
		public void handleMessage(Message msg) {
			List<Map<String, Object>> listCi = PgDictionaryCharsShow.this.listCi;
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			int widthPixels = dm.widthPixels;
			LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 70);
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			itemParam.weight = 1;
			itemParam.setMargins(1, 1, 1, 1);

			linearResultCD.removeAllViews();
			LinearLayout line = null;
			for (int i = 0; i < listCi.size(); i++) {
				if (i % 3 == 0) {
					line = new LinearLayout(PgDictionaryCharsShow.this);
					line.setLayoutParams(lineParam);
					linearResultCD.addView(line);
				}

				TextView txt = new TextView(PgDictionaryCharsShow.this);
				txt.setLayoutParams(itemParam);
				if (modeIndex == 0) {
					txt.setBackgroundResource(R.drawable.click_bg_pg);
				} else {
					txt.setBackgroundResource(R.drawable.button_long_bg_selector_night);
				}

				txt.setPadding(5, 5, 5, 5);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
				txt.setText((String) (listCi.get(i).get("Name")));

				if (modeIndex == 0) {
					txt.setTextColor(0xFF333333);
				} else {
					txt.setTextColor(0xFF7388B2);
				}
				// The key here is FindCharacters, matching what CiThread stores.
				final int id2 = (Integer) listCi.get(i).get("FindCharacters");
				txt.setOnClickListener(new CiClickListener(id2));
				line.addView(txt);
			}

			// An empty result gets one message cell instead of a grid.
			if (listCi.size() == 0) {
				TextView txt = new TextView(PgDictionaryCharsShow.this);
				txt.setLayoutParams(itemParam);
				txt.setTextColor(0xFFFFA642);
				txt.setPadding(5, 5, 5, 5);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
				txt.setText("没有找到相关词语！");
				txt.setTextColor(0xFF333333);
				linearResultCD.addView(txt);
			}
		}
	};

	/**
	 * Queries off the main thread, builds a new list and assigns listCi before sendMessage,
	 * because the message carries no data. Tapping refresh repeatedly can start several threads,
	 * and the last one to publish before a handler pass decides what that pass draws.
	 */
	class CiThread extends Thread {
		@Override
		public void run() {
			SQLiteDatabase db = DictionaryDBHelper.helper.getReadableDatabase();
			String sql = "select FindCharactersID,Name from FindCharacters where name like '"
					+ word + "%' order by RANDOM() limit 30";
			Cursor result = db.rawQuery(sql, null);
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			while (result.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("FindCharacters", result.getInt(0));
				map.put("Name", result.getString(1));
				list.add(map);
			}
			result.close();
			db.close();
			listCi = list;

			ciHandler.sendMessage(new Message());
		}
	}

	class CiClickListener implements View.OnClickListener {
		int id2;

		public CiClickListener(int _id2) {
			id2 = _id2;
		}

		@Override
		public void onClick(View arg0) {
			// Replaces the activity's id, redraws the detail and scrolls back to the top. The
			// related grid is not queried again, so it keeps its old entries until refresh is
			// tapped, which then uses the new word.
			id = id2;
			ShowCi();

			ScrollView scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
			scrollView1.scrollTo(0, 0);
		}
	}

	/**
	 * set the daymodle
	 */
	public void setDayModle() {
		// Colours the same views as setNightModle. The related cells take their colours from
		// modeIndex when ciHandler builds them.
		pg_dictionay_chars_shows_layout.setBackgroundColor(getResources()
				.getColor(R.color.bg_gray_white));
		setBasicDayMode();
		include_subject_second_level.setBackgroundColor(getResources().getColor(
				R.color.bg_titlebar));
		lblContent.setTextColor(getResources()
				.getColor(R.color.shallow_black));
		correlation_read_tv.setTextColor(getResources().getColor(
				R.color.shallow_black));
		correlation_read_tv.setBackgroundColor(getResources()
				.getColor(R.color.bg_pg_2_color));
		lblRefershCD.setTextColor(getResources()
				.getColor(R.color.shallow_black));
		lblRefershCD.setBackgroundResource(R.drawable.click_bg_pg);
	}

	/**
	 * set the nightModle
	 */
	public void setNightModle() {
		// Night counterpart of setDayModle, with the same set of views.
		pg_dictionay_chars_shows_layout
				.setBackgroundColor(getResources().getColor(
						R.color.bg_gray_white_night));
		setBasicNightMode();
		include_subject_second_level.setBackgroundColor(getResources().getColor(
				R.color.bg_titlebar_night));
		lblContent.setTextColor(getResources().getColor(
				R.color.text_color_nor_night));
		correlation_read_tv.setTextColor(getResources().getColor(
				R.color.text_color_nor_night));
		correlation_read_tv.setBackgroundColor(getResources().getColor(
				R.color.bg_tab_night));
		lblRefershCD.setTextColor(getResources().getColor(
				R.color.text_color_nor_night));
		lblRefershCD
				.setBackgroundResource(R.drawable.button_long_bg_selector_night);
	}
}
