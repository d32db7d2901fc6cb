/*
 * Draws the whole bar itself on one horizontal line through the vertical center: the reached line,
 * then the percentage text, then the unreached line, left to right. The constructor reads every
 * attribute once into fields and gives the paint its text size, so onMeasure can use the same
 * paint metrics to fit the text height. Near 100% the text cannot move further right, so the
 * reached line is cut short and the unreached line is dropped.
 */
package net.fenvofen.middleschool.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

import net.fenvofen.middleschool.R;
import net.fenvofen.middleschool.utils.DisplayUtil;

/**
 * 带百分比文字的横向进度条：已完成部分、百分比文字、未完成部分依次画在一行。The eight progress_*
 * attributes of R.styleable.HorizontalProgressBar set its colors and sizes.
 */
public class HorizontalProgressBar extends ProgressBar {
	/**
	 * progress_text_visibility的取值，0为显示，1为隐藏
	 */
	private static final int VISIBLE = 0;

	private int mReachedColor;
	private int mUnreachedColor;
	/**
	 * Both heights are used as stroke widths of lines drawn along the center, so each bar reaches
	 * half its height above and below the middle.
	 */
	private int mReachedHeight;
	private int mUnreachedHeight;
	private int mTextColor;
	private int mTextSize;
	private int mTextOffset;
	private boolean mTextVisible;

	/**
	 * One paint serves lines and text, so each drawing step sets its own color, and for lines its
	 * stroke width, before it draws.
	 */
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * The horizontal style is the parent style: the default one is indeterminate and would ignore
	 * setProgress.
	 */
	public HorizontalProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalProgressBar);
		// Any attribute missing from the layout falls back to app colors, bars of 2 dp and 1 dp,
		// 10 sp text and a 3 dp gap; the text color falls back to the reached color.
		mReachedColor = a.getColor(R.styleable.HorizontalProgressBar_progress_reached_color,
				context.getResources().getColor(R.color.bg_titlebar));
		mUnreachedColor = a.getColor(R.styleable.HorizontalProgressBar_progress_unreached_color,
				context.getResources().getColor(R.color.bg_divider));
		mReachedHeight = a.getDimensionPixelSize(R.styleable.HorizontalProgressBar_progress_reached_bar_height, DisplayUtil.dip2px(context, 2));
		mUnreachedHeight = a.getDimensionPixelSize(R.styleable.HorizontalProgressBar_progress_unreached_bar_height, DisplayUtil.dip2px(context, 1));
		mTextColor = a.getColor(R.styleable.HorizontalProgressBar_progress_text_color, mReachedColor);
		mTextSize = a.getDimensionPixelSize(R.styleable.HorizontalProgressBar_progress_text_size, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
				context.getResources().getDisplayMetrics()));
		mTextOffset = a.getDimensionPixelSize(R.styleable.HorizontalProgressBar_progress_text_offset, DisplayUtil.dip2px(context, 3));
		// Any value other than 0 hides the text, and with it the gap.
		mTextVisible = a.getInt(R.styleable.HorizontalProgressBar_progress_text_visibility, VISIBLE) == VISIBLE;
		a.recycle();
		mPaint.setTextSize(mTextSize);
	}

	/**
	 * Takes the width the parent gives; the height fits the text and both bars unless the parent
	 * fixes it.
	 */
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// ascent is negative, so descent minus ascent is the full height of a text line.
		int textHeight = mTextVisible ? (int) (mPaint.descent() - mPaint.ascent()) : 0;
		int height = Math.max(Math.max(mReachedHeight, mUnreachedHeight), textHeight)
				+ getPaddingTop() + getPaddingBottom();
		// resolveSize uses the computed height when the parent allows it, caps it under AT_MOST
		// and replaces it under EXACTLY.
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		int realWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		canvas.save();
		canvas.translate(getPaddingLeft(), getHeight() / 2);

		// Integer math rounds the percentage down, for example 37 of 120 gives 3700 / 120 = 30%,
		// and Math.max keeps a max of 0 from dividing by zero.
		String text = getProgress() * 100 / Math.max(1, getMax()) + "%";
		float textWidth = mTextVisible ? mPaint.measureText(text) : 0;
		float offset = mTextVisible ? mTextOffset : 0;
		// 进度所在位置，文字放不下时贴着右端
		float progressX = realWidth * getProgress() / (float) Math.max(1, getMax());
		boolean reachEnd = false;
		// For example, 95% of 300 is 285; with 30 px of text and a 3 px gap that reaches 318 >
		// 300, so the progress point moves back to 267 and no unreached line is drawn.
		if (progressX + textWidth + offset > realWidth) {
			progressX = realWidth - textWidth - offset;
			reachEnd = true;
		}

		// 已完成部分
		if (progressX > 0) {
			mPaint.setColor(mReachedColor);
			mPaint.setStrokeWidth(mReachedHeight);
			canvas.drawLine(0, 0, progressX, 0, mPaint);
		}
		// 百分比文字，基线取在文字竖直居中的位置
		if (mTextVisible) {
			mPaint.setColor(mTextColor);
			// The negated half sum of descent and ascent puts the middle of the text on y = 0, the
			// center line after translate.
			float baseline = -(mPaint.descent() + mPaint.ascent()) / 2;
			// Starting half a gap after the progress point leaves equal space on both sides of the
			// text.
			canvas.drawText(text, progressX + offset / 2, baseline, mPaint);
		}
		// 未完成部分
		if (!reachEnd) {
			mPaint.setColor(mUnreachedColor);
			mPaint.setStrokeWidth(mUnreachedHeight);
			// With the text hidden, both the text width and the gap are 0, so the unreached line
			// starts exactly where the reached line ends.
			canvas.drawLine(progressX + offset + textWidth, 0, realWidth, 0, mPaint);
		}
		canvas.restore();
	}
}
