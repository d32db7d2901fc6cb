/*
 * Help screen that applies the current theme, colors its title bar and panels for day or night
 * mode, and can go fullscreen. It opens a help page through an ACTION_VIEW intent, shows or hides
 * a second code image when the first is tapped, and displays the app's version name. initView
 * binds the fields that the mode methods later recolor, so it must run before them.
 */
package net.fenvofen.middleschool;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 帮助信息
 */
public class PgHelp extends PgBaseActivity {

	private LinearLayout liAll;
	private RelativeLayout reTitlebar;
	private ImageView imgBack;
	private TextView tvTitle;
	private LinearLayout liUp;
	private TextView tvDown;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 设置主题
		setTheme(Helper.mThemeId);
		super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView adds content, or Android
        // rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.pg_help);
		// The fields bound here are used by setDayModle and setNightModle, so this must come
		// first.
		initView();
		
		// 根据夜间模式、白天模式设置背景
		int nightMode = Helper.getNightMode(this);
		if(nightMode==0){ //日间模式下
			 setDayModle();
		}else{ //夜间模式下
			 setNightModle();
		}
		
		// 不显示状态栏时全屏
		if (Helper.showStateBar == 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 开启夜间模式
		Helper.SettingNight(this);
        // 点击打开网页
        TextView lblAboutWeb = (TextView) findViewById(R.id.lblAboutWeb);
        lblAboutWeb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the URI to whatever app handles ACTION_VIEW, usually a browser.
                Uri uri = Uri.parse("http://www.service.example/Service/question/");
                Intent intent =new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
            }
        });

		createImage();
		// Reads this app's own package info with no extra flags. Any failure is ignored, and the
		// label keeps its layout text.
		try {
			// 显示当前版本号
			PackageManager manager = this.getPackageManager();
			PackageInfo packInfo = manager.getPackageInfo(this.getPackageName(),
					0);
			TextView tvTemp = (TextView) findViewById(R.id.lblVersion);
			tvTemp.setText("当前版本： V" + packInfo.versionName);
		} catch (Exception e) {
		}
	}

	private void initView() {
		liAll = (LinearLayout) findViewById(R.id.li_all);
		reTitlebar = (RelativeLayout) findViewById(R.id.re_titlebar);
		imgBack = (ImageView) findViewById(R.id.img_back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		liUp = (LinearLayout) findViewById(R.id.li_up);
		tvDown = (TextView) findViewById(R.id.tv_down);

		// 标题的返回键
		imgBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// 二维码效果
	private void createImage() {

		ImageView imgCode = (ImageView) findViewById(R.id.imgCode);
		final ImageView imgCode2 = (ImageView) findViewById(R.id.imgCode2);
		imgCode.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Each tap flips the image between VISIBLE and GONE; GONE also frees its space in
				// the layout. An INVISIBLE image becomes VISIBLE.
				if (imgCode2.getVisibility() == View.VISIBLE)
					imgCode2.setVisibility(View.GONE);
				else
					imgCode2.setVisibility(View.VISIBLE);
			}
		});
	}

	// 设置日间模式
	private void setDayModle() {
		liAll.setBackgroundResource(R.color.bg_content);
		reTitlebar.setBackgroundResource(R.color.bg_titlebar);
		imgBack.setBackgroundResource(R.drawable.btn_base_top_back);
		tvTitle.setTextColor(getResources().getColor(R.color.text_title));

		// This second background call on liAll replaces the bg_content set above, so liAll ends up
		// with the text_title color.
		liAll.setBackgroundResource(R.color.text_title);
		liUp.setBackgroundResource(R.color.bg_content);
		tvDown.setBackgroundResource(R.color.bg_content);
	}

	// 设置夜间模式
	private void setNightModle() {
		liAll.setBackgroundResource(R.color.bg_content_night);
		reTitlebar.setBackgroundResource(R.color.bg_titlebar_night);
		imgBack.setBackgroundResource(R.drawable.btn_base_top_back_night);
		tvTitle.setTextColor(getResources().getColor(R.color.text_title_night));

		// This replaces the bg_content_night set above, so liAll ends up with the text_title_night
		// color.
		liAll.setBackgroundResource(R.color.text_title_night);
		liUp.setBackgroundResource(R.color.bg_content_night);
		tvDown.setBackgroundResource(R.color.bg_content_night);
	}
}
