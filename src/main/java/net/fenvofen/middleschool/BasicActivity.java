/*
 * Title-bar helpers for the dictionary pages. A subclass calls initBasicViewByID once its layout
 * is set, then uses the other methods to set the title text, make the back icon close the page,
 * and switch the icon and title colour between day and night resources.
 */
package net.fenvofen.middleschool;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 字词典页面的基类，标题栏来自布局 basic（页面中 include 的 id 为 include_subject_second_level）
 */
public class BasicActivity extends PgBaseActivity {
	private ImageView basic_btn_title_left_imgV;	// 左上角的返回键
	private TextView basic_text_title;	// 标题

	/**
	 * 初始化标题栏控件，须在 setContentView 之后调用
	 */
	public void initBasicViewByID() {
		// Both fields stay null until this runs, so every other method here throws a
		// NullPointerException if called first.
		basic_btn_title_left_imgV = (ImageView) findViewById(R.id.basic_btn_title_left_imgV);
		basic_text_title = (TextView) findViewById(R.id.basic_text_title);
	}

	// 设置标题文字
	public void setBasicCenterText(String text) {
		basic_text_title.setText(text);
	}

	// 左上角的返回键：关闭本页
	public void setLeftBackClick() {
		basic_btn_title_left_imgV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// 标题栏日间模式
	public void setBasicDayMode() {
		basic_btn_title_left_imgV.setBackgroundResource(R.drawable.btn_base_top_back);
		basic_text_title.setTextColor(getResources().getColor(R.color.text_title));
	}

	// 标题栏夜间模式
	public void setBasicNightMode() {
		basic_btn_title_left_imgV.setBackgroundResource(R.drawable.btn_base_top_back_night);
		basic_text_title.setTextColor(getResources().getColor(R.color.text_title_night));
	}
}
