/*
 * Binds a list of downloads in progress to rows with a progress bar, a percent label, a pause or
 * resume button and a delete label. getView computes the percentage from each DownloadItem's
 * finished and total counts and picks the button icon from its status. Each click goes to an
 * ItemContentClick bound to that row's item: delete is passed to the hosting context through
 * OnTaskDeleteListener, while start, pause and resume are sent as a DownloadService start and app
 * broadcasts, and the last command is stored in shared preferences under one key. The adapter only
 * reads status; it changes when the download side updates the items and the list is refreshed.
 */
package net.fenvofen.middleschool.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.xckevin.download.DownloadTask;

import java.util.ArrayList;
import java.util.List;

import net.fenvofen.middleschool.Helper;
import net.fenvofen.middleschool.PgBaseActivity;
import net.fenvofen.middleschool.R;
import net.fenvofen.middleschool.bean.DownloadItem;
import net.fenvofen.middleschool.fragment.VideoLoadingFragment;
import net.fenvofen.middleschool.service.DownloadService;
import net.fenvofen.middleschool.utils.SPBehavHelper;
import net.fenvofen.middleschool.utils.UniversalImageLoaderUtil;
import net.fenvofen.middleschool.utils.XyHelper;
import net.fenvofen.middleschool.view.HorizontalProgressBar;

public class VideoLoadingAdapter extends BaseAdapter {
    private Context context;
    /**
     * The empty list made here is replaced by the constructor argument, which is kept by
     * reference.
     */
    private List<DownloadItem> list = new ArrayList<DownloadItem>();
    private LayoutInflater inflater;
    private DisplayImageOptions options;
    private int nightMode;

    VideoLoadingFragment.OnTaskDeleteListener mListener;
    /**
     * The context must implement VideoLoadingFragment.OnTaskDeleteListener and be a
     * PgBaseActivity; if either cast fails, the constructor ends with ClassCastException.
     */
    public VideoLoadingAdapter(List<DownloadItem> list, Context context) {
        this.list = list;
        this.context = context;
        try {
            mListener = (VideoLoadingFragment.OnTaskDeleteListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement OnTaskDeleteListener");
        }
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.audio)
                .showImageForEmptyUri(R.drawable.audio)
                .showImageOnFail(R.drawable.audio).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(true).build();
        // Read once, so rows keep the theme that was in force when the adapter was built.
        nightMode = Helper.getNightMode((PgBaseActivity)context);
    }

    @Override
    public int getCount() {
        return (list.size() > 0) ? list.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return (list.size() > 0) ? list.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return (list.size() <= 0) ? 0 : i;
    }

