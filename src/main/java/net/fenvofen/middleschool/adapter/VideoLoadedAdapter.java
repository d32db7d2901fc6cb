/*
 * Binds a list of finished downloads to rows that show an icon, a title and a fixed "downloaded"
 * label, with a checkbox for selecting several rows at once. The constructor fixes the caller's
 * list, the context, the image options and the day or night theme, so a later theme change only
 * shows in a new adapter. change2Select and change2Normal flip one flag and call
 * notifyDataSetChanged, which makes getView rebind every visible row and swap the status label for
 * the checkbox or back. Each item's chosen state lives in the DownloadItem itself, so checkbox
 * states survive scrolling and view reuse.
 */
package net.fenvofen.middleschool.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xckevin.download.DownloadTask;

import java.util.List;

import net.fenvofen.middleschool.Helper;
import net.fenvofen.middleschool.PgBaseActivity;
import net.fenvofen.middleschool.R;
import net.fenvofen.middleschool.bean.DownloadItem;
import net.fenvofen.middleschool.fragment.VideoLoadedFragment;

public class VideoLoadedAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, not copied, so changes the caller makes to this list show after the next
     * notifyDataSetChanged.
     */
    private List<DownloadItem> list;
    private LayoutInflater inflater;
    private DisplayImageOptions options;

    //默认是非选择模式
    private boolean isSelect = false;
    private int nightMode;

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    VideoLoadedFragment.OnVideoSelectedListener mListener;
    /**
     * The context must both implement VideoLoadedFragment.OnVideoSelectedListener and be a
     * PgBaseActivity; if either cast fails, construction ends with ClassCastException.
     */
    public VideoLoadedAdapter(List<DownloadItem> list, Context context) {
        this.list = list;
        this.context = context;
        try {
            mListener = (VideoLoadedFragment.OnVideoSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "must implement OnVideoSelectedListener");
        }
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Shows the audio drawable while loading, when the icon path gives an empty URI and when
        // loading fails, and caches each icon in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.audio)
                .showImageForEmptyUri(R.drawable.audio)
                .showImageOnFail(R.drawable.audio).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(true).build();
        nightMode = Helper.getNightMode((PgBaseActivity)context);
    }

    //切换到选择模式并刷新item界面
    public void change2Select() {
        isSelect = true;
        this.notifyDataSetChanged();
    }

    //切换到正常模式并刷新item界面
    public void change2Normal() {
        isSelect = false;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (list.size() > 0) ? list.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns null only for an empty list; with items present, an index outside the list
        // throws from List.get.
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
        // Inflate and look up child views only for a fresh row; a recycled row gets its holder
        // back from the view tag, which saves the findViewById calls.
        if (view == null) {
            view = inflater.inflate(R.layout.video_loaded_listitem, null);
            holder = new ViewHolder();

            holder.ivVideo = (ImageView) view
                    .findViewById(R.id.videoLoaded_iv_video);
            holder.tvCount = (TextView) view
                    .findViewById(R.id.videoLoaded_tv_playcount);
            holder.tvStatus = (TextView) view
                    .findViewById(R.id.videoLoaded_tv_downloaded);
            holder.tvTitle = (TextView) view
                    .findViewById(R.id.videoLoaded_tv_subject);
            holder.cbChoose = (CheckBox) view
                    .findViewById(R.id.videoLoaded_cb_select);
            holder.vDivider = view.findViewById(R.id.videoLoaded_v_divider);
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


        // 设置CheckBox的选中状态
        if (task.isChoose()) {
            holder.cbChoose.setChecked(true);
        } else {
            holder.cbChoose.setChecked(false);
        }

        if (isSelect) {
            // 选择模式，隐藏状态文字，显示checkbox
            holder.tvStatus.setVisibility(View.GONE);
            holder.cbChoose.setVisibility(View.VISIBLE);
        } else {
            // 正常模式，显示状态文字，隐藏checkbox
            holder.tvStatus.setVisibility(View.VISIBLE);
            holder.cbChoose.setVisibility(View.GONE);
        }

        holder.tvTitle.setText(task.getTitle());
        // Cleared on every bind so no text is left over from a reused row.
        holder.tvCount.setText("");
        holder.tvStatus.setText("已下载");
        /* 设置图标 */
        String iconPath = task.getIconPath();
        // The icon URL is the fixed download endpoint with the item's icon path appended as the
        // VideoIcon query value.
        String iconUrl = "http://video.example/Support/Download.aspx?VideoIcon=" + iconPath;
        imageLoader.displayImage(iconUrl, holder.ivVideo, options);
        return view;
    }

    private class ViewHolder {
        ImageView ivVideo; // 视频图标
        TextView tvTitle; // 视频名称tv
        TextView tvCount;
        TextView tvStatus; // 已下载
        CheckBox cbChoose; // 是否选择
        View vDivider;
    }
}
