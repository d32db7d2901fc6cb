/*
 * Shows one idiom looked up in the FindIdiom table by the integer id from the intent extras, plus
 * a grid of up to 30 related idioms whose names start with the same first character. onCreate sets
 * the theme, binds the views and runs ShowIdiom on the UI thread, which also stores that first
 * character in word. It then starts a CiThread, which queries on a background thread, publishes
 * its rows through the volatile listCi and posts a message. ciHandler then builds the tiles two
 * per row on the UI thread. Tapping a tile sets id and reruns ShowIdiom, so the next refresh
 * searches by the new idiom's first character. Day or night colors are applied at creation and
 * applied again in onResume when the stored mode has changed.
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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 显示成语
 */
public class PgDictionaryIdiomShow extends BasicActivity {

    private TextView lblContent,correlation_read_tv;

    // 控件LinearLayout,用于显示“相关词条”
    private LinearLayout linearResultCD,pg_dictionay_chars_shows_layout;

    // 控件：刷新相关词条
    private TextView lblRefershCD;
    private RelativeLayout include_subject_second_level;

    // 点击“相关词条”时保存数据
    volatile List<Map<String, Object>> listCi = null;

    // 页面传来的参数
    int id;
    // 要查询的成语
    String word = "";
    //日间模式还是夜间模式 0代表日间 1代表夜间
    private int modeIndex = 0;

