/*
 * Shows a web page whose address comes in the launching intent's "txdturl" extra, with JavaScript
 * on and every followed link kept inside the same WebView. Title bar and page background colors
 * are chosen once in onCreate from the saved night mode.
 */
package net.fenvofen.middleschool;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PgWebRadio extends PgBaseActivity {

	private WebView wv;	                // 网页控件
	private RelativeLayout rlTitlebar;
	private ImageView ivBack;	        // 返回
	private TextView tvTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so it applies to the inflated layout.
		setTheme(Helper.mThemeId);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pg_web_radio);
		
		// 初始化控件	
		rlTitlebar=(RelativeLayout)findViewById(R.id.re_titlebar);
		ivBack = (ImageView)findViewById(R.id.img_back);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow only closes the page; no result is set, unlike on the settings
				// page.
				finish();
			}
		});
		tvTitle = (TextView)findViewById(R.id.tv_title);
		
		// 初始化webview
		wv = (WebView)findViewById(R.id.pgwebradio_wv);
		// webView支持js
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		Intent intent=this.getIntent();
		// The page address is read from the "txdturl" extra of the launching intent and loaded as
		// given.
		String url=intent.getStringExtra("txdturl");
		// 载入传入的url
		wv.loadUrl(url);
		// Returning true after loading the URL itself keeps followed links in this view instead of
		// handing them to another app.
		wv.setWebViewClient(new WebViewClient() {  
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {  
		    	view.loadUrl(url);  
		        return true;  
		    }  
		});  
			
		
		//判断是否为夜间模式
		int nightMode = Helper.getNightMode(this);
		if (nightMode == 0) {
			setDayModle();
		} else {
			setNightModle();
		}
	}
	/**
	 * 设置白天模式
	 */
	private void setDayModle(){
		rlTitlebar.setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
		ivBack.setBackgroundResource(R.drawable.btn_base_top_back);
		tvTitle.setTextColor(getResources().getColor(R.color.text_title));
		wv.setBackgroundResource(R.color.bg_content);
	}
	/**
	 * 设置夜间模式
	 */
	private void setNightModle(){
		rlTitlebar.setBackgroundColor(getResources().getColor(R.color.bg_titlebar_night));
		ivBack.setBackgroundResource(R.drawable.btn_base_top_back_night);
		tvTitle.setTextColor(getResources().getColor(
				R.color.text_title_night));
		wv.setBackgroundResource(R.color.bg_content_night);
	}
}
