/*
 * Manages an offline word dictionary on one screen. It shows whether the database file exists,
 * downloads a zip from the media server on one background thread and unpacks it on a second, and
 * lets the user delete the file. DownLoadThread reports integer percents to downloadHandler, which
 * starts InstallThread on reaching 100. InstallThread then reports a result code to
 * installHandler, which closes the dialog and refreshes the buttons. Both handlers run on the UI
 * thread, so only they touch views, while isDown and downThread are the shared state through which
 * a cancel reaches the copy loop.
 */
package net.fenvofen.middleschool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint( { "ShowToast", "SdCardPath", "HandlerLeak"  } )
public class PgDictionaryDown extends BasicActivity
{
	//交互单元
	TextView lblState = null;  //软件显示状态
	// btn1 downloads and btn2 deletes; the code keeps exactly one of them enabled, according to
	// whether the database file exists.
	Button btn1 = null; 
	Button btn2 = null;
	
	private RelativeLayout include_subject_second_level;
	private LinearLayout pg_dictionay_down_layout;
    private TextView tv_content;
	
	// Created anew for each download and null until the first one, which onBackPressed checks.
	AlertDialog apkBuilder;  //下载构建器
	//本界面用来进行下载的控件，下面进行初始化，再由对话框初始化
	SeekBar sbApkDown; 
	// These dialog views are rebound from a freshly inflated layout every time ShowApkDownload
	// runs, so the handlers write to the latest dialog.
	TextView lblApkDown;   //显示是否下载正常
	Button btnApkInstall;
	Button btnApkCancel;
	// The last night-mode setting applied; onResume compares it with the stored setting and
	// repaints only when it changed.
	private   int modeIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		//判断白天夜晚
		if (Helper.mThemeId == -1) 
		{
			// A theme id of -1 means none has been chosen yet; the choice is then kept in Helper
			// for later screens.
			if (Helper.getNightMode(PgDictionaryDown.this) == 0) 
			{
				Helper.screenNight = -1;
				Helper.mThemeId = R.style.SunTheme;
			} else {
				Helper.screenNight = Helper.getScreenLight(PgDictionaryDown.this);
				Helper.mThemeId = R.style.NightTheme;
			}
		}
		// Must come before super.onCreate and setContentView so the inflated views use the chosen
		// theme.
		setTheme(Helper.mThemeId);
		//////////////////////////////////////////////////////////////////////////
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pg_dictionay_down);
		// A stored value of 0 hides the status bar.
		Helper.showStateBar = Helper.getStateBar(PgDictionaryDown.this);
		if (Helper.showStateBar == 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
				
		//设置系统属性,一直处于前台状态
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//初始化系统通用参数
		this.initBasicViewByID();
		
		this.setBasicCenterText("字词库管理");
		this.setLeftBackClick();
		
		lblState = (TextView) findViewById(R.id.lblState);
		btn1 = (Button) findViewById(R.id.btn1);
		btn2 = (Button) findViewById(R.id.btn2);
		
		//日夜间模式
		pg_dictionay_down_layout = (LinearLayout)findViewById(R.id.pg_dictionay_down_layout);
		include_subject_second_level = (RelativeLayout)findViewById(R.id.include_subject_second_level);
		tv_content = (TextView)findViewById(R.id.tv_content);
		//////////////////////////////////////////////////////
		//进行状态判断	
		File file = new File(DictionaryDBHelper.DATABASE_NAME);
		// Only the existence of the database file decides the initial state; its contents are not
		// checked.
		if (!file.exists()) //没有下载
		{
			lblState.setText("字词库：未下载");
			btn1.setEnabled(true);
			btn2.setEnabled(false);
		} 
		else 
		{
			lblState.setText("字词库：已下载");
			btn1.setEnabled(false);
			btn2.setEnabled(true);
		}
		
		//下载按钮关联
		btn1.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{  
				ShowApkDownload();
			}   
		 });
		
		//删除按钮关联
		btn2.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{  
				// Checks the file again at click time; if it is already gone, the code skips to
				// resetting the buttons below.
				File file = new File(DictionaryDBHelper.DATABASE_NAME);
		     	if ( file.exists() )  //如果存在文件
		     	{
		     		boolean b  = false;
		     		// A delete that throws is treated the same as one that returns false.
		     		try { b = file.delete();
		     		} catch (Exception e) { }
		     		if ( b ) //删除成功
		     		{
		     			Button btn = (Button)v;
		     			btn.setEnabled( false );   
		     			Toast.makeText(PgDictionaryDown.this, "已删除字词库！", Toast.LENGTH_LONG).show();
		     			lblState.setText("字词库：未下载");
		        	}
		     		else //删除失败
		     		{
		     			Toast.makeText(PgDictionaryDown.this, "删除失败！", Toast.LENGTH_LONG).show();				
		     			// Returning here leaves btn2 enabled so the user can try again.
		     			return;  //仍是已下载，可再删除
		     		}
		     	}	
		     	 btn1.setEnabled(true);
		    	 btn2.setEnabled(false);
			}   
		 });	
		//判断日夜间模式
		modeIndex = Helper.getNightMode(PgDictionaryDown.this);
		if (modeIndex == 0) {
			setDayModle();
		} else {
			setNightModle();
		}
		
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////
	//Activiy组合////////////////////////////////////////////////////////////////////
	public void onResume()
	{
		super.onResume();		
        //判断日夜间模式是否改变
		if (modeIndex != Helper.getNightMode(PgDictionaryDown.this)) {
			modeIndex = Helper.getNightMode(PgDictionaryDown.this);
			if (modeIndex == 0) {
				setDayModle();
			} else {
				setNightModle();
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	//显示下载对话框并开始下载
	private void ShowApkDownload()
	{
		//AlertDialog
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a new layout and builds a new dialog rather than reusing the previous
		// one.
		View layout = inflater.inflate(R.layout.dialog_update, null);
		
		sbApkDown = (SeekBar)layout.findViewById(R.id.sbApkDown);
		lblApkDown = (TextView)layout.findViewById(R.id.lblApkDown);
		btnApkInstall = (Button)layout.findViewById(R.id.btnApkInstall);
		btnApkCancel  = (Button)layout.findViewById(R.id.btnApkCancel);
		// The seek bar only shows progress; disabling it keeps the user from dragging it.
		sbApkDown.setEnabled( false );
		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		builder2.setView(layout);
		builder2.setTitle("下载字词库");
		
		apkBuilder = builder2.create();
		apkBuilder.show();
		apkBuilder.setCanceledOnTouchOutside(false); //点击对话框外部不取消
		apkBuilder.setOnKeyListener( new  DialogInterface.OnKeyListener() 
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
	 		  	   // Only the first back press cancels. The listener returns false so the dialog's
	 		  	   // own key handling still runs.
	 		  	   if (keyCode==KeyEvent.KEYCODE_BACK&& event.getRepeatCount()==0 )
	 		  	   {
	 		  		   apkBuilder.cancel();
	 		  		   // Clearing isDown makes the copy loop in DownLoadThread stop before writing
	 		  		   // its next 512-byte chunk.
	 		  		   isDown=false;
	 		  	   }
	 		  	   return false;
			}  
		});		
	
		btnApkCancel.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				apkBuilder.cancel();
				isDown=false;
			}});
		
		btnApkInstall.setOnClickListener( new View.OnClickListener() 
		{
				public void onClick(View v) 
				{
					// This button only closes the dialog; isDown stays set, so a running download
					// carries on.
					apkBuilder.cancel();
				}});		
		
		//启动下载线程
		DownLoadThread thrd = new DownLoadThread();
		// Set before start so the new thread's loop sees itself as current, while any older thread
		// fails its downThread == this check and stops writing.
		downThread = thrd;
		thrd.start();
	}

		
	
		
	// Volatile so that writes made on the UI thread are seen by the download loop without locking.
	volatile boolean isDown = false;  //由终止线程的公有数据来表示是否要下载
	volatile DownLoadThread downThread = null;  //当前的下载线程，取消后再下载时旧线程不再写入
	// Created on the UI thread without a Looper argument, so messages from DownLoadThread are
	// handled there. The "percent" value is -1 for a network error, -2 for a storage error, 0 to
	// 99 for progress and 100 on completion.
	private Handler downloadHandler = new Handler()
	{
	public void handleMessage(Message msg) 
	{
		int percent = msg.getData().getInt("percent"); 
		if ( percent == -1 ) //网络故障
		{
		     Toast.makeText(PgDictionaryDown.this, "网络故障！\n请检查手机是否联网！", Toast.LENGTH_SHORT).show();
       	 	lblApkDown.setText("网络故障！");				
		}
		 else if ( percent == -2 ) //存储卡故障
		{
		     Toast.makeText(PgDictionaryDown.this, "存储卡故障或空间不足！", Toast.LENGTH_SHORT).show();
      	 	lblApkDown.setText("存储卡空间不足！");				
		}
		else if ( percent < 100)
		{
			lblApkDown.setText( "正在下载： "  + percent + "%..."  );
			sbApkDown.setProgress(percent);	
		}
		else
		{
			// Reached only with 100, which the copy loop sends only once every byte of the
			// announced length has arrived, so a cancelled or short download never starts
			// unpacking.
			lblApkDown.setText("正在安装，约需10秒..." );			
			//启动安装线程，在后台解压
			InstallThread thrd = new InstallThread();
			thrd.start();
		}
		
	   }
	};	
    
	
	//下载线程
	@SuppressLint("SdCardPath")
	class DownLoadThread extends Thread
	{
		public void run()
		{
			// The zip is always staged at this fixed path, replacing any earlier one. If the
			// folder does not exist, createNewFile throws, and that is reported as a storage
			// error.
			String fileName = Environment.getExternalStorageDirectory()+"/.fenvofen/recite/temp.zip";
		  	File file = new File(fileName);
		  	    if(file.exists())
		  	         file.delete();  //删除原文件	       
		  	    try
		  	    {
		  	         file.createNewFile();
		  	    }
		  	    catch(Exception ex)
		  	    {
		  	    	//存储卡空间不足
		  	    	 Message msg = new Message();
		  	         Bundle b = new Bundle();			  	
		  	         b.putInt("percent", -2);  //存储卡故障
		  	         isDown = false;
		  	         msg.setData(b);
		  	         downloadHandler.sendMessage(msg);  //发送给 downloadHandler
		  	         return;			
		  	    }
		  	    
	    		   // The server address is looked up only when it is null or shorter than ten
	    		   // characters, and the result is stored in Helper for later calls.
	    		   if (  Helper.MediaServer == null || Helper.MediaServer.length()<10 )  //网络地址
		    	   {
		    		   Helper.MediaServer = Helper.getNetString(Helper.MediaServerIP);
		    	   }

		  	 String updateUrl = Helper.MediaServer+"/SoftSource/Download.aspx?filename=FindCharacter.zip";	
		  	         
			 //获取网络
			 isDown = true;  //准备更新
		     HttpGet httpRequest = new HttpGet(updateUrl);
		     HttpClient httpclient = new DefaultHttpClient();	
		     try
		     {
		     HttpResponse httpResponse = httpclient.execute(httpRequest); 
		     if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
		     {
		                HttpEntity httpEntity = httpResponse.getEntity();
		                InputStream is = httpEntity.getContent();
		                FileOutputStream FOS = new FileOutputStream(file);
		 		        long length = httpEntity.getContentLength();  //文件长度，未知时为-1
		 		        // Progress cannot be computed without a length, so an unknown length is
		 		        // turned into an IOException and reported as a network error.
		 		        if(length != -1)  //长度未知时不下载
		 		        {
				 		long destPos = 0;
				 		byte tmp[] = new byte[512];
				 		int num=0; 
				 		int percent=0;
				 		// The loop ends at end of stream, on cancel, or when a newer download
				 		// thread has taken over. In the last two cases no final message is sent
				 		// and the partial zip stays on disk.
				 		while(  ( (num=is.read(tmp)) > 0 ) && isDown==true && downThread==this )
				 		{
				 			FOS.write( tmp , 0 , num ); //写入数据
				 			destPos += num;
				 			// The product is computed as a long, so large files do not overflow.
				 			// For example, a 2048-byte file read in 512-byte chunks yields
				 			// messages 25, 50, 75 and 100.
				 			percent= (int) ( 100 * destPos / length);
				 	  		Message msg = new Message();
				 	  		Bundle b = new Bundle();
				 	  		b.putInt("percent", percent);
				 	        msg.setData(b);
				 	        downloadHandler.sendMessage(msg);  //发送给 downloadHandler
				 		}
				 		FOS.flush();
				 	    FOS.close();
			 	        is.close();
		 		        }
		 		        else throw new IOException("长度未知"); //转为网络故障
		      }
		      else throw new IOException("HTTP " + httpResponse.getStatusLine().getStatusCode()); //转为网络故障
		    }
		    catch ( Exception ex )
		    {
		  		// Any failure in the request or the copy, including a non-200 status, ends here as
		  		// percent -1.
		  		Message msg = new Message();
		  		Bundle b = new Bundle();
		        b.putInt("percent", -1);  //网络故障
		  	    isDown = false;
	  	        msg.setData(b);
		  	    downloadHandler.sendMessage( msg );  //发送给 downloadHandler
		  	    return;
		    }		
		}
	};	
	
	//异步方式更新
	@SuppressLint("SdCardPath")
	class InstallThread extends Thread
	{
		public void run()
		{
			String fileName = Environment.getExternalStorageDirectory()+"/.fenvofen/recite/temp.zip";
		  	File file = new File(fileName);
			  	        
			 int result = 0;
		  	 try
		  	 {
		  	    // Unpacks next to the zip. The return value is ignored, and only the kind of
		  	    // exception decides the result code.
		  	    upZipFile( file , Environment.getExternalStorageDirectory()+"/.fenvofen/recite/");
		  	    result = 0;	  //成功返回
		     }	
		  	catch ( ZipException ex )
		  	{
		  		// ZipException, which also covers entries rejected by resolveEntryFile, maps to 1;
		  		// it must be caught before IOException, its superclass.
		  		result=1;  //失败
		  	}
		  	catch ( IOException ex )
		  	{
		  		// Any other I/O failure, such as a missing parent folder for an entry, maps to 2.
		  		result=2;  //剩余空间不足 
		  	}        
		    Message msg = new Message();
  	        Bundle b = new Bundle();
  	        b.putInt("result", result);
  	        msg.setData(b);
  	        installHandler.sendMessage( msg );  //发送给 installHandler
  	        return;		
		}
	};	
	
	private Handler installHandler = new Handler(){          
	public void handleMessage(Message msg) {   
	   // The dialog is closed whatever the result code.
	   apkBuilder.cancel();
	   int result = msg.getData().getInt("result");
		
	   if ( result == 0 )
		{
		   Toast.makeText(PgDictionaryDown.this, "下载并安装成功！", Toast.LENGTH_LONG).show();
		   lblState.setText("字词库：已下载");
		   btn1.setEnabled( false );
		   btn2.setEnabled( true );
		   // A new helper is created so the freshly unpacked dictionary is opened in place of any
		   // earlier instance.
		   DictionaryDBHelper.helper=new DictionaryDBHelper( PgDictionaryDown.this );
		}
		else if ( result == 1 )
		{
			Toast.makeText( PgDictionaryDown.this,  "安装时出错，请重新下载！", Toast.LENGTH_LONG).show();
	        //删除已下载文件
	        File file = new File(DictionaryDBHelper.DATABASE_NAME);
	        // On failure the database file is removed, so the next start of this screen shows the
	        // dictionary as not downloaded.
	        if(file.exists())file.delete();			
		}
		else 
		{
			Toast.makeText(PgDictionaryDown.this,"存储空间不足，请重试！", Toast.LENGTH_LONG).show();
	        //删除已下载文件
	        File file = new File(DictionaryDBHelper.DATABASE_NAME);
	        if(file.exists())file.delete();			 
		}
	  }
	};	
	 

	@Override
    public void onBackPressed()
    {	
		super.onBackPressed();
		// If a download dialog is showing, back cancels it and stops the copy loop through isDown.
		if ( apkBuilder == null ) //第一次如果apkBuilder为空，直接关闭
		{
			finish();  //返回父窗口
		}
		else if ( apkBuilder.isShowing() )
        {
    	    apkBuilder.cancel();
    	    isDown=false;
        }
		else 
		{
			finish();  //返回父窗口
		}
    }
	
	//解压到指定目录，需要WRITE_EXTERNAL_STORAGE权限
	public int upZipFile(File zipFile,String folderPath)throws ZipException,IOException 
	{
		// Entries are processed in archive order. A file entry's parent folder must already exist,
		// or FileOutputStream throws and the install reports result 2.
		ZipFile zfile=new ZipFile(zipFile);
		Enumeration zList=zfile.entries();
		ZipEntry ze=null;
		byte[] buf=new byte[1024];
		while(zList.hasMoreElements())
		{
			ze=(ZipEntry)zList.nextElement();       
			if(ze.isDirectory())
	        { 
	           Log.d("upZipFile","ze.getName() = "+ze.getName());
	           String dirstr = folderPath + ze.getName(); 
	           // Directory names are re-decoded by taking their ISO-8859-1 bytes and reading them
	           // as GB2312; file entry names are used as given.
	           dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
	           Log.d("upZipFile","str = "+dirstr);
	           // The folder prefix is cut off again, so only the re-decoded entry part is checked
	           // against the target folder.
	           File f=resolveEntryFile(folderPath, dirstr.substring(folderPath.length()));
	           f.mkdir();
	           continue;
	        }
	        Log.d("upZipFile","ze.getName() = "+ze.getName());
	        OutputStream os=new BufferedOutputStream(new FileOutputStream(resolveEntryFile(folderPath, ze.getName())));
	        InputStream is=new BufferedInputStream(zfile.getInputStream(ze));
	        int readLen=0;
	        while ((readLen=is.read(buf, 0, 1024))!=-1)
	        {
	           os.write(buf, 0, readLen); 
	        }
	        is.close(); 
	        os.close(); 
		}
		zfile.close();
		Log.d("upZipFile","finish");
		// The zip is deleted only after every entry has been written; if an exception occurs, it
		// stays in place.
		zipFile.delete(); //删除此文件
		return 0;
	}
	
	//解压条目必须位于目标目录之内
	private static File resolveEntryFile(String folderPath, String entryName) throws IOException
	{
		// Both paths are made canonical so that ".." segments and symbolic links are resolved
		// before comparing. With folder /a/recite/ and entry ../x, the target resolves to /a/x,
		// which lacks the /a/recite/ prefix and raises a ZipException.
		String basePath = new File(folderPath).getCanonicalPath();
		File target = new File(folderPath + entryName);
		String targetPath = target.getCanonicalPath();
		// Appending the separator keeps a sibling such as /a/recite2 from passing as a child of
		// /a/recite.
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator))
		{
			throw new ZipException("Entry is outside of the target folder: " + entryName);
		}
		return target;
	}
	
	//初始化/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void setDayModle(){
		// The day and night methods restyle the same set of views and must be kept in step when
		// views are added.
		tv_content.setTextColor(getResources().getColor(R.color.shallow_black));
		lblState.setTextColor(getResources().getColor(R.color.shallow_black));
		pg_dictionay_down_layout.setBackgroundColor(getResources().getColor(R.color.bg_gray_white));
		btn1.setBackgroundResource(R.drawable.button_buy_bg_selector);
		btn1.setTextColor(getResources().getColor(R.color.shallow_black));
		btn2.setBackgroundResource(R.drawable.button_buy_bg_selector);
		btn2.setTextColor(getResources().getColor(R.color.shallow_black));
		setBasicDayMode();
		include_subject_second_level.setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
	}
	public void setNightModle(){
		tv_content.setTextColor(getResources().getColor(R.color.text_color_nor_night));
		lblState.setTextColor(getResources().getColor(R.color.text_color_nor_night));
		pg_dictionay_down_layout.setBackgroundColor(getResources().getColor(R.color.bg_gray_white_night));
		btn1.setBackgroundResource(R.drawable.button_buy_bg_selector_night);
		btn1.setTextColor(getResources().getColor(R.color.text_color_nor_night));
		
		btn2.setBackgroundResource(R.drawable.button_buy_bg_selector_night);
		btn2.setTextColor(getResources().getColor(R.color.text_color_nor_night));
		
		setBasicNightMode();
		include_subject_second_level.setBackgroundColor(getResources().getColor(R.color.bg_titlebar_night));
	}
	
	
	
	
}
