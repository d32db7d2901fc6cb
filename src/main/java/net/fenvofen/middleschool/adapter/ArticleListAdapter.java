/*
 * Supplies a list view with one row per string in the array given at construction, each row
 * showing that string as its title beside an arrow icon and a divider. Day or night drawables are
 * chosen from the mode value passed to the constructor, and no method changes it, so switching the
 * theme means building a new adapter.
 */
package net.fenvofen.middleschool.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenvofen.middleschool.R;

/**
 * 文章列表页面Adapter
 */
public class ArticleListAdapter extends BaseAdapter {
	/**
	 * Titles in display order; getCount, getItem and getView all index this array directly, so it
	 * must be set before the list asks for rows.
	 */
	String[] artileList;
	Context context;
	LayoutInflater mLayoutInflater;
	/**
	 * Zero selects the day drawables in getView; any other value selects the night ones.
	 */
	private int nightModel;

	public ArticleListAdapter(Context context, int model, String[] list) {
		super();
		this.context = context;
		this.nightModel = model;
		this.mLayoutInflater = LayoutInflater.from(context);
		this.artileList = list;
	}

	@Override
	public int getCount() {
		return artileList.length;
	}

	@Override
	public Object getItem(int arg0) {
		return artileList[arg0];
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		ViewHolder mViewHolder;
		// A row is inflated and its child views looked up only once; recycled rows get the holder
		// back from the view tag and skip the lookups.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.article_item, null);
			mViewHolder = new ViewHolder();
			mViewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			mViewHolder.imgEnter = (ImageView) convertView.findViewById(R.id.img_enter);
			mViewHolder.divider = convertView.findViewById(R.id.divider);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		mViewHolder.tvTitle.setText(artileList[position]);
		if (nightModel == 0) {
			mViewHolder.imgEnter.setBackgroundResource(R.drawable.next_page_nor);
			mViewHolder.divider.setBackgroundResource(R.color.bg_divider);
			convertView.setBackgroundResource(R.drawable.item_color_day);
		} else {
			mViewHolder.imgEnter.setBackgroundResource(R.drawable.next_page_nor_night);
			mViewHolder.divider.setBackgroundResource(R.color.bg_divider_night);
			convertView.setBackgroundResource(R.drawable.item_color_night);
		}
		return convertView;
	}

	public class ViewHolder {
		TextView tvTitle;
		ImageView imgEnter;
		View divider;
	}

}
