/*
 * Runs the settings page: each control loads its current value through Helper getters, writes
 * changes back through Helper setters and mirrors them in Helper's static fields, which other
 * pages read. Switching night mode or the status bar option restarts the page with finish()
 * followed by startActivity, so onCreate runs again and reapplies the theme and fullscreen flag
 * from those static fields. Each control's initial state is restored before its listener is
 * attached, so opening the page never triggers a restart. Leaving by the back arrow, by system
 * back or after a completed reset hands result code 1 to the caller.
 */
package net.fenvofen.middleschool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 设置页面
 * 
 */
public class PgSet extends PgBaseActivity {
	private RelativeLayout reTitleBar;
	private TextView tvTitle;
	private ImageView imgBack;
	/**
	 * Static, so it survives restarts of this page; it is read only in onCreate to enable the
	 * reset button, so a change shows the next time the page is created.
	 */
	public static boolean canReset=false;//是否允许重置软件
    /**
     * The date fields are instance fields rather than locals because the save button's listener
     * reads them after onCreate returns.
     */
    EditText txtTimeDay;
    EditText txtTimeMonth;
    EditText txtTimeYear;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView so the inflated views use the theme
		// that onTheme stored before the restart.
		setTheme(Helper.mThemeId);
		super.onCreate(savedInstanceState);
		// The fullscreen check just below reads Helper.showStateBar as it stands now; the stored
		// value is reloaded only further down, so after the status bar box is toggled the
		// restarted page sees the value its listener set.
		setContentView(R.layout.pg_set);
		
