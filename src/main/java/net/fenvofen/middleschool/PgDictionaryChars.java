/*
 * Screen for searching a Chinese word dictionary kept in a SQLite file. The user types text, and
 * the find button builds one or two SELECT statements against FindCharacters. The rows found are
 * laid out as a grid of tappable cells, three per row, and tapping a cell opens
 * PgDictionaryCharsShow for that row. On creation the theme comes from the shared Helper state,
 * TestDown offers the download screen when the database file is absent, and the day or night
 * colours are applied. The list field is shared: SDListener fills it fresh for each search, and
 * ShowResult consumes it and then sets it to null.
 */
package net.fenvofen.middleschool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PgDictionaryChars extends BasicActivity {
	private TextView lblInput;
	private Button btnFind;
	private TextView result_tv;
	private TextView lblDown;
	private LinearLayout linearResult;
	/**
	 * Rows of the current search, each a map with keys FindCharactersID (an Integer) and Name (a
	 * String), capped at 90 entries by ShowResult.
	 */
	List<Map<String, Object>> list = null;
	private TextView txtSD;
	private LinearLayout pg_dictionay_chars_layout;
	private RelativeLayout include_subject_second_level;
	/**
	 * 0为白天模式 ,1为夜言模式
	 */
	private int modeIndex=0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A Helper.mThemeId of -1 means no theme has been chosen yet, so only then is the sun or
		// night style picked from the saved night mode. In night mode the current screen
		// brightness is also recorded.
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
		// setTheme must run before super.onCreate and setContentView so that the inflated views
		// take the chosen style.
		setTheme(Helper.mThemeId); // 设置主题
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pg_dictionay_chars);
		Helper.showStateBar = Helper.getStateBar(this); // 设置状态栏

		// A stored status-bar setting of 0 hides the status bar by making the window fullscreen.
		if (Helper.showStateBar == 0) {
			Window mywindow = this.getWindow();
			mywindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initBasicViewByID();
		setBasicCenterText("汉语词典");
		setLeftBackClick();
		lblInput = (TextView) findViewById(R.id.lblInput);
		btnFind = (Button) findViewById(R.id.btnFind);
		result_tv = (TextView) findViewById(R.id.result_tv);
		linearResult = (LinearLayout) findViewById(R.id.linearResult);
		lblDown = (TextView) findViewById(R.id.lblDown);
		pg_dictionay_chars_layout = (LinearLayout) this
				.findViewById(R.id.pg_dictionay_chars_layout);
		include_subject_second_level = (RelativeLayout) this
				.findViewById(R.id.include_subject_second_level);
		txtSD = (TextView) findViewById(R.id.txtSD);
		InitEvents();

		// MyApplication creates DictionaryDBHelper.helper; TestDown creates it again only if it is
		// missing and the database file exists. Until the file exists, searches fail into the
		// download toast in ShowResult.
		TestDown();
		// modeIndex records which palette was applied, so onResume can tell whether the setting
		// changed while another screen was in front.
		modeIndex = Helper.getNightMode(this);
		if (modeIndex == 0) {// 日间模式
			setDayModle();
		} else {// 夜间模式
			setNightModle();
		}
	}

	public void onResume() {
		super.onResume();
		// Colours are reapplied only when the saved mode differs from the one already applied.
		if (modeIndex != Helper.getNightMode(this)) {
			modeIndex = Helper.getNightMode(this);
			if (modeIndex == 0) {// 日间模式
				setDayModle();
			} else {// 夜间模式
				setNightModle();
			}
		}
	}

	private void InitEvents() {
		this.lblDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(PgDictionaryChars.this,
						PgDictionaryDown.class);
				startActivity(intent);
			}
		});
		this.btnFind.setOnClickListener(new SDListener());
	}

	/**
	 * Handles the find button: it resets the result list, hides the keyboard and builds SQL
	 * according to input length. One character gives a single prefix query in random order. Longer
	 * input gives sql1 for exact matches in ID order and sql2 for other names starting with the
	 * input, so exact hits come first. For example, the input 中国 gives sql1 with Name = '中国' and
	 * sql2 with Name like '中国%' and Name!='中国'.
	 */
	class SDListener implements OnClickListener {
		@Override
		public void onClick(View arg0) {
			if (list == null) {
				list = new ArrayList<Map<String, Object>>();
			} else {
				list.clear();
			}

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtSD.getWindowToken(), 0);
			String input = txtSD.getText().toString().trim();
			// Input that is empty after trimming only shows a prompt toast, and the grid keeps its
			// previous contents.
			if (input.length() == 0) {
				Toast.makeText(PgDictionaryChars.this, "请输入要查询的内容！",
						Toast.LENGTH_LONG).show();
			} else {
				// quote the input for use inside SQL string literals
				String escaped = input.replace("'", "''");
				// sql2 stays empty for single-character input, and ShowResult checks its length to
				// decide whether to run it.
				String sql1 = "";
				String sql2 = "";
				if (input.length() == 1) {
					sql1 = "select FindCharactersID,Name from FindCharacters where Name like '"
							+ escaped + "%' order by RANDOM() limit 90";
				} else {
					sql1 = "select FindCharactersID,Name from FindCharacters where Name = '"
							+ escaped + "' order by FindCharactersID asc limit 90";
					sql2 = "select FindCharactersID,Name from FindCharacters where Name like '"
							+ escaped
							+ "%' and Name!='"
							+ escaped
							+ "' order by RANDOM() limit 90";
				}

				ShowResult(sql1, sql2);
			}
		}
	}

	/**
	 * Runs sql1, then runs sql2 only when it holds a statement (length over 5) and fewer than 90
	 * rows were found. Reading sql2 stops once the total reaches 90. For example, 4 exact matches
	 * leave room for 86 prefix matches, so the grid never exceeds 90 cells.
	 */
	private void ShowResult(String sql1, String sql2) {
		try {
			SQLiteDatabase db = DictionaryDBHelper.helper.getReadableDatabase();
			Cursor result = db.rawQuery(sql1, null);
			while (result.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("FindCharactersID", result.getInt(0));
				map.put("Name", result.getString(1));
				list.add(map);
			}
			result.close();

			if (sql2.length() > 5 && list.size() < 90) {
				result = db.rawQuery(sql2, null);
				while (result.moveToNext()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("FindCharactersID", result.getInt(0));
					map.put("Name", result.getString(1));
					list.add(map);
					if (list.size() >= 90) {
						break;
					}
				}
				result.close();
			}
			db.close();
		} catch (Exception e) {
			// Any failure while opening or querying, such as a null helper or a missing table,
			// ends here with a toast asking to download or upgrade the word database. Rows already
			// added are still drawn below.
			Toast.makeText(this, "需要下载(升级)字词库才可使用！", Toast.LENGTH_LONG).show();
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int widthPixels = dm.widthPixels;
		// Each row is 70 px high, and each cell takes an equal share (weight 1) of the row with a
		// 1 px margin, so three cells fill a row.
		LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 70);
		LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		itemParam.weight = 1;
		itemParam.setMargins(1, 1, 1, 1);

		// Old cells are removed first, so each search replaces the grid rather than adding to it.
		linearResult.removeAllViews();
		if (list.size() > 0) {
			LinearLayout line = null;
			for (int i = 0; i < list.size(); i++) {
				// A new row starts at every index divisible by 3. For example, 7 results give rows
				// of 3, 3 and 1 cells, and index 0 always creates the first row before any cell is
				// added.
				if (i % 3 == 0) {
					line = new LinearLayout(this);
					line.setLayoutParams(lineParam);
					linearResult.addView(line);
				}

				TextView txt = new TextView(this);
				txt.setLayoutParams(itemParam);
				// Cell colours follow modeIndex at the time of the search. setDayModle and
				// setNightModle do not recolour cells already drawn.
				if (modeIndex == 0) {
					txt.setBackgroundResource(R.drawable.click_bg_pg);
				} else {
					txt.setBackgroundResource(R.drawable.button_long_bg_selector_night);
				}
				txt.setPadding(5, 5, 5, 5);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
				txt.setText((String) (list.get(i).get("Name")));
				if (modeIndex == 0) {
					txt.setTextColor(0xFF333333);
				} else {
					txt.setTextColor(0xFF7388B2);
				}
				txt.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
				// The ID is captured for each cell, so each listener opens its own entry.
				final int id = (Integer) list.get(i).get("FindCharactersID");
				txt.setOnClickListener(new ZiClickListener(id));
				line.addView(txt);
			}
		} else {
			// With no rows, a single message cell reports that nothing was found.
			TextView txt = new TextView(this);
			txt.setLayoutParams(itemParam);
			txt.setTextColor(0xFFFFA642);
			txt.setPadding(5, 5, 5, 5);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
			txt.setText("没有找到您想要的结果！");
			txt.setTextColor(0xFF333333);
			linearResult.addView(txt);
		}

		// Because the list is dropped here, the next SDListener click allocates a new one instead
		// of clearing this one.
		list = null;
	}

	/**
	 * Opens the detail screen for one entry and passes its FindCharactersID as the int extra "id",
	 * which PgDictionaryCharsShow reads in onCreate.
	 */
	class ZiClickListener implements View.OnClickListener {

		int id;
		public ZiClickListener(int _id) {
			id = _id;
		}

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(PgDictionaryChars.this,
					PgDictionaryCharsShow.class);
			startActivity(intent);
		}
	}

	/**
	 * When the file at DictionaryDBHelper.DATABASE_NAME is missing, a dialog asks whether to
	 * download. The dialog is not cancelable, so back and outside touches do nothing and the user
	 * must choose: download opens PgDictionaryDown, and cancel finishes this activity.
	 */
	private void TestDown() {
		File file = new File(DictionaryDBHelper.DATABASE_NAME);
		if (!file.exists()) {
			Dialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("下载确认：")
					.setCancelable(false)
					.setMessage("需要下载字词库（10MB）才可使用，是否下载？")
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton("下载",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.setClass(PgDictionaryChars.this,
											PgDictionaryDown.class);
									startActivity(intent);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();
			alertDialog.show();
		} else {
			if (DictionaryDBHelper.helper == null) {
				DictionaryDBHelper.helper = new DictionaryDBHelper(this);
			}
		}
	}

	/**
	 * set the daymodle
	 */
	public void setDayModle() {
		// Colours the same views that setNightModle does, one for one, so a view added to one
		// method belongs in the other as well.
		pg_dictionay_chars_layout.setBackgroundColor(getResources().getColor(
				R.color.bg_gray_white));
		setBasicDayMode();
		include_subject_second_level.setBackgroundColor(getResources().getColor(
				R.color.bg_titlebar));
		lblInput.setTextColor(getResources().getColor(R.color.shallow_black));
		lblInput.setBackgroundColor(getResources()
				.getColor(R.color.bg_pg_2_color));
		btnFind.setBackgroundResource(R.drawable.button_buy_bg_selector);
		btnFind.setTextColor(getResources().getColor(R.color.shallow_black));
		result_tv.setTextColor(getResources().getColor(R.color.shallow_black));
		result_tv.setBackgroundColor(getResources().getColor(
				R.color.bg_pg_2_color));
		linearResult.setBackgroundColor(getResources().getColor(
				R.color.bg_pg_2_color));
		txtSD.setTextColor(getResources().getColor(R.color.shallow_black));
		txtSD.setBackgroundColor(Color.WHITE);
		lblDown.setTextColor(getResources().getColor(R.color.shallow_black));
		lblDown.setBackgroundResource(R.drawable.click_bg_pg);
	}

	/**
	 * set the nightModle
	 */
	public void setNightModle() {
		// The search field keeps shallow_black text in both modes, and only its background
		// differs.
		pg_dictionay_chars_layout
				.setBackgroundColor(getResources().getColor(
						R.color.bg_gray_white_night));
		setBasicNightMode();
		include_subject_second_level.setBackgroundColor(getResources().getColor(
				R.color.bg_titlebar_night));
		lblInput.setTextColor(getResources().getColor(
				R.color.text_color_nor_night));
		lblInput.setBackgroundColor(getResources().getColor(
				R.color.bg_tab_night));
		btnFind.setBackgroundResource(R.drawable.button_buy_bg_selector_night);
		btnFind.setTextColor(getResources().getColor(
				R.color.text_color_nor_night));
		result_tv.setTextColor(getResources().getColor(
				R.color.text_color_nor_night));
		result_tv.setBackgroundColor(getResources().getColor(
				R.color.bg_tab_night));
		linearResult.setBackgroundColor(getResources().getColor(
				R.color.bg_gray_white_night));
		txtSD.setTextColor(getResources().getColor(R.color.shallow_black));
		txtSD.setBackgroundColor(getResources().getColor(
				R.color.edit_night_color));
		lblDown.setTextColor(getResources().getColor(
				R.color.text_color_nor_night));
		lblDown.setBackgroundResource(R.drawable.button_long_bg_selector_night);
	}
}
