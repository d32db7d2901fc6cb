/*
 * Shows one dictionary character and samples of entries that contain it. onCreate reads the
 * character's Name and Remark from FindCharacter using the "id" extra, then starts CiThread. That
 * thread picks up to 30 random matching FindCharacters rows, publishes them in listCi and messages
 * ciHandler. ciHandler lays them out three per row on the UI thread and then starts CYThread,
 * which does the same for up to 20 FindIdiom rows that cyHandler shows two per row. Tapping an
 * entry opens its detail page with that entry's id, and day or night colours follow the stored
 * night-mode setting.
 */
package net.fenvofen.middleschool;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * @ClassName: PgDictionaryCharShow
 * @Description: 汉字详情
 *
 */
@SuppressLint("HandlerLeak")
public class PgDictionaryCharShow extends BasicActivity {

	private TextView lblContent;
	private TextView lblRefershCD;
	private TextView lblRefershCY;
	private LinearLayout linearResultCD;
	private LinearLayout linearResultCY;
	private LinearLayout pg_dictionay_char_show_layout;
	private RelativeLayout include_subject_second_level;
	private TextView correlation_read_ciy;
	private TextView correlation_read_chy;
	/**
	 * Each worker thread fills a list of its own and only then puts it here; the handler reads the
	 * list it finds when its message arrives.
	 */
	volatile List<Map<String, Object>> listCi = null;
	volatile List<Map<String, Object>> listCY = null;
	/**
	 * Set once in onCreate from the looked-up row and read by both worker threads to build their
	 * LIKE pattern; it stays empty when no row matches.
	 */
	String name = "";