    /**
     * A theme id of -1 means no theme has been chosen yet in this process, so it is worked out
     * once from the night-mode setting; night mode also records the screen light.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // 设置主题,如果还没有的话
        if (Helper.mThemeId == -1) {
            int nightMode = Helper.getNightMode(this);
            if (nightMode == 0) { // 日间模式下
                Helper.screenNight = -1;
                Helper.mThemeId = R.style.SunTheme;
            } else { // 夜间模式下
                Helper.screenNight = Helper.getScreenLight(this);
                Helper.mThemeId = R.style.NightTheme;
            }
        }
        // The theme has to be set before super.onCreate and setContentView, so the inflated views
        // pick it up.
        setTheme(Helper.mThemeId);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pg_dictionay_chars_show);

        // 不显示状态栏时全屏
        Helper.showStateBar = Helper.getStateBar(this);
        if (Helper.showStateBar == 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Runs before ShowIdiom, which sets the title through setBasicCenterText.
        initBasicViewByID();

        setLeftBackClick();

        // 控件初始化
        lblContent = (TextView) this.findViewById(R.id.lblContent);
        correlation_read_tv = (TextView) this.findViewById(R.id.correlation_read_tv);
        linearResultCD = (LinearLayout) this.findViewById(R.id.linearResultCD);
        lblRefershCD = (TextView) this.findViewById(R.id.lblRefershCD);
        pg_dictionay_chars_shows_layout = (LinearLayout) this.findViewById(R.id.pg_dictionay_chars_shows_layout);
        include_subject_second_level = (RelativeLayout) this.findViewById(R.id.include_subject_second_level);

        // 从页面获得要显示的id，并根据id获得成语
        id = this.getIntent().getExtras().getInt("id");
        // ShowIdiom has to finish before CiThread starts, because the thread's LIKE pattern is
        // built from the word field that ShowIdiom sets.
        ShowIdiom();

        // 显示相关词条
        new CiThread().start();
        // Each refresh runs the query again; because it orders by RANDOM(), every tap can show a
        // different set of up to 30 names.
        lblRefershCD.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new CiThread().start();
            }
        });
        // modeIndex is cached so that onResume can tell whether the mode changed and ciHandler can
        // choose tile colors.
        modeIndex = Helper.getNightMode(this);
        if (modeIndex == 0) { // 日间模式
            setDayModle();
        } else { // 夜间模式
            setNightModle();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the fixed views are restyled; related tiles that already exist keep their old
        // colors until the next refresh rebuilds them.
        if (modeIndex != Helper.getNightMode(this)) {
            modeIndex = Helper.getNightMode(this);
            if (modeIndex == 0) { // 日间模式
                setDayModle();
            } else { // 夜间模式
                setNightModle();
            }
        }

    }

    // 显示成语
    private void ShowIdiom() {
        // id is an int, so the concatenation always gives a numeric literal in the WHERE clause.
        String sql = "select Name,pinyin,Remark,Derivation,Samples from FindIdiom where FindIdiomID="
                + id;
        SQLiteDatabase db = DictionaryDBHelper.helper.getReadableDatabase();
        Cursor result = db.rawQuery(sql, null);
        if (result.moveToNext()) {
            String name = result.getString(0).trim();
            // word keeps only the first character, for example "一心一意" gives "一", which CiThread
            // uses as the prefix.
            this.word = name.substring(0, 1);

            // A null or one-character Derivation or Samples value is replaced with placeholder
            // text.
            String out = result.getString(3);
            if (out == null || out.length() < 2)
                out = "尚不明确！";
            String ex = result.getString(4);
            if (ex == null || ex.length() < 2)
                ex = "没有给出！";

            // The column indexes follow the select list: 0 Name, 1 pinyin, 2 Remark, 3 Derivation,
            // 4 Samples.
            String content = name + "\n\n"
                    + "【拼音】 " + result.getString(1) + "\n\n"
                    + "【解释】 " + result.getString(2) + "\n\n"
                    + "【出处】 " + out + "\n\n" // Derivation
                    + "【示例】 " + ex + "\n" // Samples
                    ;
            this.setBasicCenterText(name);
            lblContent.setText(content);
        } else {
            // When nothing is found, word keeps its previous value. On the first load that value
            // is "", so the related search pattern becomes "%" and matches any name.
            this.setBasicCenterText("未查到该成语！");
            lblContent.setText("未查到该成语！");
        }

        // The cursor and the database are closed on every call, and each later query opens the
        // database again.
        result.close();
        db.close();
    }

    // 相关词条线程，在db中线程查找
    class CiThread extends Thread {
        /**
         * Runs off the UI thread and reads word when it runs, so it sees whatever ShowIdiom set
         * last.
         */
        public void run() {
            SQLiteDatabase db = DictionaryDBHelper.helper.getReadableDatabase();

            // 将查询得到的数据放入listCi中
            String sql = "select FindIdiomID,Name from FindIdiom "
                    +"where name like ? order by RANDOM() limit 30";

                // The prefix is passed as a bound argument, for example word "一" becomes "一%", and
                // the query returns at most 30 rows in random order.
                Cursor result = db.rawQuery(sql, new String[] { word + "%" });

            // 将数据放入到list，填完再交给listCi
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            while (result.moveToNext()) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("FindIdiomID", result.getInt(0));
                map.put("Name", result.getString(1));
                list.add(map);
            }

