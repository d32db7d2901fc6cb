/*
 * Feeds a fixed menu of ten entries to a list view, each row showing an entry name, its icon, an
 * arrow and a divider, using the same row layout as the exam subject list. Names and icons come
 * from two parallel arrays indexed by row position. The day or night background set is picked from
 * the mode passed to the constructor and stays fixed for the adapter's life.
 */
package net.fenvofen.middleschool.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fenvofen.middleschool.R;

/**
 * 功能列表对应的adapter
 */
public class FunctionSetAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mLayoutInflater;
	private int nightModel;
	/**
	 * Row labels; getCount takes its length, so every entry here needs an icon at the same index
	 * in functionsIcon.
	 */
	private String[] functions = new String[] { "设置", "帮助", "收藏", "音频资料", "经验分享", "填报志愿", "英语词典", "汉语字典", "汉语词典",
			"成语词典" };
	/**
	 * Drawable IDs matched to functions by position, e.g. position 2 pairs the third label with
	 * the collect icon.
	 */
	private int[] functionsIcon = new int[] { R.drawable.set_up, R.drawable.help, R.drawable.collect,
			R.drawable.audio_data, R.drawable.share_experience, R.drawable.gk_decision, R.drawable.english_chinese_dictionary,
			R.drawable.chinese_zi_dictionary, R.drawable.chinese_ci_dictionary, R.drawable.idioms_dictionary };

	public FunctionSetAdapter(Context context, int nightModel) {
		super();
		this.context = context;
		this.mLayoutInflater = LayoutInflater.from(context);
		this.nightModel = nightModel;
	}

	@Override
	public int getCount() {
		return functions.length;
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the label string at that position, while getItemId returns the position itself.
		return functions[arg0];
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder mViewHolder;
		// Child views are looked up only when a row is first inflated; recycled rows retrieve them
		// from the tag set below.
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.pg_main_2_item, null);
			mViewHolder.reCilcle = (RelativeLayout) convertView.findViewById(R.id.re_circle);
			mViewHolder.imgSubject = (ImageView) convertView.findViewById(R.id.img_subject);
			mViewHolder.imgNext = (ImageView) convertView.findViewById(R.id.img_next);
			mViewHolder.tvSubject = (TextView) convertView.findViewById(R.id.tv_test_subject);
			mViewHolder.divider = convertView.findViewById(R.id.divider);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		// Zero means day drawables; any other value gives the night set, applied to the arrow,
		// divider, icon circle and row background.
		if (nightModel == 0) {
			mViewHolder.imgNext.setBackgroundResource(R.drawable.next_page_nor);
			mViewHolder.divider.setBackgroundResource(R.color.bg_divider);
			mViewHolder.reCilcle.setBackgroundResource(R.drawable.img_exam_pager_bg_day);
			convertView.setBackgroundResource(R.drawable.item_color_day);
		} else {
			mViewHolder.imgNext.setBackgroundResource(R.drawable.next_page_nor_night);
			mViewHolder.divider.setBackgroundResource(R.color.bg_divider_night);
			mViewHolder.reCilcle.setBackgroundResource(R.drawable.img_exam_pager_bg_night);
			convertView.setBackgroundResource(R.drawable.item_color_night);
		}
		mViewHolder.tvSubject.setText(functions[position]);
		mViewHolder.imgSubject.setBackgroundResource(functionsIcon[position]);
		return convertView;
	}

	public class ViewHolder {
		private RelativeLayout reCilcle;
		private ImageView imgSubject;
		private ImageView imgNext;
		private View divider;
		private TextView tvSubject;
	}
}
