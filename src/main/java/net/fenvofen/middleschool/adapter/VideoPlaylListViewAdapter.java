/*
 * Lists videos related to the one playing, each row showing a small icon, title, play count and
 * like count, and marks one row as selected. Tapping a row broadcasts its position on an app
 * action instead of calling back directly, so whichever receiver handles that action decides what
 * to play. setSelectIndex only stores the index; the highlight moves on the next rebind.
 */
package net.fenvofen.middleschool.adapter;

import android.content.Context;
import android.content.Intent;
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
 * 同类视频播放列表的Adapter
 */
public class VideoPlaylListViewAdapter extends BaseAdapter{
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * -1 matches no position, so no row is selected until setSelectIndex is called.
     */
    private int selectIndex = -1;

    private ArrayList<BrotherVideoBean> mBrotherVideoBean;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * No placeholder images are set here; icons are cached in memory and on disk.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisc(true).build();

    public VideoPlaylListViewAdapter(Context context, ArrayList<BrotherVideoBean> beans) {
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.video_play_list_item, null);
            holder.mImage = (ImageView) convertView.findViewById(R.id.img_list_item);
            holder.mTitle = (TextView) convertView.findViewById(R.id.txt_list_item);
            holder.mPlayNum = (TextView) convertView.findViewById(R.id.txt_play_num);
            holder.mZanNum = (TextView) convertView.findViewById(R.id.txt_zan_num);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //设置播放数,点赞数
        holder.mPlayNum.setText("播放" + mBrotherVideoBean.get(position).getPlayNumber() + "次");
        holder.mZanNum.setText("赞" + mBrotherVideoBean.get(position).getFlowers() + "次");

        // Both branches are needed because a recycled row keeps the selected state of the position
        // it showed earlier.
        if (position == selectIndex) {
            convertView.setSelected(true);
        } else {
            convertView.setSelected(false);
        }
        // The listener captures this row's position and sends it as the "position" extra of a
        // net.fenvofen.middleschool.playlistposition broadcast.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //广播被点击的位置
                Intent intent = new Intent("net.fenvofen.middleschool.playlistposition");
                intent.putExtra("position", position);
                mContext.sendBroadcast(intent);
            }
        });
        if (position < mBrotherVideoBean.size()) {
            // Uses the small icon path, appended as the VideoIcon value of the download endpoint.
            imageLoader.displayImage("http://video.example/Support/Download.aspx?VideoIcon=" + mBrotherVideoBean.get(position).getIconPathSmall(),
                    holder.mImage, options);
            holder.mTitle.setText(mBrotherVideoBean.get(position).getTitle());
        }
        return convertView;
    }
    /**
     * 选中某个条目
     * @param index
     */
    public void setSelectIndex(int index) {
        // Does not call notifyDataSetChanged; the caller must refresh the list for the selection
        // to show.
        this.selectIndex = index;
    }

    private static class ViewHolder {
        private ImageView mImage;
        private TextView mTitle;
        private TextView mPlayNum;
        private TextView mZanNum;
    }
}
