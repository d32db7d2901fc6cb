/*
 * Fragment that lists finished video downloads and lets the user play or delete them. refresh
 * queries LitePal for DownloadItem rows with status 16 on a worker thread, and the handler swaps
 * the result into itemList, which the adapter was built on. In select mode a tap toggles the
 * item's choose flag and the fragment reports the count to the host. deleteSelected removes files
 * and rows on a worker; the handler then starts DownloadService and broadcasts the task ids, and a
 * completed download triggers another refresh.
 */
package net.fenvofen.middleschool.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.xckevin.download.DownloadObserver;
import com.xckevin.download.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fenvofen.middleschool.MyApplication;
import net.fenvofen.middleschool.R;
import net.fenvofen.middleschool.adapter.VideoLoadedAdapter;
import net.fenvofen.middleschool.bean.DownloadItem;
import net.fenvofen.middleschool.bean.VideoListInfo;
import net.fenvofen.middleschool.service.DownloadService;
import net.fenvofen.middleschool.video.VideoActivity;
import net.fenvofen.middleschool.video.VideoDownloadAty;

import org.litepal.crud.DataSupport;

public class VideoLoadedFragment extends Fragment implements AdapterView.OnItemClickListener,DownloadObserver{
	private View view;
	private ListView lv;
	/**
	 * Holds one entry per finished download that has a matching VideoListInfo row, so it can be
	 * shorter than itemList; onItemClick reads the tapped row from itemList.
	 */
	private ArrayList<VideoListInfo> mVideoListInfos = new ArrayList<VideoListInfo>();
	/**
	 * Set in onAttach. The cast there comes before the try block, so it throws ClassCastException
	 * if the host is not a VideoDownloadAty.
	 */
	private VideoDownloadAty activity;
	OnVideoSelectedListener mListener;
    private VideoLoadedAdapter adapter;
    private List<DownloadItem> itemList = new ArrayList<DownloadItem>();
    /**
     * True while the list is in multi-select mode, which changes how onItemClick treats a tap.
     */
    private boolean isSelect = false;

	public  interface OnVideoSelectedListener {  
        public void onVideoSelect(int number,boolean isAll);  
    }  

	/**
	 * Message 1 carries a reloaded list, 2 means nothing was chosen for deletion, and 4 carries
	 * the task ids of deleted downloads. All three run on the Looper thread that was current when
	 * the fragment was constructed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				List<DownloadItem> tmpList = (List<DownloadItem>) msg.obj;
				// itemList is the same list object the adapter holds, so it is cleared and
				// refilled in place rather than reassigned.
				itemList.clear(); //更新数据
				itemList.addAll(tmpList);
				
				if(adapter!=null)
				adapter.notifyDataSetChanged();
				// Every reload leaves select mode, including the reload that follows a delete.
				change2Normal();
			}else if(msg.what == 2){
				Toast.makeText(activity, "亲,请选择要删除的任务 ", Toast.LENGTH_SHORT).show();
			}else if(msg.what==4){
				
				// An entry may be null when a chosen item had no task id.
				final String[] taskIds = (String[]) msg.obj;

				Intent intent = new Intent(activity,DownloadService.class);
    			activity.startService(intent);
    			
    			// 等待服务启动后再通知删除任务
    			handler.postDelayed(new Runnable(){

    				public void run(){
    					Intent intent = new Intent("net.fenvofen.middleschool.video_download_delete");
    					intent.putExtra("taskids", taskIds);
    					activity.sendBroadcast(intent);
    				}
    				
    			}, 2000);
				
				
				
				// This runs at once, not after the delayed broadcast. The deleted rows are already
				// gone from the database, so the reload no longer lists them.
				refresh();
			}
		};
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.videoloaded_fragment, container, false);
		lv = (ListView) view.findViewById(R.id.lv_audioload_frag);
		lv.setOnItemClickListener(this);
		// Paired with unregisterDownloadObserver in onDestroy; until then, every task status
		// change reaches onDownloadTaskStatusChanged.
		MyApplication.downloadMan.registerDownloadObserver(this);

		adapter = new VideoLoadedAdapter(itemList, activity);
	    lv.setAdapter(adapter);
		
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		  super.onAttach(activity);  
		  this.activity = (VideoDownloadAty)activity;
		    try {  
		        mListener = (OnVideoSelectedListener) activity;  
		    } catch (ClassCastException e) {  
		        throw new ClassCastException(activity.toString() + "must implement OnVideoSelectedListener");  
		    }  
	}
	

	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// First load; the list stays empty until the handler receives message 1.
		refresh();

	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		if(isSelect){
            // The row's checkbox and the item's choose flag are flipped together so the view and
            // the data stay in step.
            CheckBox cb = (CheckBox) view.findViewById(R.id.videoLoaded_cb_select);
            boolean check = cb.isChecked();
            if(check){
            	cb.setChecked(false);
            	itemList.get(position).setChoose(false);
            }else{
            	cb.setChecked(true);
            	itemList.get(position).setChoose(true);
            }
            
            int count = 0;
            boolean isAll = false;
			for (int i = 0; i < itemList.size(); i++) {
				if(itemList.get(i).isChoose())count++;
			}
            // isAll is true only when every item is chosen: 3 of 3 gives true, while 2 of 3 gives
            // false.
            if(count==itemList.size())isAll=true;
            mListener.onVideoSelect(count,isAll);
            return; 
            
		}
		
		// Outside select mode, the tapped item opens in VideoActivity with its file name, local
		// path, video id and type 2.
		Intent intent = new Intent(activity, VideoActivity.class);
		intent.putExtra("filePath", itemList.get(position).getFilename());
		intent.putExtra("localfilePath", itemList.get(position).getSavedPath());
		intent.putExtra("videoId", itemList.get(position).getVideoID());
		intent.putExtra("type", 2);
		activity.startActivity(intent);
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		MyApplication.downloadMan.unregisterDownloadObserver(this);
	}
    
	public void refresh() {

		new Thread() {
			public void run() {
				reloadData();
			};
		}.start();

	}
    
	/**
	 * synchronized so overlapping refresh threads fill mVideoListInfos one at a time; itemList
	 * itself is touched only later, on the handler's thread.
	 */
	private synchronized void reloadData() {
		// 16：下载完成
		List<DownloadItem> tmpList = DataSupport.where("status=?", String.valueOf(16)).find(DownloadItem.class);
		
		if(mVideoListInfos.size()>0){
			mVideoListInfos.clear();
		}
			for (int j = 0; j < tmpList.size(); j++) {
				int videoId = tmpList.get(j).getVideoID();
				// Items with no matching VideoListInfo row are skipped here but still shown,
				// because message 1 carries the full tmpList.
				List<VideoListInfo> vliList = DataSupport.where("VideoID=?", String.valueOf(videoId)).find(VideoListInfo.class);
				if(vliList.size()>0){
				mVideoListInfos.add(vliList.get(0));
				}
			}
				Message msg = handler.obtainMessage(1, tmpList);  //更新界面
				handler.sendMessage(msg);
				
				Log.e("vloadedfragment","downloaded count:"+tmpList.size());
	}  
	
	
	//获取选择个数
	public int getSelected(){
		int count = 0;
		for (int i = 0; i < itemList.size(); i++) {
			if(itemList.get(i).isChoose())count++;
		}
		return count;
	}
	
