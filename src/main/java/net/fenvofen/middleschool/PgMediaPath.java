/*
 * Lets the user browse folders from the external storage root and pick, or create, an empty folder
 * to become the app's media cache folder. The field path holds the folder on show. list_init
 * rebuilds the list from it, and taps on folder rows or on the new-folder button change path and
 * call list_init again. Choosing a folder moves the entries of the current cache folder into it by
 * renaming, saves the new path through Helper, then finishes with result code 2.
 */
package net.fenvofen.middleschool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 缓存设置
@SuppressLint("DefaultLocale") public class PgMediaPath extends PgBaseActivity {
	private ImageView imgBack;
	private int nightMode;
	private RelativeLayout reTitleBar;
	private TextView tvTitle;
	/**
	 * Folder on show, kept without a trailing slash: opening a folder appends "/" plus its name,
	 * and going up cuts at the last "/".
	 */
	private String path = "/" + Environment.getExternalStorageDirectory(); // 存储卡
	TextView lblCachePath = null;
	private ListView mainListView = null;
	/**
	 * Rows of the list, each a map with keys "cbo" (a drawable id that also marks the row kind),
	 * "title" and "say". The click listener reads rows by position, so this must stay the list the
	 * adapter holds.
	 */
	private List<Map<String, Object>> list = null;
	public SimpleAdapter adapter = null;
	
	AlertDialog ad = null;

