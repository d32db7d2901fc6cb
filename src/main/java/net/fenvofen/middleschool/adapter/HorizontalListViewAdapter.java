/*
 * Feeds a horizontal list of related videos: each row shows a title and an icon that Universal
 * Image Loader loads from an address built from the item's small icon path. Views are recycled
 * through a ViewHolder kept in the row's tag.
 */
package net.fenvofen.middleschool.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.fenvofen.middleschool.R;
import net.fenvofen.middleschool.bean.BrotherVideoBean;

/**
 * 播放页下方横向同类视频列表的Adapter
 */
public class HorizontalListViewAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<BrotherVideoBean> mBrotherVideoBean;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * The audio drawable shows while loading, for an empty address and on failure; images are
     * cached in memory and on disk, so scrolling back does not fetch them again.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.audio)
            .showImageForEmptyUri(R.drawable.audio)
            .showImageOnFail(R.drawable.audio)
            .cacheInMemory(true).cacheOnDisc(true).build();

    /**
     * The given list is kept as is, so positions index the same list that VideoActivity fills.
     */
    public HorizontalListViewAdapter(Context context, ArrayList<BrotherVideoBean> beans) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mBrotherVideoBean = beans;
    }

    @Override
    public int getCount() {
        return mBrotherVideoBean.size();
    }

    @Override
    public Object getItem(int position) {
        return mBrotherVideoBean.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids are not stable across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflating with the parent and false takes layout params from the parent without adding
        // the view, which the list does itself; recycled rows skip inflation and the findViewById
        // lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.video_horizontal_list_item, parent, false);
            holder.mImage = (ImageView) convertView.findViewById(R.id.img_video);
            holder.mTitle = (TextView) convertView.findViewById(R.id.tv_video);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //设置视频图标和名称
        imageLoader.displayImage("http://video.example/Support/Download.aspx?VideoIcon=" + mBrotherVideoBean.get(position).getIconPathSmall(),
                holder.mImage, options);
        // Icon and title are set on every bind, recycled rows included, so a reused row never
        // keeps the previous item's text.
        holder.mTitle.setText(mBrotherVideoBean.get(position).getTitle());
        return convertView;
    }

    private static class ViewHolder {
        private ImageView mImage;
        private TextView mTitle;
    }
}
