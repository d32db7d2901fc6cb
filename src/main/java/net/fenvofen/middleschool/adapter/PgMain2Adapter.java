/*
 * Feeds the nine exam subjects to a list view, each row showing a subject name with its icon, an
 * arrow and a divider. Names, icons and numeric IDs sit in three parallel arrays indexed by
 * position. getView draws the name and icon, while getItem hands back the ID. The day or night
 * drawables are fixed by the mode given to the constructor.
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
 * 试卷科目列表对应的adapter
 */
public class PgMain2Adapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mLayoutInflater;
	private int nightModel;
	/**
	 * Display names; their count drives getCount, so subjectIcon and subjectID must hold an entry
	 * at every index used here.
	 */
	private String[] subjects = new String[] { "语文试卷", "英语试卷", "数学试卷", "政治试卷", "地理试卷", "历史试卷", "物理试卷", "化学试卷", "生物试卷" };
	private int[] subjectIcon = new int[] { R.drawable.test_yw, R.drawable.test_yy, R.drawable.test_sx, R.drawable.test_zz,
			R.drawable.test_dl, R.drawable.test_ls, R.drawable.test_wl, R.drawable.test_hx, R.drawable.test_sw };
	/**
	 * Per-subject IDs in the same order as subjects; reordering one array without the others pairs
	 * rows with the wrong ID.
	 */
	private int[] subjectID = new int[] { 21, 23, 22, 27, 28, 29, 24, 26, 25 };

	public PgMain2Adapter(Context context, int nightModel) {
		super();
		this.context = context;
		this.mLayoutInflater = LayoutInflater.from(context);
		this.nightModel = nightModel;
	}

	@Override
	public int getCount() {
		return subjects.length;
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the boxed ID rather than the name, e.g. position 1 yields 23 while the row shows
		// the second name.
		return subjectID[arg0];
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder mViewHolder;
		// Child views are looked up only on first inflation; recycled rows get their holder back
		// from the view tag.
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

		// Zero selects the day drawables; any other mode value selects the night ones.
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
		mViewHolder.tvSubject.setText(subjects[position]);
		mViewHolder.imgSubject.setBackgroundResource(subjectIcon[position]);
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
