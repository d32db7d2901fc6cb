/*
 * Shows the video downloads whose stored status is not 16 and keeps that list in step with the
 * download manager. onStart registers the fragment as a download observer, starts DownloadService
 * and reads the stored DownloadItem rows on a worker thread, passing them to the handler as
 * message 1. Status callbacks then update or remove entries in itemList, the list given to the
 * adapter, and each change ends with notifyDataSetChanged. notifyDel removes one download's file,
 * broadcasts the deletion, and drops its database rows and list entry.
 */
package net.fenvofen.middleschool.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xckevin.download.DownloadObserver;
import com.xckevin.download.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fenvofen.middleschool.MyApplication;
import net.fenvofen.middleschool.R;
import net.fenvofen.middleschool.adapter.VideoLoadingAdapter;
import net.fenvofen.middleschool.bean.DownloadItem;
import net.fenvofen.middleschool.bean.VideoListInfo;
import net.fenvofen.middleschool.service.DownloadService;

import org.litepal.crud.DataSupport;

public class VideoLoadingFragment extends Fragment implements
        DownloadObserver {
    private Activity activity;
    private View view;
    private ListView lv;
    private ImageView ivStartAll;
    private TextView tvStartAll;
    private ImageView ivOneKeyClear;
    private LinearLayout llStartStopAll;
    private LinearLayout llOnekeyClear;
    private List<DownloadItem> itemList = new ArrayList<>();
    private VideoLoadingAdapter adapter;
    /**
     * Created without a Looper, so it runs on the thread that builds the fragment. Message 1
     * replaces the whole list, 2 binds a task to an item by video id, and 3 only redraws.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The list is cleared before addAll so that each onStart reload replaces entries
                // instead of duplicating them.
                if (itemList != null && itemList.size() > 0) {
                    itemList.clear();
                }
                // msg.obj must be a List<DownloadItem>; the cast is unchecked.
                List<DownloadItem> tmpList = (List<DownloadItem>) msg.obj;
                itemList.addAll(tmpList);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (msg.what == 2) {
                List<DownloadItem> tmpList = (List<DownloadItem>) msg.obj;
                // Only the first element is read: if it has video id 7, the first item with video
                // id 7 gets that task id and total and status 2.
                if (tmpList.size() > 0) {
                    int videoId = tmpList.get(0).getVideoID();
                    String taskId= tmpList.get(0).getTaskId();
                    long total=tmpList.get(0).getTotal();
                    for (int l = 0; l < itemList.size(); l++) {
                        int oVideoId = itemList.get(l).getVideoID();
                        if (videoId == oVideoId) {
                            itemList.get(l).setTaskId(taskId);
                            itemList.get(l).setTotal(total);
                            itemList.get(l).setStatus(2);
                            // Stops at the first match, so one item is updated at most.
                            break;
                        }
                    }
                    if(adapter!=null){
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (msg.what == 3) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    public interface OnTaskDeleteListener {
        void onTaskDelete(String taskId,String videoId);
    }

    OnTaskDeleteListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.videoloading_fragment, container, false);
        lv = (ListView) view.findViewById(R.id.lv_audioloading);

        ivStartAll = (ImageView) view.findViewById(R.id.audiodown_downloading_iv_startstopall);
        // The start/stop icon is hidden and the label is fixed, so this bar only shows a title;
        // the clear button is hidden too.
        ivStartAll.setVisibility(View.INVISIBLE);
        tvStartAll = (TextView) view.findViewById(R.id.audiodown_downloading_tv_startstopall);
        tvStartAll.setText("全部任务");
        ivOneKeyClear = (ImageView) view.findViewById(R.id.audiodown_downloading_iv_onekeyclear);
        llStartStopAll = (LinearLayout) view.findViewById(R.id.audiodown_downloading_startstopall);
        llOnekeyClear = (LinearLayout) view.findViewById(R.id.audiodown_downloading_onekeyclear);
        llOnekeyClear.setVisibility(View.INVISIBLE);

        // The adapter is built from itemList, and later in-place edits to that list are followed
        // by notifyDataSetChanged.
        adapter = new VideoLoadingAdapter(itemList, activity);
        lv.setAdapter(adapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration comes before the rows load, so early callbacks can meet an empty list and
        // change nothing.
        MyApplication.downloadMan.registerDownloadObserver(this);
        Intent intent = new Intent(activity, DownloadService.class);
        activity.startService(intent);
        new Thread() {
            @Override
            public void run() {
                List<DownloadItem> tmpList = new ArrayList<>();
                // Rows with status 16 are left out, matching the callback that removes items whose
                // task reports status 16.
                tmpList = DataSupport.where("status!=?", String.valueOf(16)).find(DownloadItem.class);
                // Sending the result through the handler keeps the list change on the handler's
                // thread rather than the worker.
                Message msg = handler.obtainMessage(1, tmpList);
                handler.sendMessage(msg);
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.downloadMan.unregisterDownloadObserver(this);
    }

    /**
     * Sets the deleteHide flag on every item and redraws; an empty list only triggers a refresh.
     */
    public void remindDelete(boolean del) {
        for (int i = 0; i < itemList.size(); i++) {
            itemList.get(i).setDeleteHide(del);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    public void notifyDel(String taskId,String videoId) {
        // A null taskId skips the file deletion and the task broadcast, leaving only the video id
        // steps.
        if(taskId!=null){
            // Only the first row with this task id is used; its saved file is deleted if it
            // exists.
            List<DownloadItem> mDownloadItems=DataSupport.where("taskid=?",taskId).find(DownloadItem.class);
            if(mDownloadItems!=null&&mDownloadItems.size()>0){
                DownloadItem mDownloadItem=mDownloadItems.get(0);
                String savedpath=mDownloadItem.getSavedPath();
                File f=new File(savedpath);
                if(f.exists()){
                    f.delete();
                }
            }
            Intent intent = new Intent("net.fenvofen.middleschool.video_download_delete");
            // The receiver gets the id wrapped in a one-element array under "taskids".
            String[] taskids = new String[]{taskId};
            intent.putExtra("taskids", taskids);
            activity.sendBroadcast(intent);
        }
        if(videoId!=null){
            int vid=-1;
            try{
                // A videoId that is not a number throws here, so the stack trace is printed and
                // the not-started broadcast is skipped.
                vid=Integer.valueOf(videoId);
                Intent intent = new Intent("net.fenvofen.middleschool.video_download_delete_notstart");
                intent.putExtra("videoId", vid);
                activity.sendBroadcast(intent);
            }catch(Exception e){
                e.printStackTrace();
            }

        }
        DataSupport.deleteAll(DownloadItem.class, "VideoID=?", videoId);
        // videoId is parsed again on each pass; for "12", the first item with VideoID 12 has its
        // VideoListInfo rows reset to downloadState 0 and is removed.
        for (int i = 0; i < itemList.size(); i++) {
            int vid=-1;
            try{
                vid=Integer.valueOf(videoId);
                if (itemList.get(i).getVideoID() == vid) {
                    ContentValues values=new ContentValues();
                    values.put("downloadState",0);
                    DataSupport.updateAll(VideoListInfo.class,values,"VideoID = ?",videoId);
                    itemList.remove(i);
                    // Breaking right after remove(i) keeps the loop from skipping the element
                    // shifted into index i.
                    break;
                }
            }catch(Exception e){
                e.printStackTrace();
            }

        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onDownloadTaskStatusChanged(DownloadTask task) {
        if (task.getStatus() == 16) {
            String id = task.getId();
            // The first item with a matching task id is removed and the loop ends, so one entry
            // goes per callback.
            for (int i = 0; i < itemList.size(); i++) {
                String tid = itemList.get(i).getTaskId();
                if (tid != null && tid.equals(id)) {
                    itemList.remove(i);
                    break;
                }
            }
           if(adapter!=null){
               adapter.notifyDataSetChanged();
           }
        } else if (task.getStatus() == 2) {
            String id=task.getId();
            String name=task.getName();
            long finish=task.getDownloadFinishedSize();
           // Whichever item matches first, by file name or by task id, is updated, and the loop
           // stops there.
           for(int i=0;i<itemList.size();i++){
               String tid=itemList.get(i).getTaskId();
               String tname=itemList.get(i).getFilename();
               if(tid==null){
                   // Item not yet bound to a task: match it by file name
                   if(tname.equals(name)){
                       itemList.get(i).setStatus(2);
                       itemList.get(i).setFinished(finish);
                       itemList.get(i).setTaskId(task.getId());
                       itemList.get(i).setTotal(task.getDownloadTotalSize());
                       break;
                   }
               }else{
                   // An already bound item only gets status 2 and its finished size; its total is
                   // kept from when it was bound.
                   if(tid.equals(id)){
                       itemList.get(i).setStatus(2);
                       itemList.get(i).setFinished(finish);
                       break;
                   }
               }
           }
            if(adapter!=null){
                adapter.notifyDataSetChanged();
            }
        } else if (task.getStatus() == 4) {
            String id=task.getId();
            // Status 4 only changes the item's status field; finished and total sizes stay as they
            // were.
            for(int i=0;i<itemList.size();i++){
                String tid=itemList.get(i).getTaskId();
                if(tid!=null&&tid.equals(id)){
                   itemList.get(i).setStatus(4);
                    break;
                }
            }
            if(adapter!=null){
                adapter.notifyDataSetChanged();
            }
        }
    }

}