	//删除选择 
	public void deleteSelected(){
		     
			// The worker reads a copy: a reload may refill itemList on the main thread meanwhile.
			final List<DownloadItem> items = new ArrayList<DownloadItem>(itemList);
			new Thread(){
					public void run(){
						 int count = 0;
			             List<String> taskIds = new ArrayList<String>();
			            for (int i = 0; i < items.size(); i++) {
							
			            	   if(items.get(i).isChoose()){
									count++;
									int id = items.get(i).getId();
									// Re-read from the database by id to get the stored saved
									// path.
									DownloadItem mDownloadItem = DataSupport.find(DownloadItem.class, id);

								    String savedpath = mDownloadItem.getSavedPath();
								    File f = new File(savedpath);
								    if(f.exists())
								    f.delete(); // delete file
							    	if(mDownloadItem.isSaved())
							    	mDownloadItem.delete();  //delete from db
								    
								    String taskid = items.get(i).getTaskId();
								    int videoId = items.get(i).getVideoID();
				                    
				                    ContentValues values = new ContentValues();
				                    values.put("downloadState", 0); //0:未开始，1：正在下载，4：暂停。16：完成，256：错误
				                    // Resets downloadState to 0 on every VideoListInfo row with
				                    // this VideoID.
				                    DataSupport.updateAll(VideoListInfo.class, values, "VideoID = ?", videoId+"");
								    taskIds.add(taskid);
								}
							}
			       		    if(count!=0){
			       		    // taskIds holds exactly count entries, so the array is filled index
			       		    // for index, and a null id leaves its slot null. For example, 2 chosen
			       		    // items give a 2-slot array.
			       		    String[] taskIdArray = new String[count];
			       		    for (int i = 0; i < taskIds.size(); i++) {
			       		    	if(taskIds.get(i)!=null)
			       		    	taskIdArray[i] = taskIds.get(i);
							}
			       		    Message msg = handler.obtainMessage(4, taskIdArray);  //更新界面
			    			handler.sendMessage(msg);	
			       		    }else{
			       		    	handler.sendEmptyMessage(2);
			       		    }
			        
					}
					
			}.start();
		
	}
	
	/*** 下载管理 选择调整 ***/
	public void change2Select(){
		// Select mode starts only when there is something to select; otherwise a toast asks the
		// user to download first.
		if(itemList.size()>0){
		  isSelect = true;
		  activity.delete();
		  adapter.change2Select();
		}else{
			if(activity!=null)
		    Toast.makeText(activity, "您还没有下载视频，赶快去下载吧 ", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void change2Normal(){
		if(adapter!=null){
		  isSelect = false;	
		  adapter.change2Normal();
		}
	}
	
	public int selectAll(){
		for (int i = 0; i < itemList.size(); i++) {
			itemList.get(i).setChoose(true);
		}
		if(adapter!=null)
		adapter.notifyDataSetChanged();
		return itemList.size();
	}
	
	public void deselectAll(){
		for (int i = 0; i < itemList.size(); i++) {
			itemList.get(i).setChoose(false);
		}
		if(adapter!=null)
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDownloadTaskStatusChanged(DownloadTask task) {

		// 16：下载完成
		if(task.getStatus()==16){
			refresh();
		}
	}
	

}
