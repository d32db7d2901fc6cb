/*
 * Shows video categories as rows with an icon and a name inside a round background, and opens
 * VideoListAty for a category when its background is tapped. getView reuses row views through a
 * tag holder, then builds the background for the current theme: setDayModle or setNightModle
 * creates two oval drawables and addStateDrawable combines them into a StateListDrawable. The
 * theme is read once in the constructor, and changeData swaps in a new category list and refreshes
 * the rows.
 */
package net.fenvofen.middleschool.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.fenvofen.middleschool.Helper;
import net.fenvofen.middleschool.PgBaseActivity;
import net.fenvofen.middleschool.R;
import net.fenvofen.middleschool.bean.VideoSortInfo;
import net.fenvofen.middleschool.utils.DisplayUtil;
import net.fenvofen.middleschool.utils.UniversalImageLoaderUtil;
import net.fenvofen.middleschool.video.VideoListAty;

/**
 * 视频分类适配类
 */
public class VideoMainAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<VideoSortInfo> videoSortInfos;
	private LayoutInflater mLayoutInflater;
    private int nightMode;

	/**
	 * The context must be a PgBaseActivity, since the night mode is read through that cast; it is
	 * also used to start the category screen.
	 */
	public VideoMainAdapter(Context context, ArrayList<VideoSortInfo> videoSortInfos) {
		this.context = context;
		this.videoSortInfos = videoSortInfos;
		mLayoutInflater = LayoutInflater.from(context);
        nightMode = Helper.getNightMode((PgBaseActivity)context);

	}

	@Override
	public int getCount() {
		// getCount, getItem and getItemId map straight onto the list, so item ids are plain list
		// indices.
		return videoSortInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return videoSortInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder = null;
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.videomain_item, null);
			mViewHolder.img = (ImageView) convertView
					.findViewById(R.id.img_videomain_item);
			mViewHolder.tv = (TextView) convertView
					.findViewById(R.id.tv_videomain_item);
			mViewHolder.reBag = (RelativeLayout) convertView
					.findViewById(R.id.re_videomain_item_bag);
			convertView.setTag(mViewHolder);

		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

        //根据夜间模式设置背景色，0为日间模式
        if(nightMode == 0){
            // New drawables are created on every bind rather than shared, so each row gets its own
            // background instance.
            setDayModle(mViewHolder, position);
        }else{
            setNightModle(mViewHolder, position);
        }

		// The listener captures this row's position and, when tapped, passes that category's Name,
		// VideoSortID and ParentID as extras to VideoListAty.
		mViewHolder.reBag.setOnClickListener(new View.OnClickListener(){


			@Override
			public void onClick(View v) {

				Intent i = new Intent(context,VideoListAty.class);
				i.putExtra("Name",videoSortInfos.get(position).getName());
				i.putExtra("VideoSortID",videoSortInfos.get(position).getVideoSortID());
				i.putExtra("ParentID",videoSortInfos.get(position).getParentID());
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		String iconPath = videoSortInfos.get(position).getIconPath();
		// Category icons use the same download endpoint as video icons but with the VideoSortIcon
		// query key.
		String iconUrl = "http://video.example/Support/Download.aspx?VideoSortIcon=" + iconPath;
		UniversalImageLoaderUtil.displayImage(iconUrl, mViewHolder.img);
		mViewHolder.tv.setText(videoSortInfos.get(position).getName());
		return convertView;
	}

	private void setNightModle(ViewHolder mViewHolder,int position){
        // Normal state: an oval filled with the night content color and a 1 dp stroke in the night
        // title-bar color, converted to pixels by DisplayUtil.dip2px.
        GradientDrawable gd = new GradientDrawable();// 创建drawable
        gd.setShape(GradientDrawable.OVAL);
        gd.setStroke(DisplayUtil.dip2px(context, 1), context
                .getResources().getColor(R.color.bg_titlebar_night)/*
                                                                             * 边框颜色
                                                                             */);
        gd.setColor(context.getResources().getColor(R.color.bg_content_night));

        // 按压圆形背景
        GradientDrawable gd2 = new GradientDrawable();// 创建drawable
        gd2.setShape(GradientDrawable.OVAL);
        gd2.setColor(context.getResources().getColor(R.color.bg_titlebar_night));

        mViewHolder.tv.setTextColor(context.getResources().getColor(R.color.text_content_night));
        mViewHolder.reBag.setBackgroundDrawable(addStateDrawable(context,gd, gd2, gd2));

    }

    private void setDayModle(ViewHolder mViewHolder,int position){
        // Same shapes as setNightModle, with the day colors.
        GradientDrawable gd = new GradientDrawable();// 创建drawable
        gd.setShape(GradientDrawable.OVAL);
        gd.setStroke(DisplayUtil.dip2px(context, 1), context
                .getResources().getColor(R.color.bg_titlebar)/*
                                                                             * 边框颜色
                                                                             */);
        gd.setColor(context.getResources().getColor(R.color.bg_content));

        // 按压圆形背景
        GradientDrawable gd2 = new GradientDrawable();// 创建drawable
        gd2.setShape(GradientDrawable.OVAL);
        gd2.setColor(context.getResources().getColor(R.color.bg_titlebar));

        mViewHolder.tv.setTextColor(context.getResources().getColor(R.color.text_content));
        mViewHolder.reBag.setBackgroundDrawable(addStateDrawable(context,gd, gd2, gd2));

    }

    /**
     * StateListDrawable uses the first state set that matches, in the order added, so the focused
     * combination comes before the pressed one and wins when both hold; the empty set added last
     * matches any state and gives the normal drawable.
     */
    public static StateListDrawable addStateDrawable(Context context,
                                                     Drawable normal, Drawable pressed, Drawable focus) {
        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[]{android.R.attr.state_enabled,
                        android.R.attr.state_focused}, focus);
        sd.addState(new int[]{android.R.attr.state_pressed,
                android.R.attr.state_enabled}, pressed);
        sd.addState(new int[]{android.R.attr.state_focused}, focus);
        sd.addState(new int[]{android.R.attr.state_pressed}, pressed);
        sd.addState(new int[]{android.R.attr.state_enabled}, normal);
        sd.addState(new int[]{}, normal);
        return sd;
    }

	/**
	 * Replaces the held reference, not a copy, and redraws the rows from the new list.
	 */
	public void changeData(ArrayList<VideoSortInfo> videoSortInfos){
		this.videoSortInfos = videoSortInfos;
		notifyDataSetChanged();
	}
	public class ViewHolder {
		private ImageView img;
		private TextView tv;
		private RelativeLayout reBag;
	}
}