		//全局控制全屏
		if (Helper.showStateBar == 0) {
			// 通过Window设置全屏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// 屏幕长亮
		getWindow().addFlags(
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		reTitleBar = (RelativeLayout) findViewById(R.id.re_titlebar);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		imgBack = (ImageView) findViewById(R.id.img_back);
		//返回按钮
		imgBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow returns result code 1 with the launching intent, the same as
				// onBackPressed.
				Intent intent = getIntent();
				setResult(1, intent);
				finish();
			}
		});

		//字体设置
		final int fontSize=Helper.getFontSize(this);
		// The loaded size is copied into the shared static field so other pages see it without
		// reading storage again.
		Helper.fontSize=fontSize;
		final SeekBar sbFontSize = (SeekBar) findViewById(R.id.sbFontSize);
		final TextView lblFontSize = (TextView) findViewById(R.id.lblFontSize);
		// Only the upper bound of 40 is set here; the lower bound of 10 is enforced on release in
		// onStopTrackingTouch, so the usable range is 10 to 40.
		sbFontSize.setMax(40);
		sbFontSize.setProgress(fontSize);
		lblFontSize.setText("查看文章时的字体大小："+ fontSize);
		lblFontSize.setTextSize(fontSize);
		sbFontSize
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Only the released position is applied and saved; onProgressChanged is
						// empty, so the label does not follow the thumb while dragging. Example:
						// releasing at 4 snaps the bar to 10, and 10 is shown and saved.
						int num = seekBar.getProgress();
						if (num < 10) {
							num=10;
						}
						sbFontSize.setProgress(num);
						lblFontSize.setText("查看文章时的字体大小：" + num);
						lblFontSize.setTextSize(num);
						Helper.setFontSize(num, PgSet.this);//重置大小
						Helper.fontSize=num;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

					}
				});
		//夜间模式
		final int night = Helper.getScreenLight(this);
		// Mode 0 means night mode is off and any other value means on; the saved brightness goes
		// into Helper.screenNight only when on, and -1 otherwise.
		final int nightMode = Helper.getNightMode(this);
		final ToggleButton tbNight = (ToggleButton) findViewById(R.id.tbNight);
		final SeekBar sbScreenLight=(SeekBar)findViewById(R.id.sbScreenLight);
		// The toggle's listener is attached only after this block, so restoring the state with
		// setChecked does not call onTheme and restart the page in a loop.
		if (nightMode == 0) {
			Helper.screenNight=-1;
			//如果上次是关闭状态，进来后就关闭
			tbNight.setChecked(false);
			sbScreenLight.setEnabled(false);
			Helper.SettingNight(this);
			reTitleBar.setBackgroundResource(R.color.bg_titlebar);
			imgBack
					.setBackgroundResource(R.drawable.btn_base_top_back);
			tvTitle.setTextColor(getResources().getColor(R.color.text_title));
		} else {
			Helper.screenNight=night;
			//如果上次是开启状态，进来后就开启
			tbNight.setChecked(true);
			sbScreenLight.setEnabled(true);
			Helper.SettingNight(this);
			reTitleBar.setBackgroundResource(R.color.bg_titlebar_night);
			imgBack
					.setBackgroundResource(R.drawable.btn_base_top_back_night);
			tvTitle.setTextColor(getResources().getColor(
					R.color.text_title_night));
		}
		
		tbNight.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked == false) {//关闭夜间模式
					sbScreenLight.setEnabled(false);
					Helper.screenNight=-1;//不改变屏幕亮度
					// onTheme finishes and relaunches the page but returns at once, so the lines
					// below and the save at the end of this callback still run before the new
					// instance's onCreate reads the saved mode.
					onTheme(R.style.SunTheme);
					reTitleBar
							.setBackgroundResource(R.color.bg_titlebar);
					imgBack
							.setBackgroundResource(R.drawable.btn_base_top_back);
					tvTitle.setTextColor(getResources().getColor(
							R.color.text_title));
				} else {//开启夜间模式
					sbScreenLight.setEnabled(true);
					// Turning night mode on restores the brightness read when the page opened; the
					// restarted page reloads the saved value anyway.
					Helper.screenNight=night;//设置默认夜间模式亮度
					onTheme(R.style.NightTheme);
					reTitleBar
							.setBackgroundResource(R.color.bg_titlebar_night);
					imgBack
							.setBackgroundResource(R.drawable.btn_base_top_back_night);
					tvTitle.setTextColor(getResources().getColor(
							R.color.text_title_night));
				}
				// Saves 0 for off and 1 for on; the restarted page's onCreate chooses its branch
				// from this value.
				Helper.setNightMode(isChecked==false?0:1, PgSet.this);//persistence
				Helper.SettingNight(PgSet.this);//setting
			}
		});
		// The brightness slider starts at the saved value even in day mode, where it is only
		// disabled.
		sbScreenLight.setProgress(night);
		final TextView lblNight=(TextView)findViewById(R.id.lblScreenLight);
		lblNight.setText("夜间模式屏幕亮度："+night);
		sbScreenLight.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The value is clamped to at least 1 on release, then saved, copied to
				// Helper.screenNight and applied at once. Example: releasing at 0 stores 1.
				int num = seekBar.getProgress();
				if (num < 1) {
					num = 1;
				}
				sbScreenLight.setProgress(num);
				lblNight.setText("夜间模式屏幕亮度：" + num);
				Helper.setScreenLight(num, PgSet.this);
				Helper.screenNight=num;
				Helper.SettingNight(PgSet.this);//设置新的亮度
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});			
		
		//状态栏开关
		final CheckBox cboBar = (CheckBox) findViewById(R.id.cboBar);
		// Reloads the stored status bar setting (1 shown, 0 hidden) before the box is restored,
		// again ahead of attaching the listener.
		Helper.showStateBar = Helper.getStateBar(this);
		cboBar.setChecked(Helper.showStateBar==1?true:false);
		cboBar.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// The new value goes into the static field first because the restart below runs
				// onCreate, whose fullscreen check reads that field.
				Helper.showStateBar = cboBar.isChecked() == true ? 1 : 0;
				Helper.setStateBar(Helper.showStateBar, PgSet.this);//save persistence
				// Restarting is what removes or adds the fullscreen flag, since onCreate sets it
				// only when the bar is hidden.
				finish();
				startActivity(new Intent(PgSet.this,PgSet.this.getClass()));
			}
		});
		
		//双指滑动放大字体
		final CheckBox cboZoom = (CheckBox) findViewById(R.id.cboZoom);
		// 1 enables two-finger zoom of text and 0 disables it; unlike the other switches this one
		// needs no restart and only confirms with a toast.
		Helper.fontZoom = Helper.getFontZoom(this);
		cboZoom.setChecked(Helper.fontZoom==1 ? true :false);
		cboZoom.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				Helper.fontZoom = cboZoom.isChecked() ? 1 : 0;//获取状态
				Helper.setFontZoom(Helper.fontZoom, PgSet.this);//保存状态
				String state = cboZoom.isChecked()? "启用" :"禁用";
				Toast.makeText(PgSet.this, "已" + state + "双指滑动放大字体",Toast.LENGTH_SHORT).show();
			}
		});
		//日期设置
        final int year=Helper.getTimeYear(this);
        final int month=Helper.getTimeMonth(this);
        final int day=Helper.getTimeDay(this);
        // The fields start from the stored date; the year, month and day read above are also what
        // a failed check writes back into the offending field.
        txtTimeYear=(EditText)findViewById(R.id.txtTimeYear);
        txtTimeMonth=(EditText)findViewById(R.id.txtTimeMonth);
        txtTimeDay=(EditText)findViewById(R.id.txtTimeDay);
        
        txtTimeYear.setText(""+year);
        txtTimeMonth.setText(""+month);
        txtTimeDay.setText(""+day);
		InputMethodManager INputMethod=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		// Hides the soft keyboard when the page opens.
		INputMethod.hideSoftInputFromWindow(txtTimeYear.getWindowToken(), 0);   
		//保存按钮
		findViewById(R.id.btnSave).setOnClickListener(new OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				InputMethodManager INputMethod=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
				INputMethod.hideSoftInputFromWindow(v.getWindowToken(), 0);   
				//非法输入拦截
				String yyyy=txtTimeYear.getText().toString();
				String mm=txtTimeMonth.getText().toString();
				String dd=txtTimeDay.getText().toString();
				// Any empty field stops the save with a toast and leaves all fields as typed.
				if ( "".equals(yyyy) ||  "".equals(mm) ||  "".equals(dd) ||yyyy==null || mm==null ||dd==null ) {
					Toast.makeText(PgSet.this, "年月日不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				int mYear=Integer.parseInt(txtTimeYear.getText().toString());
				int mMonth=Integer.parseInt(txtTimeMonth.getText().toString());
				int mDay=Integer.parseInt(txtTimeDay.getText().toString());
				//分析年份
				int nYear=new GregorianCalendar().get(Calendar.YEAR);
				// Checks run in order. Only the first failing field is reset to its stored value,
				// and nothing is saved. The year must be from the current year up to three years on (a middle-school course's span).
				if (mYear<nYear) {
					Toast.makeText(PgSet.this, "错误：年份不能小于"+nYear, Toast.LENGTH_SHORT).show();
					txtTimeYear.setText(""+year);
				} else if (mYear>nYear+3) {
					Toast.makeText(PgSet.this, "错误：年份不能太大", Toast.LENGTH_SHORT).show();
					txtTimeYear.setText(""+year);
				}else if (mMonth<1||mMonth>12) {
					Toast.makeText(PgSet.this, "错误：月份只能是1-12间的整数", Toast.LENGTH_SHORT).show();
					txtTimeMonth.setText(""+month);					
				}else if (mDay<1||mDay>31) {
					Toast.makeText(PgSet.this, "错误：日期只能是1-31间的整数", Toast.LENGTH_SHORT).show();
					txtTimeDay.setText(""+day);					
				} else {
					//验证日期
					SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					df.setLenient(false);//不存在的日期（如2月31日）不能通过
					try {
						// Non-lenient parsing rejects days that pass the 1 to 31 check but do not
						// exist in that month. Example: 2025-2-30 throws ParseException, so a
						// toast shows and nothing is saved, while 2024-2-29 parses and is saved.
						// The fixed time only fills the pattern's time part.
						df.parse(mYear+"-"+mMonth+"-"+mDay+" 23:59:59");						
					} catch (ParseException e) {
						Toast.makeText(PgSet.this, "保存失败，日期格式不正确！", Toast.LENGTH_SHORT).show();
						return;
					}
					//保存日期
					Helper.setTimeYear(mYear, PgSet.this);
					Helper.setTimeMonth(mMonth, PgSet.this);
					Helper.setTimeDay(mDay, PgSet.this);
					Toast.makeText(PgSet.this, "保存成功！", Toast.LENGTH_SHORT).show();
				}
			}
		});
		//重置软件
		Button btnReset = (Button) findViewById(R.id.btnReset);
		// Enabled only when canReset was true when the page was created; otherwise the button
		// cannot be clicked.
		btnReset.setEnabled(canReset);
		btnReset.setOnClickListener(new OnClickListener() {			
			@SuppressLint("SdCardPath")
			@Override
			public void onClick(View v) {
				// Reset runs only after confirmation in a dialog that cannot be dismissed by
				// tapping outside or pressing back; Cancel does nothing.
				new AlertDialog.Builder(PgSet.this)  
				.setTitle("询问") //设置对话框标题  
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("确定重置软件吗？") 
				.setPositiveButton("确定",  
				new DialogInterface. OnClickListener() {  
				@Override 
				public void onClick(DialogInterface dialog, int which) {  
					try {
						// 一键清除
						File databaseDir = new File(getApplicationInfo().dataDir + "/databases");
						if (databaseDir.exists() && databaseDir.isDirectory()) {
							File[] files = databaseDir.listFiles();
							for (File item : files) {
								item.delete();
							}
						}
						// The cache directory is emptied the same way, one level deep.
						File cacheDir = getCacheDir();
						if (cacheDir.exists() && cacheDir.isDirectory()) {
							File[] files = cacheDir.listFiles();
							for (File item : files) {
								item.delete();
							}
						}
						//清除参数
						SharedPreferences sharedPrefrences =getSharedPreferences("config", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPrefrences.edit(); 
						editor.clear(); 
						editor.commit();
						Toast.makeText(PgSet.this,"重置完成！\n软件正在重新初始化！", Toast.LENGTH_LONG).show();
						// Leaves through onBackPressed so the caller receives result code 1.
						onBackPressed();
						
					} catch (Exception err1) {
						// Any exception stops the remaining steps, and files already deleted stay
						// deleted.
						Toast.makeText(PgSet.this,  "清除时出错！", Toast.LENGTH_LONG).show();
					}
				} 
				})  
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						//取消就什么也不做哦
					}
				})
				.show();
			}
		});
	}
	
	
	/**
	 * 切换程序主题
	 * @param iThemeId 要切换的主题id
	 */
	private void onTheme(int iThemeId) {
		// Stored statically because setTheme in onCreate reads it; the page then finishes and
		// relaunches itself so the whole layout is built again with the new theme.
		Helper.mThemeId = iThemeId;
		finish();
		startActivity(new Intent(this, getClass()));
	}
	
	@Override
	public void onBackPressed() {
		// Result code 1 with the launching intent tells the caller this page closed; the same code
		// is set by the back arrow and after a reset.
		Intent intent = getIntent();
		setResult(1, intent);
		finish();

		super.onBackPressed();
	}

}