	// 文件夹用途提示
	String[][] folderRemark = {
		{"sdcard", "存储卡"},
		{".fenvofen", "本软件配置，勿动"},
		{"dcim", "手机相册"},
		{"download", "网络下载"},
		{"music", "音乐"},
		{"picture", "图片"},
		{"movie", "电影"},
		{"extsd", "扩展存储卡"},
		{"external_sd", "扩展存储卡"},
		{"sdcard-ext", "扩展存储卡"},
		{"storage", "所有存储卡"},
		{"sdcard0", "存储卡"},
		{"sdcard1", "扩展存储卡"},
		{"sys", "系统文件夹"},
		{"system", "系统文件夹"},
		{"data", "系统文件夹"},
		{"dbdata", "系统文件夹"},
		{"cache", "系统文件夹"},
		{"res", "系统文件夹"},
		{"tmp", "系统文件夹"},
		{"d", "系统文件夹"},
		{"acct", "系统文件夹"},
		{"config", "系统文件夹"},
		{"dev", "系统文件夹"},
		{"etc", "系统文件夹"},
		{"databk", "系统文件夹"},
		{"android", "系统文件夹"},
		{"lib", "系统文件夹"},
		{"efs", "系统文件夹"},
		{"sbin", "系统文件夹"},
		{"proc", "系统文件夹"},
		{"asec", "系统文件夹"},
		{"obb", "系统文件夹"},
		{"secure", "系统文件夹"},
		{"bluetooth", "蓝牙"},
		{"my documents", "我的文档"},
		{"wallpaper", "墙纸"},
		{"screencapture", "截屏"},
		{".qq", "QQ资料夹"},
		{"360download", "360下载资料"},
		{"baidumap", "百度地图资料"},
		{"ucdownloads", "UC下载资料"},
		{"kugou", "酷狗资料"},
		{"tencent", "腾讯软件资料"},
		{"kuwomusic", "酷我资料"},
	};
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the layout is inflated with
		// it.
		setTheme(Helper.mThemeId);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pg_media_path);
		if (Helper.showStateBar == 0) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		lblCachePath = (TextView)this.findViewById(R.id.lblCachePath);
		mainListView = (ListView)this.findViewById(R.id.lvList);
		
		reTitleBar = (RelativeLayout) findViewById(R.id.re_titlebar);
		imgBack = (ImageView) findViewById(R.id.img_back);
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});
		tvTitle = (TextView) findViewById(R.id.lblTitle);
		
		nightMode = Helper.getNightMode(this);
		// The title bar, back button and title colours are switched here, so the views must be
		// found first.
		if (nightMode == 0) setDayModle(); else setNightModle();
		
		// Needs lblCachePath and mainListView already found above.
		list_init();
		
		findViewById(R.id.btnSelect).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				File file = new File(path);
				File[] fi = file.listFiles();
				// Only an empty folder can become the cache folder, so the entries moved in below
				// cannot clash with existing names. A folder that cannot be listed is refused.
				if (fi == null) {
					Toast.makeText(PgMediaPath.this, "错误：无法访问此文件夹！", Toast.LENGTH_SHORT).show();
				} else if (fi.length > 0) {
					Toast.makeText(PgMediaPath.this, "错误：只能选择没有任何内容的文件夹做为缓存文件夹！", Toast.LENGTH_SHORT).show();
				} else {
					try {
						File fileOld = new File(Helper.getMediaPath(PgMediaPath.this));
				        File[] fis = fileOld.listFiles();
				        // If the current cache folder cannot be listed, fis is null and the
				        // exception is caught below. The new path is then saved without moving
				        // anything.
				        for (int i = 0; i < fis.length; i ++) {
				    		// Each entry of the current cache folder is moved into the chosen
				    		// folder by renaming it, keeping its name. Where renaming fails (as on
				    		// another storage volume, from the first entry on), the cache folder stays;
				    		// an entry that holds the chosen folder cannot move into it and stays put.
				    		File fiNew = new File(path + "/" + fis[i].getName());
				    		// Both sides end in "/" so that "/a/bc" does not count as inside
				    		// "/a/b". Example: with entry "/x/cache" and chosen folder
				    		// "/x/cache/new", "/x/cache/new/" starts with "/x/cache/", so that
				    		// failed rename is ignored.
				    		if (!fis[i].renameTo(fiNew) && !(new File(path).getPath() + "/").startsWith(fis[i].getPath() + "/")) {
				    			Toast.makeText(PgMediaPath.this, "错误：无法把缓存文件移到此文件夹，请更换一个位置！", Toast.LENGTH_SHORT).show();
				    			return;
				    		}
				    	}
					} catch (Exception e) { }
					// Saved with a trailing slash, unlike path.
					Helper.setMediaPath(path + "/", PgMediaPath.this);
				    Toast.makeText(PgMediaPath.this, "已成功更改缓存文件夹！", Toast.LENGTH_LONG).show();
				    Intent intent = getIntent();
				    setResult(2, intent);
				    finish();
				}
			}
		});
		
		findViewById(R.id.btnNew).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The folder is made inside the one on show. Once it exists, a second press in the
				// same place is refused.
				String path2 = path + "/中考必备音频资料";
				File file = new File(path2);
				
				if (file.exists()) {
					Toast.makeText(PgMediaPath.this, "错误：无法在此文件夹下新建，请更换一个位置！", Toast.LENGTH_SHORT).show();
				} else {
					try {
						boolean b = file.mkdirs();
						if (!b) {
							Toast.makeText(PgMediaPath.this, "错误：无法在此文件夹下新建，请更换一个位置！", Toast.LENGTH_SHORT).show();
							return;
						}
					} catch (Exception e) { Toast.makeText(PgMediaPath.this, "错误：无法在此文件夹下新建，请更换一个位置！", Toast.LENGTH_SHORT).show(); return; }
				    Toast.makeText(PgMediaPath.this, "已新建文件夹：“中考必备音频资料”！", Toast.LENGTH_LONG).show();
			    	// Moving into the new, empty folder lets it be chosen with the select button
			    	// right away.
			    	path = path2;
					list_init();
				}
			}
		});
	}
	
	/**
	 * Rebuilds the rows, adapter and click listener on every call. A go-up row comes first unless
	 * path is "/". Only directories whose names do not start with "." are listed, and plain files
	 * are skipped. If the folder cannot be listed, fileList is null and the exception is caught,
	 * so the user still gets the go-up row to back out.
	 */
	void list_init() {
		lblCachePath.setText(path);
		list = new ArrayList<Map<String, Object>>();
		try {
			if (!path.equals("/")) {
				{
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("cbo", R.drawable.goup);
					item.put("title", "返回上级目录");
					item.put("say", "");
					
					list.add(item);
				}
			}
			
			File file = new File(path);  
			
			File[] fileList = file.listFiles();
			
		    SortFiles(fileList);
			
			for (int i = 0; i < fileList.length; i ++) {
				String fileName = fileList[i].getName();
				if (fileList[i].isDirectory()) {
					if (!fileName.startsWith(".")) {
						String remark = getFolderRemark(fileName);
						// getFolderRemark returns "" for unknown names, so brackets are added only
						// when there is a remark.
						if (remark.length() > 0) remark = "(" + remark + ")";
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("cbo", R.drawable.folder);
						item.put("title", fileName);
						item.put("say", remark);
						
						list.add(item);
					}
				}
			}
		} catch (Exception e) { Toast.makeText(this, "错误：无法访问此文件夹！", Toast.LENGTH_SHORT).show(); }
		
		adapter = new SimpleAdapter(this, 
    		list, 
    		R.layout.listview_item2, 
    		new String[]{"title", "cbo", "say"}, 
    		new int[]{R.id.title, R.id.cbo, R.id.say});
        
        // Only Bitmap values are drawn here. The "cbo" values are Integer drawable ids, so this
        // returns false and SimpleAdapter binds them in its own way.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
        	@Override public boolean setViewValue(View view, Object data, String textRepresentation) {
				if((view instanceof ImageView) && (data instanceof Bitmap)) {
					ImageView iv = (ImageView) view;
					iv.setImageBitmap((Bitmap) data);
					return true;
				} else {
					return false;
				}
			}
        });
        
		mainListView.setAdapter(adapter);
        
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
				// The row kind is read from its drawable id. Example: at "/a/b", tapping folder
				// "c" gives "/a/b/c", and the go-up row gives "/a".
				if ((Integer)list.get(position).get("cbo") == R.drawable.folder) {
					path += "/" + list.get(position).get("title");
					list_init();
				} else if ((Integer)list.get(position).get("cbo") == R.drawable.goup) {
					path = path.substring(0, path.lastIndexOf("/"));
					list_init();
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	// 多关键字排序：文件夹在前，同类按名称
	void SortFiles(File[] files) {
    	// Arrays.sort orders the files by File.compareTo, which compares path names. The bubble
    	// pass then swaps only where a directory follows a file, so the name order holds within
    	// each group. Example: [a.txt, b, c] with b and c folders becomes [b, c, a.txt].
    	Arrays.sort(files);
    	for (int i = 0; i < files.length; i ++)
			for (int j = 0; j < files.length - i - 1; j ++)
			{
				boolean b1 = files[j].isDirectory();
				boolean b2 = files[j + 1].isDirectory();
				if (b2 && !b1)
				{
					File temp = files[j];
					files[j] = files[j + 1];
					files[j + 1] = temp;
				}
			}
	}
	
	/**
	 * Matches the whole name, lower-cased, against the first column of folderRemark. Example:
	 * "DCIM" becomes "dcim" and returns that row's remark. An unmatched name gives "".
	 */
	public String getFolderRemark(String name) {
		String s;
		
		s = name.toLowerCase();
		
		for (int i = 0; i < folderRemark.length; i ++) {
			if (s.equals(folderRemark[i][0])) {
				return folderRemark[i][1];
			}
		}
		
		return "";
	}
	
	/**
	 * The day and night variants set the same three views and differ only in the resources they
	 * use.
	 */
	private void setDayModle() {
		reTitleBar.setBackgroundResource(R.color.bg_titlebar);
		imgBack.setBackgroundResource(R.drawable.btn_base_top_back);
		tvTitle.setTextColor(getResources().getColor(R.color.text_title));
	}

	private void setNightModle() {
		reTitleBar.setBackgroundResource(R.color.bg_titlebar_night);
		imgBack.setBackgroundResource(R.drawable.btn_base_top_back_night);
		tvTitle.setTextColor(getResources().getColor(R.color.text_title_night));
	}
}