    public void removeItem(DownloadTask item) {
        try {
            list.remove(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        DownloadItem task = list.get(i);
        // Child views are looked up only for a fresh row; a recycled row gets its holder back from
        // the view tag.
        if (view == null) {
            view = inflater.inflate(R.layout.video_loading_listitem, null);
            holder = new ViewHolder();

            holder.hpbProgress = (HorizontalProgressBar) view
                    .findViewById(R.id.videoLoading_hpb_progress);
            holder.ivPauseGoon = (ImageView) view
                    .findViewById(R.id.videoLoading_iv_pausegoon);
            holder.ivVideo = (ImageView) view
                    .findViewById(R.id.videoLoading_iv_video);
            holder.tvDelete = (TextView) view
                    .findViewById(R.id.videoLoading_tv_delete);
            holder.tvProgress = (TextView) view
                    .findViewById(R.id.videoLoading_tv_progress);
            holder.tvTitle = (TextView) view
                    .findViewById(R.id.videoLoading_tv_subject);
            holder.vDivider = view.findViewById(R.id.videoLoading_v_divider);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        //根据模式设置背景色，0为日间模式
        if(this.nightMode== 0){
            view.setBackgroundResource(R.drawable.item_color_day);
            holder.vDivider.setBackgroundResource(R.color.bg_divider);
        }else{
            view.setBackgroundResource(R.drawable.item_color_night);
            holder.vDivider.setBackgroundResource(R.color.bg_divider_night);
        }


        // 根据任务状态设置暂停/继续图标
        switch (task.getStatus()) {
            // 下载中
            case 2:
                // 设置为暂停
                holder.ivPauseGoon.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.video_pause3));
                break;
            // 暂停状态
            case 4:
                // 设置为继续
                holder.ivPauseGoon.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.video_play3));
                break;
            // 这两种状态不改变图标
            case 8:
            // Statuses 8 and 16 leave whatever icon the row already has, which on a recycled row
            // may be the icon set for another item.
            case 16:
                break;
            // Any other status, including 0 and 32 that the click handler treats as startable,
            // shows the resume icon.
            default:
                holder.ivPauseGoon.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.video_play3));
                break;
        }
        // Percent is finished times 100 divided by total, truncated; for 30 of 120 this gives 3000
        // / 120 = 25, shown as "25%". A zero total yields 0 instead of dividing by zero.
        int progress = (task.getTotal() == 0) ? 0 : (int) (task.getFinished()
                * 100 / task.getTotal());
        // The delete label is made INVISIBLE rather than GONE, so it keeps its space in the row
        // layout either way.
        if (task.isDeleteHide()) {
            holder.tvDelete.setVisibility(View.VISIBLE);
        } else {
            holder.tvDelete.setVisibility(View.INVISIBLE);
        }

        holder.hpbProgress.setProgress(progress);
        holder.tvTitle.setText(task.getTitle());
        holder.tvProgress.setText(progress + "%");
        // New listeners are set on every bind so a recycled row acts on the item it now shows, not
        // the one it showed before.
        holder.tvDelete.setOnClickListener(new ItemContentClick(i, task,
                holder.ivPauseGoon));
        holder.ivPauseGoon.setOnClickListener(new ItemContentClick(i, task,
                holder.ivPauseGoon));

        /* 设置图标 */
        String iconPath = task.getIconPath();
        String iconUrl = "http://video.example/Support/Download.aspx?VideoIcon=" + iconPath;

        // The icon goes through UniversalImageLoaderUtil with the same placeholder and caching
        // options built in the constructor.
        UniversalImageLoaderUtil.displayImage(iconUrl, holder.ivVideo, options);
        return view;
    }

    /**
     * One listener class serves both the delete label and the pause/resume icon, telling them
     * apart by view type in onClick.
     */
    class ItemContentClick implements View.OnClickListener {
        DownloadItem task;
        int position;

        public ItemContentClick(int position, DownloadItem task,
                                ImageView imageView) {
            this.task = task;
            this.position = position;
        }

        @Override
        public void onClick(View view) {

            // The delete label is the only TextView given this listener and the pause/resume
            // control the only ImageView, so the instanceof checks select the action.
            if (view instanceof TextView) {
                if (mListener != null) {
                	// A running download (status 2) cannot be deleted; the user only sees a toast
                	// and nothing is passed on.
                	if(task.getStatus() == 2){
                		Toast.makeText(context, "亲，先暂停此任务才能删除哦！", Toast.LENGTH_SHORT).show();
                	}else {
                        String taskid = task.getTaskId();
                        String videoIdString = String.valueOf(task.getVideoID());
                        System.out.println("getview:"+videoIdString);
                        if(taskid==null) {
                            System.out.println("taskId==null");
                        }else {
                            System.out.println("taskId not null"+taskid);
                        }
                        // The item is not removed here; the listener gets the task id, which may
                        // be null, and the video id as a string.
                        mListener.onTaskDelete(taskid, videoIdString);
					}
                }
            } else if (view instanceof ImageView) {
                Log.d("GKBBvingadapter", "status:" + task.getStatus());
                switch (task.getStatus()) {
                    // For statuses 0 and 32 the click starts DownloadService with the video id,
                    // file name and type "video", broadcasts the same three extras on the
                    // user-select-download action, and stores DOWNLOAD_COMMAND_START as the last
                    // command.
                    case 0:
                    case 32:
                        //点击的时候，启动下载服务
                        Intent intent = new Intent(context, DownloadService.class);
                        int vid = task.getVideoID();
                        String fpath = task.getFilename();
                        intent.putExtra("id",	vid);
                        intent.putExtra("name",	fpath);
                        intent.putExtra("type",	"video");
                        context.startService(intent);
                        Intent intent4 = new Intent(
                                "net.fenvofen.middleschool.video_download_user_select_download");
                        intent4.putExtra("id", task.getVideoID());
                        intent4.putExtra("name", task.getFilename());
                        intent4.putExtra("type", "video");
                        context.sendBroadcast(intent4);
                        // 记录现在允许自动下载
                        SPBehavHelper.setInt(context,
                                "net.fenvofen.middleschool.video_download_command",
                                XyHelper.DOWNLOAD_COMMAND_START);
                        break;
                    // 下载中，点击暂停
                    case 2:
                        // The list is redrawn before the pause broadcast is sent, so the icon
                        // shown comes from the item's status at this moment.
                        notifyDataSetChanged();
                        Intent intent2 = new Intent(
                                "net.fenvofen.middleschool.video_download_pause");
                        // Pause and resume address the task by task id rather than by video id.
                        intent2.putExtra("taskid", task.getTaskId());
                        context.sendBroadcast(intent2);
                        // 记录下载命令状态
                        SPBehavHelper
                                .setInt(context,
                                        "net.fenvofen.middleschool.video_download_command",
                                        XyHelper.DOWNLOAD_COMMAND_PAUSE);
                        break;
                    // 已暂停，点击继续
                    case 4:
                        // Same order as for pause: redraw, broadcast resume by task id, then store
                        // DOWNLOAD_COMMAND_START as the last command.
                        notifyDataSetChanged();
                        Intent intent3 = new Intent(
                                "net.fenvofen.middleschool.video_download_resume");
                        intent3.putExtra("taskid", task.getTaskId());
                        context.sendBroadcast(intent3);
                        // 记录现在允许自动下载
                        SPBehavHelper.setInt(context,
                                "net.fenvofen.middleschool.video_download_command",
                                XyHelper.DOWNLOAD_COMMAND_START);
                        break;
                    // Any other status, such as 8 or 16, ignores clicks on the icon.
                    default:
                        break;
                }
            }
        }
    }

    private class ViewHolder {
        ImageView ivVideo; // 视频图标
        TextView tvTitle; // 视频名称tv
        TextView tvDelete; // 删除
        HorizontalProgressBar hpbProgress; // 进度条
        TextView tvProgress; // 进度提示
        ImageView ivPauseGoon; // 暂停播放controller
        View vDivider;
    }
}