            // 关闭数据库
            result.close();
            db.close();
            listCi = list;
            // The Handler is created in a field initializer while the activity is built, so
            // handleMessage runs on that thread, where the views may be changed.
            ciHandler.sendMessage(new Message());
        }
    }

    // 创建相关词条的控件
    private Handler ciHandler = new Handler() {
        // Copies the field into a local variable, so the whole loop works on one list even if
        // another CiThread replaces listCi in the meantime.
        public void handleMessage(Message m) {
            List<Map<String, Object>> listCi = PgDictionaryIdiomShow.this.listCi;
            // 为LinearLayout中加入TextView
            // 获取屏幕宽度
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;

            // 每行及每个词条的布局属性
            LinearLayout.LayoutParams paramLine = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, 70);// 布局参数
            // With weight 1, the tiles share a row equally. An odd last tile fills its row alone.
            LinearLayout.LayoutParams paramContent = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
            paramContent.weight = 1;
            paramContent.setMargins(1, 1, 1, 1);

            // 清空所有相关词条
            linearResultCD.removeAllViews();
            LinearLayout line = null;

            // 加入多个词条，每行两个
            for (int i = 0; i < listCi.size(); i++) {
                // A new row starts at each even index, so 30 results give 15 rows and 5 results
                // give 3 rows, the last holding one tile.
                if (i % 2 == 0) {
                    line = new LinearLayout(PgDictionaryIdiomShow.this);
                    line.setLayoutParams(paramLine);
                    linearResultCD.addView(line);
                }

                TextView txtContent = new TextView(PgDictionaryIdiomShow.this);
                txtContent.setLayoutParams(paramContent);
                if (modeIndex == 0) { // 日间模式
                    txtContent.setBackgroundResource(R.drawable.click_bg_pg);
                } else { // 夜间模式
                    txtContent.setBackgroundResource(R.drawable.button_long_bg_selector_night);
                }
                txtContent.setPadding(5, 5, 5, 5);
                // The size is in raw pixels, so it is not scaled by screen density or the user's
                // font setting.
                txtContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
                txtContent.setText( (String) listCi.get(i).get("Name") );
                if (modeIndex == 0) { // 日间模式
                    txtContent.setTextColor(0xff333333);
                } else { // 夜间模式
                    txtContent.setTextColor(0xff7388b2);
                }

                // The value was stored as an Integer in run and is read back through toString.
                int idiomId = Integer.valueOf(listCi.get(i).get("FindIdiomID")
                        .toString());
                // Each listener keeps its own idiom id, so tiles do not share state.
                txtContent.setOnClickListener(new CiClickListener(idiomId));
                line.addView(txtContent);
            }

            // 没有找到对应词条！
            if (listCi.size() == 0) {
                // Shown only for an empty result. The text color is set twice, and the later
                // 0xff333333 is the one that applies.
                TextView txtContent = new TextView(PgDictionaryIdiomShow.this);
                txtContent.setLayoutParams(paramContent);
                txtContent.setTextColor(0xffffa642);
                txtContent.setPadding(5, 5, 5, 5);
                txtContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
                txtContent.setText("没有找到相关词语！");
                txtContent.setTextColor(0xff333333);
                linearResultCD.addView(txtContent);
            }
        }
    };

    // 点击“相关词条”
    class CiClickListener implements OnClickListener {
        int idiomId;

        public CiClickListener(int _idiomId) {
            this.idiomId = _idiomId;
        }

        @Override
        public void onClick(View view) {
            // Only the main text is reloaded; the related tiles stay until the user refreshes,
            // which then uses the new idiom's first character.
            PgDictionaryIdiomShow.this.id = this.idiomId;
            ShowIdiom();

            // 初始位移
            ScrollView scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
            // Scrolls back to the top so the newly shown idiom starts at its beginning.
            scrollView1.scrollTo(0, 0);
        }
    }

    // 设置日间模式
    public void setDayModle(){
        pg_dictionay_chars_shows_layout.setBackgroundColor(getResources().getColor(R.color.bg_gray_white));
        setBasicDayMode();
        include_subject_second_level.setBackgroundColor(getResources().getColor(R.color.bg_title_bar_day));
        lblContent.setTextColor(getResources().getColor(R.color.shallow_black));
        correlation_read_tv.setTextColor(getResources().getColor(R.color.shallow_black));
        correlation_read_tv.setBackgroundColor(getResources().getColor(R.color.bg_pg_2_color));
        lblRefershCD.setTextColor(getResources().getColor(R.color.shallow_black));
        lblRefershCD.setBackgroundResource(R.drawable.click_bg_pg);
    }

    // 设置夜间模式
    public void setNightModle(){
        pg_dictionay_chars_shows_layout.setBackgroundColor(getResources().getColor(R.color.bg_gray_white_night));
        setBasicNightMode();
        include_subject_second_level.setBackgroundColor(getResources().getColor(R.color.bg_title_bar_night));
        lblContent.setTextColor(getResources().getColor(R.color.text_color_nor_night));
        correlation_read_tv.setTextColor(getResources().getColor(R.color.text_color_nor_night));
        correlation_read_tv.setBackgroundColor(getResources().getColor(R.color.bg_tab_night));
        lblRefershCD.setTextColor(getResources().getColor(R.color.text_color_nor_night));
        lblRefershCD.setBackgroundResource(R.drawable.button_long_bg_selector_night);
    }
}