	/**
	 * Zero means day styling and any other value means night; the handlers also read it when
	 * styling each new cell.
	 */
	private int modeIndex = 0;// 夜间模式

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A value of -1 marks the shared theme as not yet chosen, so the night-mode setting is
		// read only until some screen has set it; setTheme must run before setContentView so the
		// inflated views use that theme.
		if (Helper.mThemeId == -1) {// 初始化主题
			int night = Helper.getNightMode(this);
			if (night == 0) {
				Helper.screenNight = -1;
				Helper.mThemeId = R.style.SunTheme;
			} else {
				Helper.screenNight = Helper.getScreenLight(this);
				Helper.mThemeId = R.style.NightTheme;

			}
		}
		this.setTheme(Helper.mThemeId);// 设置主题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pg_dictionay_char_show);
		Helper.showStateBar = Helper.getStateBar(this);
		// A stored value of 0 means the status bar is hidden and the page runs full screen.
		if (Helper.showStateBar == 0) {
			// 全屏，隐藏状态栏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// 屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initBasicViewByID();// 初始化公共方法
		setLeftBackClick();// 左上角的返回键事件

		lblContent = (TextView) findViewById(R.id.lblContent);
		linearResultCD = (LinearLayout) findViewById(R.id.linearResultCD);
		linearResultCY = (LinearLayout) findViewById(R.id.linearResultCY);
		lblRefershCD = (TextView) findViewById(R.id.lblRefershCD);
		lblRefershCY = (TextView) findViewById(R.id.lblRefershCY);

		// 夜间模式支持
		pg_dictionay_char_show_layout = (LinearLayout) findViewById(R.id.pg_dictionay_char_show_layout);
		include_subject_second_level = (RelativeLayout) findViewById(R.id.include_subject_second_level);
		correlation_read_ciy = (TextView) findViewById(R.id.correlation_read_ciy);
		correlation_read_chy = (TextView) findViewById(R.id.correlation_read_chy);

		// An absent "id" key reads as 0 from the Bundle.
		int id = getIntent().getExtras().getInt("id");

		// 加载内容
		String sql = "select Name,Remark from FindCharacter where FindCharacterID=" + id;
		SQLiteDatabase db = DictionaryDBHelper.helper.getReadableDatabase();
		Cursor result = db.rawQuery(sql, null);
		// Only the first matching row is used.
		if (result.moveToNext()) {
			name = result.getString(0);
			String subName = result.getString(1);
			// Strips trailing newlines from the remark, at most three in all; "ab\n\n\n" loses two
			// here and the last one below, giving "ab".
			if (subName.endsWith("\n\n")) {
				subName = subName.substring(0, subName.length() - 2);
			}
			if (subName.endsWith("\n")) {
				subName = subName.substring(0, subName.length() - 1);

			}
			setBasicCenterText(name);
			lblContent.setText(subName);

		} else {
			setBasicCenterText(name);
			lblContent.setText("未查到该字！");
		}

		result.close();
		// The database is closed before the threads start, and each thread opens its own handle.
		db.close();
		// The first load fetches words, and the idioms follow once ciHandler has drawn them.
		new CiThread().start();

		// 刷新词语事件
		lblRefershCD.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new CiThread().start();
			}
		});
		// This refreshes only the idioms.
		lblRefershCY.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new CYThread().start();
			}
		});
		// Styling has to wait until every view it touches has been found above.
		modeIndex = Helper.getNightMode(this);
		if (modeIndex == 0) {
			setDayModle();
		} else {
			setNightModle();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only restyles when the setting changed while away; cells already in the grids keep the
		// colours they were built with until the next load.
		if (modeIndex != Helper.getNightMode(this)) {
			modeIndex = Helper.getNightMode(this);
			if (modeIndex == 0) {
				setDayModle();
			} else {
				setNightModle();
			}
		}
	}

	/**
	 * Must touch the same views as setNightModle so switching in either direction leaves no view
	 * in the other mode's colours.
	 */
	public void setDayModle() {
		pg_dictionay_char_show_layout.setBackgroundColor(getResources().getColor(R.color.bg_gray_white));
		setBasicDayMode();
		include_subject_second_level.setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
		lblContent.setTextColor(getResources().getColor(R.color.shallow_black));
		correlation_read_ciy.setTextColor(getResources().getColor(R.color.shallow_black));
		correlation_read_ciy.setBackgroundColor(getResources().getColor(R.color.bg_pg_2_color));
		correlation_read_chy.setTextColor(getResources().getColor(R.color.shallow_black));
		correlation_read_chy.setBackgroundColor(getResources().getColor(R.color.bg_pg_2_color));
		lblRefershCD.setTextColor(getResources().getColor(R.color.shallow_black));
		lblRefershCD.setBackgroundResource(R.drawable.click_bg_pg);
		lblRefershCY.setTextColor(getResources().getColor(R.color.shallow_black));
		lblRefershCY.setBackgroundResource(R.drawable.click_bg_pg);
	}

	public void setNightModle() {
		pg_dictionay_char_show_layout.setBackgroundColor(getResources().getColor(R.color.bg_gray_white_night));
		setBasicNightMode();
		include_subject_second_level.setBackgroundColor(getResources().getColor(R.color.bg_titlebar_night));
		lblContent.setTextColor(getResources().getColor(R.color.text_color_nor_night));
		correlation_read_ciy.setTextColor(getResources().getColor(R.color.text_color_nor_night));
		correlation_read_ciy.setBackgroundColor(getResources().getColor(R.color.bg_tab_night));
		correlation_read_chy.setTextColor(getResources().getColor(R.color.text_color_nor_night));
		correlation_read_chy.setBackgroundColor(getResources().getColor(R.color.bg_tab_night));
		lblRefershCD.setTextColor(getResources().getColor(R.color.text_color_nor_night));
		lblRefershCD.setBackgroundResource(R.drawable.button_long_bg_selector_night);
		lblRefershCY.setTextColor(getResources().getColor(R.color.text_color_nor_night));
		lblRefershCY.setBackgroundResource(R.drawable.button_long_bg_selector_night);
	}

	/**
	 *
	 * @ClassName: CiThread
	 * @Description: 词语查询
	 */
	class CiThread extends Thread {
		@Override
		public void run() {
			SQLiteDatabase db = DictionaryDBHelper.helper.getReadableDatabase();
			// The name is bound as a parameter inside the wildcards; RANDOM() with limit 30
			// returns a different subset of up to 30 rows on each run.
			String sql = "select FindCharactersID,Name from FindCharacters where name like ?"
					+ " order by RANDOM() limit 30";
			Cursor result = db.rawQuery(sql, new String[] { "%" + name + "%" });
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			while (result.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("FindCharactersID", result.getInt(0));
				map.put("Name", result.getString(1));
				list.add(map);
			}
			result.close();
			db.close();
			// The list is complete before it is published, so the handler never sees a half-filled
			// list.
			listCi = list;
			// The handler was created with the activity on the main thread, so its handleMessage
			// runs there and may change views.
			ciHandler.sendMessage(new Message());
		}
	}

	/**
	 *
	 * @ClassName: CYThread
	 * @Description: 成语查询
	 */
	class CYThread extends Thread {
		@Override
		public void run() {
			SQLiteDatabase db = DictionaryDBHelper.helper.getReadableDatabase();
			String sql = "select FindIdiomID,Name from FindIdiom where name like ?"
					+ " order by RANDOM() limit 20";
			Cursor result = db.rawQuery(sql, new String[] { "%" + name + "%" });
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			while (result.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("FindIdiomID", result.getInt(0));
				map.put("Name", result.getString(1));
				list.add(map);
			}
			result.close();
			db.close();
			listCY = list;
			cyHandler.sendMessage(new Message());
		}
	}

	private Handler ciHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A local copy keeps the loop on one list even if another thread publishes a new one
			// meanwhile.
			List<Map<String, Object>> listCi = PgDictionaryCharShow.this.listCi;
			// 获取分辨率
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int w = dm.widthPixels;
			// Each row is 70 px high whatever the screen density.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 70);// 组
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			textParams.weight = 1;
			textParams.setMargins(1, 1, 1, 1);// 设置间隔
			// Clears the previous sample so a refresh replaces the cells instead of adding to
			// them.
			linearResultCD.removeAllViews();
			LinearLayout linear = null;
			// Groups cells three per row: with 7 entries, indexes 0 to 2 and 3 to 5 fill two rows
			// and index 6 starts a third, where its weight of 1 lets it take the whole row.
			for (int i = 0; i < listCi.size(); i++) {
				if (i % 3 == 0) {
					linear = new LinearLayout(PgDictionaryCharShow.this);
					linear.setLayoutParams(params);
					linearResultCD.addView(linear);
				}
				TextView txt = new TextView(PgDictionaryCharShow.this);
				txt.setLayoutParams(textParams);
				// Day or night look is fixed when the cell is built, based on modeIndex at that
				// moment.
				if (modeIndex == 0) {
					txt.setBackgroundResource(R.drawable.click_bg_pg);
				} else {
					txt.setBackgroundResource(R.drawable.button_long_bg_selector_night);
				}
				txt.setPadding(5, 5, 5, 5);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
				txt.setText((String) listCi.get(i).get("Name"));
				if (modeIndex == 0) {
					txt.setTextColor(0xff333333);
				} else {
					txt.setTextColor(0xff7388b2);
				}
				// The id was stored as a boxed Integer by CiThread, so this cast matches that
				// key's type.
				int id = (Integer) listCi.get(i).get("FindCharactersID");
				txt.setOnClickListener(new CiClickListener(id));
				linear.addView(txt);
			}
			// With no matches, one message view is added straight to the container instead of a
			// row.
			if (listCi.size() == 0) {
				TextView txt = new TextView(PgDictionaryCharShow.this);
				txt.setLayoutParams(textParams);
				txt.setTextColor(0xff474646);
				txt.setTextColor(0xff333333);
				txt.setPadding(5, 5, 5, 5);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
				txt.setText("没有找到相关词语！");
				linearResultCD.addView(txt);
			}

			// Loads the idioms only after the words are on screen, so the two queries run one
			// after the other.
			new CYThread().start();
		}
	};
	private Handler cyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reads one snapshot of the published list, as ciHandler does for the words.
			List<Map<String, Object>> listCY = PgDictionaryCharShow.this.listCY;
			// 获取分辨率
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int w = dm.widthPixels;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 70);// 组
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			textParams.weight = 1;
			textParams.setMargins(1, 1, 1, 1);// 设置间隔
			linearResultCY.removeAllViews();
			LinearLayout linear = null;
			// Idioms are longer, so each row holds two: 5 results give rows of 2, 2 and 1.
			for (int i = 0; i < listCY.size(); i++) {
				if (i % 2 == 0) {
					linear = new LinearLayout(PgDictionaryCharShow.this);
					linear.setLayoutParams(params);
					linearResultCY.addView(linear);
				}
				TextView txt = new TextView(PgDictionaryCharShow.this);
				txt.setLayoutParams(textParams);
				if (modeIndex == 0) {
					txt.setBackgroundResource(R.drawable.click_bg_pg);
				} else {
					txt.setBackgroundResource(R.drawable.button_long_bg_selector_night);
				}
				txt.setPadding(5, 5, 5, 5);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
				txt.setText((String) listCY.get(i).get("Name"));
				if (modeIndex == 0) {
					txt.setTextColor(0xff333333);
				} else {
					txt.setTextColor(0xff7388b2);
				}
				// FindIdiomID was stored by CYThread under this key as a boxed Integer.
				int id = (Integer) listCY.get(i).get("FindIdiomID");
				txt.setOnClickListener(new CYClickListener(id));
				linear.addView(txt);
			}
			// With no idioms found, a single message view takes the place of the grid.
			if (listCY.size() == 0) {
				TextView txt = new TextView(PgDictionaryCharShow.this);
				txt.setLayoutParams(textParams);
				txt.setTextColor(0xffffa642);
				txt.setPadding(5, 5, 5, 5);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
				txt.setText("没有找到相关成语！");
				txt.setTextColor(0xff333333);
				linearResultCY.addView(txt);
			}
		}
	};

	/**
	 *
	 * @ClassName: CiClickListener
	 * @Description: 打开词语详情
	 */
	class CiClickListener implements View.OnClickListener {
		/**
		 * Each cell gets its own listener holding the row id it was built for.
		 */
		int id = 0;

		public CiClickListener(int _id) {
			this.id = _id;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("id", id);
			// The id passed here is a FindCharactersID, so the target page receives a word id
			// under the "id" key.
			intent.setClass(PgDictionaryCharShow.this, PgDictionaryCharsShow.class);
			PgDictionaryCharShow.this.startActivity(intent);
		}
	}

	/**
	 *
	 * @ClassName: CYClickListener
	 * @Description: 打开成语详情
	 */
	class CYClickListener implements View.OnClickListener {
		int id = 0;

		public CYClickListener(int _id) {
			this.id = _id;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("id", id);
			// The id passed here is a FindIdiomID and goes to the idiom detail page under the same
			// "id" key.
			intent.setClass(PgDictionaryCharShow.this, PgDictionaryIdiomShow.class);
			PgDictionaryCharShow.this.startActivity(intent);
		}
	}
}
