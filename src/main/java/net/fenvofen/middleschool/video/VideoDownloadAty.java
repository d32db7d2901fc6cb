/*
 * Hosts a two-page ViewPager for video downloads: page 0 holds a VideoLoadedFragment with a
 * multi-select delete mode, and page 1 a VideoLoadingFragment whose tasks are deleted one at a
 * time. Taps on the tab labels, the title bar, the select bars and the popup buttons all land in
 * onClick, which dispatches on view id and calls into the fragment at the matching index of the
 * fragments list. Both fragments report back through onVideoSelect and onTaskDelete, and deletions
 * go through one shared confirmation PopupWindow. The select-all state lives in a preference under
 * VIDEOSELECT, which is reset to 0 on each path in this class that leaves select mode.
 */
package net.fenvofen.middleschool.video;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.fenvofen.middleschool.Helper;
import net.fenvofen.middleschool.PgBaseActivity;
import net.fenvofen.middleschool.R;
import net.fenvofen.middleschool.adapter.MyFragmentPagerAdapter;
import net.fenvofen.middleschool.fragment.VideoLoadedFragment;
import net.fenvofen.middleschool.fragment.VideoLoadingFragment;
import net.fenvofen.middleschool.utils.DisplayUtil;
import net.fenvofen.middleschool.utils.SPBehavHelper;
import net.fenvofen.middleschool.utils.ThemeHelper;

public class VideoDownloadAty extends PgBaseActivity implements View.OnClickListener, VideoLoadedFragment.OnVideoSelectedListener, VideoLoadingFragment.OnTaskDeleteListener {
    private LinearLayout llAll,llBack,llCursorbg;
    private RelativeLayout rlTitlebar;
    private ImageView ivBack, ivCursor;
    private TextView tvTitle;
    private View divider;
    private TextView tvLoaded, tvLoading;
    private ViewPager vp;
    private List<Fragment> fragments = null;
    private MyFragmentPagerAdapter fragmentPagerAdapter;
    private PopupWindow popupwindow;
    private ImageView ivDelete;

    private RelativeLayout reSelect;
    private TextView tvCancle,tvCancelDel,tvCount,tvSAll;
    private FrameLayout flBottom;
    private ImageView ivDelete2;
    /**
     * Width in pixels of one tab, computed in initCursor as the screen width divided by the tab
     * count; it is both the cursor's width and the distance the cursor slides between tabs.
     */
    private int offset;
    /**
     * True while the downloaded page is in multi-select mode; delete() sets it and cancel, confirm
     * or back clear it, and the back key reads it to choose between leaving select mode and
     * finishing.
     */
    private boolean isSelect = false;

    /**
     * Preference key holding 1 when every downloaded video is selected and 0 otherwise; the
     * select-all label reads it to decide which way to toggle.
     */
    private static final String VIDEOSELECT = "videoloadedselectall";

    /**
     * Task and video id of the downloading task the user asked to delete, stored by onTaskDelete
     * and read when confirm is pressed on page 1.
     */
    private String downloadingTaskId;
    private String downloadingVideoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the views inflated by setContentView pick
        // it up.
        setTheme(Helper.mThemeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_download);
        initView();
        initFragment();
        initViewpager();
        // initCursor has to run before the day/night setters, because they size the cursor from
        // offset, which is still 0 until this call.
        initCursor(fragments.size());
        // A night mode value of 0 selects day styling; any other value selects night styling.
        int mode = Helper.getNightMode(this);
        if (mode == 0){
            setDayModle();
        }else{
            setNightModle();
        }
    }

    private void setDayModle() {
        llAll.setBackgroundColor(getResources().getColor(R.color.bg_content));
        rlTitlebar.setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
        ivBack.setBackgroundResource(R.drawable.btn_base_top_back);
        tvTitle.setTextColor(getResources().getColor(R.color.text_title));
        llCursorbg.setBackgroundColor(getResources().getColor(R.color.bg_content));
        ivCursor.setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
        divider.setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
        // The cursor is one tab wide and 4 px tall, e.g. 540 by 4 on a 1080-px-wide screen with
        // two tabs.
        ivCursor.setLayoutParams(new LinearLayout.LayoutParams(offset, 4));

        reSelect.setBackgroundColor(getResources().getColor(R.color.bg_titlebar));
        ivDelete.setImageDrawable(getResources().getDrawable(R.drawable.btn_delete3));
        ivDelete2.setImageDrawable(getResources().getDrawable(R.drawable.btn_delete2));
        tvCancle.setTextColor(getResources().getColor(R.color.text_title));
        tvCancelDel.setTextColor(getResources().getColor(R.color.text_title));
        tvCount.setTextColor(getResources().getColor(R.color.text_title));
        tvSAll.setTextColor(getResources().getColor(R.color.text_title));
        GradientDrawable gd1 = new GradientDrawable();
        gd1.setCornerRadius(5);
        gd1.setStroke(2, Color.parseColor("#6fb8f1"));
        tvSAll.setBackgroundDrawable(gd1);
    }
    private void setNightModle() {
        llAll.setBackgroundColor(getResources().getColor(R.color.bg_content_night));
        rlTitlebar.setBackgroundColor(getResources().getColor(R.color.bg_titlebar_night));
        ivBack.setBackgroundResource(R.drawable.btn_base_top_back_night);
        tvTitle.setTextColor(getResources().getColor(R.color.text_title_night));
        llCursorbg.setBackgroundColor(getResources().getColor(R.color.bg_content_night));
        ivCursor.setBackgroundColor(getResources().getColor(R.color.bg_titlebar_night));
        divider.setBackgroundColor(getResources().getColor(R.color.bg_titlebar_night));
        ivCursor.setLayoutParams(new LinearLayout.LayoutParams(offset, 4));

        reSelect.setBackgroundColor(getResources().getColor(R.color.bg_titlebar_night));
        ivDelete.setImageDrawable(getResources().getDrawable(R.drawable.btn_delete3_night));
        ivDelete2.setImageDrawable(getResources().getDrawable(R.drawable.btn_delete2_night));
        tvCancle.setTextColor(getResources().getColor(R.color.text_title_night));
        tvCancelDel.setTextColor(getResources().getColor(R.color.text_title_night));
        tvCount.setTextColor(getResources().getColor(R.color.text_title_night));
        tvSAll.setTextColor(getResources().getColor(R.color.text_title_night));
        // The select-all outline is the same as in day mode; only the label and bar colors change
        // between modes.
        GradientDrawable gd1 = new GradientDrawable();
        gd1.setCornerRadius(5);
        gd1.setStroke(2, Color.parseColor("#6fb8f1"));
        tvSAll.setBackgroundDrawable(gd1);
    }

    /**
     * Binds views by their audio_* layout ids and registers this activity as click listener on the
     * back area, both tab labels, both delete icons, both cancel labels and the select-all label,
     * so every tap is handled in onClick.
     */
    private void initView() {
        llAll=(LinearLayout) findViewById(R.id.audio_download_all);
        rlTitlebar=(RelativeLayout) findViewById(R.id.audio_download_top_rela);
        llBack=(LinearLayout)findViewById(R.id.audio_download_return);
        ivBack=(ImageView) findViewById(R.id.iv_audio_download_return);
        tvTitle=(TextView) findViewById(R.id.audio_download_title);
        tvLoaded = (TextView) findViewById(R.id.tv_audio_load);
        tvLoading = (TextView) findViewById(R.id.tv_audio_loading);
        tvCancelDel=(TextView) findViewById(R.id.audio_download_tv_canceldelete);
        ivCursor = (ImageView) findViewById(R.id.iv_audioload_Cursor);
        llCursorbg = (LinearLayout) findViewById(R.id.li_audioload_cursorbag);
        divider=findViewById(R.id.v_audioload_divider);
        vp = (ViewPager) findViewById(R.id.vp_audioload);
        llBack.setOnClickListener(this);
        tvLoaded.setOnClickListener(this);
        tvLoading.setOnClickListener(this);
        ivDelete = (ImageView) findViewById(R.id.audio_download_delete);

        reSelect = (RelativeLayout) findViewById(R.id.re_audio_download_select);
        tvCancle = (TextView) findViewById(R.id.tv_audio_download_cancle);
        tvCount = (TextView) findViewById(R.id.tv_audio_download_xz);
        tvSAll = (TextView) findViewById(R.id.tv_audio_download_qx);

        flBottom = (FrameLayout) findViewById(R.id.fl_audio_download_bottom);
        ivDelete2=(ImageView) findViewById(R.id.img_audio_download_dele2);

        ivDelete.setOnClickListener(this);
        tvCancle.setOnClickListener(this);
        tvCancelDel.setOnClickListener(this);
        tvSAll.setOnClickListener(this);
        ivDelete2.setOnClickListener(this);
    }

    private void initFragment() {
        // Order matters: index 0 must hold the VideoLoadedFragment and index 1 the
        // VideoLoadingFragment, because onClick and the page listener cast by index.
        fragments = new ArrayList<>();
        Fragment fragment1 = new VideoLoadedFragment();
        Fragment fragment2 = new VideoLoadingFragment();
        fragments.add(fragment1);
        fragments.add(fragment2);
    }
    private void initViewpager() {
        // ViewPager treats limits below 1 as 1, so with two pages both fragments stay created side
        // by side.
        vp.setOffscreenPageLimit(0);
        fragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        vp.setAdapter(fragmentPagerAdapter);
        // The listener slides the tab cursor and refreshes page 0 each time it is selected.
        vp.setOnPageChangeListener(new MyOnPageChangeListener());
    }
    public void initCursor(int tagNum) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Integer division: a 1080-px-wide screen with two tabs gives 540; a tagNum of 0 would
        // throw ArithmeticException.
        offset = dm.widthPixels / tagNum;
        Matrix matrix = new Matrix();
        matrix.setTranslate(offset, 0);
        ivCursor.setImageMatrix(matrix);
    }
    /**
     * Super is not called, so the bundle stays empty and no view or fragment state is saved for
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }
    /**
     * 页卡切换监听
     */
    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Page selected before the current change, starting at 0 to match the initial page; the
         * next switch reads it to know where the cursor starts.
         */
        private int originalIndex = 0;
        private Animation animation = null;

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            // Each time page 0 is selected, the fragment the adapter returns for index 0 gets
            // refresh().
            switch (position) {
                case 0:
                    MyFragmentPagerAdapter adapter = (MyFragmentPagerAdapter) vp.getAdapter();
                    VideoLoadedFragment audioLoadedFragment = (VideoLoadedFragment) adapter.getItem(0);
                    audioLoadedFragment.refresh();
                    break;
                default:
                    break;
            }
            // The cursor slides from 0 to offset when moving from tab 0 to tab 1 and back for the
            // reverse; with offset 540 it travels 540 px in 300 ms.
            switch (originalIndex) {
                case 0:
                    if (position == 1) {
                        animation = new TranslateAnimation(0, offset, 0, 0);
                    }
                    break;
                case 1:
                    if (position == 0) {
                        animation = new TranslateAnimation(offset, 0, 0, 0);
                    }
                    break;
                default:
                    break;
            }
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(300);
            ivCursor.startAnimation(animation);
            // Recorded after the animation starts so the next page change begins from this tab.
            originalIndex = position;
        }
    }
    @Override
    public void onClick(View v) {
        // Popup button ids are handled here too, because initPopupwindown registers this activity
        // as their listener.
        switch (v.getId()) {
            case R.id.audio_download_return:
                finish();
                break;
            case R.id.tv_audio_load:
                vp.setCurrentItem(0);
                break;
            case R.id.tv_audio_loading:
                vp.setCurrentItem(1);
                break;
            // Ends the per-task delete prompt on the downloading page and hides the cancel label
            // that appeared when the prompt started.
            case R.id.audio_download_tv_canceldelete:  //取消删除已缓存任务
                if (fragments != null && fragments.size() > 0) {
                    VideoLoadingFragment audioLoadingFragment = (VideoLoadingFragment) fragments.get(1);
                    audioLoadingFragment.remindDelete(false);
                    tvCancelDel.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.audio_download_delete:
                // The top delete icon acts per page: on page 0 the loaded fragment switches to
                // select mode, on page 1 the loading fragment is told to show delete prompts and
                // the cancel label appears.
                int currentIndex = vp.getCurrentItem();
                if (currentIndex == 0) {
                    //首先check>0判断
                    if (fragments != null && fragments.size() > 0) {
                        VideoLoadedFragment audioLoadedFragment = (VideoLoadedFragment) fragments.get(0);
                        audioLoadedFragment.change2Select();
                    }
                } else if (currentIndex == 1) {
                    if (fragments != null && fragments.size() > 0) {
                        VideoLoadingFragment audioLoadingFragment = (VideoLoadingFragment) fragments.get(1);
                        audioLoadingFragment.remindDelete(true);
                        tvCancelDel.setVisibility(View.VISIBLE);
                    }
                }

                break;
            // Leaves select mode: restores the top delete icon, slides the bars away, returns the
            // fragment's items to normal and clears the select-all flag.
            case R.id.tv_audio_download_cancle:
                ivDelete.setVisibility(View.VISIBLE);
                hideMenu();
                isSelect = false;
                if (fragments != null && fragments.size() > 0) {
                    VideoLoadedFragment audioLoadedFragment = (VideoLoadedFragment) fragments.get(0);
                    audioLoadedFragment.change2Normal();
                }
                SPBehavHelper.setInt(this,VIDEOSELECT,0);

                break;
            case R.id.tv_audio_download_qx:
                if (fragments != null && fragments.size() > 0) {
                    // When the flag is not 1, everything is selected, the count returned by
                    // selectAll is shown (5 gives "已选择5项") and 1 is stored; otherwise the
                    // selection is cleared, both labels are reset and 0 is stored.
                    int selectall = SPBehavHelper.getInt(this, VIDEOSELECT);

                    if (selectall != 1) {
                        VideoLoadedFragment audioLoadedFragment = (VideoLoadedFragment) fragments.get(0);
                        int check = audioLoadedFragment.selectAll();

                        SPBehavHelper.setInt(this, VIDEOSELECT,1);
                        tvSAll.setText("全不选");
                        tvCount.setText("已选择"+check+"项");


                    } else if (selectall == 1) {
                        tvSAll.setText("全选");
                        tvCount.setText("选择");
                        VideoLoadedFragment audioLoadedFragment = (VideoLoadedFragment) fragments.get(0);
                        audioLoadedFragment.deselectAll();
                        SPBehavHelper.setInt(this, VIDEOSELECT, 0);
                    }
                }
                break;
            // The confirmation popup opens only when at least one video is selected and shows that
            // count; with none selected a toast asks the user to pick videos.
            case R.id.img_audio_download_dele2:
                //判断已选择个数
                int select=0;
                if (fragments != null && fragments.size() > 0) {
                    VideoLoadedFragment audioLoadedFragment = (VideoLoadedFragment) fragments.get(0);
                    select = audioLoadedFragment.getSelected();
                }
                if (select>0){
                    backgroundAlpha(0.5f);
                    popupwindow = initPopupwindown(this, select);
                    popupwindow.showAtLocation(llAll, Gravity.BOTTOM, 0, 0);
                }else {
                    Toast.makeText(this,"请选择您要删除的视频",Toast.LENGTH_SHORT).show();
                }
                break;
            //删除所选的视频
            case R.id.tv_collect_popup_ensure:
                // Confirm acts on the current page: page 0 deletes all selected videos and fully
                // leaves select mode, page 1 deletes the single task recorded by onTaskDelete.
                int index = vp.getCurrentItem();
                if (index == 0) {
                    if (fragments != null && fragments.size() > 0) {
                        VideoLoadedFragment audioLoadedFragment = (VideoLoadedFragment) fragments.get(0);
                        audioLoadedFragment.deleteSelected();
                    }
                    popupwindow.dismiss();
                    ivDelete.setVisibility(View.VISIBLE);
                    hideMenu();
                    isSelect = false;
                    SPBehavHelper.setInt(this, VIDEOSELECT, 0);
                } else if (index == 1) {
                    if (fragments != null && fragments.size() > 0) {
                        VideoLoadingFragment audioLoadingFragment = (VideoLoadingFragment) fragments.get(1);
                        audioLoadingFragment.notifyDel(downloadingTaskId, downloadingVideoId);
                    }
                    popupwindow.dismiss();
                }
                break;
            case R.id.tv_collect_popup_cancle:
                if (popupwindow != null) {
                    popupwindow.dismiss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 删除视频弹出框
     */
    protected PopupWindow initPopupwindown(View.OnClickListener listener,int count) {
        // Both buttons get the given listener, so their clicks reach onClick by id, and count
        // fills the message, e.g. 3 gives "确定要删除所选3项吗?"; the new window is stored in the
        // popupwindow field as well as returned.
        LayoutInflater mLayoutInflater = getLayoutInflater();
        View customView = mLayoutInflater.inflate(R.layout.video_collect_popup, null, false);
        TextView tv_dele = (TextView) customView.findViewById(R.id.tv_collect_popup_dele);
        TextView tv_ts = (TextView) customView.findViewById(R.id.tv_collect_popup_ts);
        TextView tv_cancle = (TextView) customView.findViewById(R.id.tv_collect_popup_cancle);
        TextView tv_ensure = (TextView) customView.findViewById(R.id.tv_collect_popup_ensure);
        tv_cancle.setOnClickListener(listener);
        tv_ensure.setOnClickListener(listener);

        //设置字体颜色
        tv_dele.setTextColor(getResources().getColor(R.color.text_content));
        tv_ts.setTextColor(getResources().getColor(R.color.text_content));
        tv_ts.setText("确定要删除所选"+count+"项吗?");
        tv_cancle.setTextColor(getResources().getColor(R.color.text_content));
        tv_ensure.setTextColor(getResources().getColor(R.color.text_content));

        //设置取消按钮的背景选择器
        GradientDrawable gd1=new GradientDrawable();
        // Cancel and confirm each get a state drawable from ThemeHelper, built from a
        // grey-outlined shape and a grey-filled one.
        gd1.setStroke(1, Color.parseColor("#d5d5d5"));
        gd1.setCornerRadius(10);
        GradientDrawable gd2=new GradientDrawable();
        gd2.setCornerRadius(10);
        gd2.setColor(Color.parseColor("#d5d5d5"));
        tv_cancle.setBackgroundDrawable(ThemeHelper.addStateDrawable(this,gd1,gd2,gd2));

        //设置确定按钮的背景选择器
        GradientDrawable gd3=new GradientDrawable();
        gd3.setStroke(1, Color.parseColor("#d5d5d5"));
        gd3.setCornerRadius(10);
        GradientDrawable gd4=new GradientDrawable();
        gd4.setCornerRadius(10);
        gd4.setColor(Color.parseColor("#d5d5d5"));
        tv_ensure.setBackgroundDrawable(ThemeHelper.addStateDrawable(this,gd3,gd4,gd4));

        // Full width and content height; the true flag makes the popup focusable, so it takes key
        // input such as back.
        popupwindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#ffffff"));

        // A background drawable is set because on older Android versions a PopupWindow without one
        // does not dismiss on outside touches or back.
        popupwindow.setBackgroundDrawable(gd);
        popupwindow.setAnimationStyle(R.style.PopupAnimation);
        // Every dismissal, whether from confirm, cancel, back or an outside touch, restores the
        // full alpha that was halved before showing.
        popupwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        return popupwindow;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: in select mode it only leaves select mode, with the same steps
        // as the cancel label, otherwise it finishes the activity; other keys go to the
        // superclass.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isSelect) {
                ivDelete.setVisibility(View.VISIBLE);
                hideMenu();
                isSelect = false;
                if (fragments != null && fragments.size() > 0) {
                    VideoLoadedFragment audioLoadedFragment = (VideoLoadedFragment) fragments.get(0);
                    audioLoadedFragment.change2Normal();
                }
                SPBehavHelper.setInt(this, VIDEOSELECT, 0);
            } else {
                finish();
            }

            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Slides the top select bar down from 48 dp above and the bottom bar up from 48 dp below over
     * 300 ms; both are made visible first so the animation is drawn.
     */
    private void showMenu(){

        reSelect.setVisibility(View.VISIBLE);

        flBottom.setVisibility(View.VISIBLE);

        TranslateAnimation animation1 = new TranslateAnimation(
                0,
                0,
                -DisplayUtil.dip2px(this, 48),
                0);
        animation1.setDuration(300);
        animation1.setFillAfter(true);
        animation1.setRepeatCount(0);

        TranslateAnimation animation2 = new TranslateAnimation(
                0,
                0,
                DisplayUtil.dip2px(this, 48),
                0);
        animation2.setDuration(300);
        animation2.setFillAfter(true);
        animation2.setRepeatCount(0);

        reSelect.startAnimation(animation1);
        flBottom.startAnimation(animation2);

        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                reSelect.setVisibility(View.VISIBLE);
                flBottom.setVisibility(View.VISIBLE);

                System.out.println("show");
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * Reverse of showMenu: both bars slide 48 dp out, and only at the end are they made GONE,
     * after clearAnimation drops the filled-after transform so a later showMenu starts from their
     * laid-out position.
     */
    private void hideMenu(){

        TranslateAnimation animation1 = new TranslateAnimation(
                0,
                0,
                0,
                -DisplayUtil.dip2px(this, 48));
        animation1.setDuration(300);
        animation1.setFillAfter(true);
        animation1.setRepeatCount(0);

        TranslateAnimation animation2 = new TranslateAnimation(
                0,
                0,
                0,
                DisplayUtil.dip2px(this, 48));
        animation2.setDuration(300);
        animation2.setFillAfter(true);
        animation2.setRepeatCount(0);

        reSelect.startAnimation(animation1);
        flBottom.startAnimation(animation2);

        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                reSelect.clearAnimation();
                flBottom.clearAnimation();
                reSelect.setVisibility(View.GONE);
                flBottom.setVisibility(View.GONE);
                System.out.println("gone");
            }
        });

    }

    /**
     * Public entry into select mode: hides the top delete icon, shows both bars and sets isSelect
     * so the back key and the cancel label know to leave it.
     */
    public void delete(){
        ivDelete.setVisibility(View.GONE);
        showMenu();
        isSelect = true;
    }
    //选择项改变

    @Override
    public void onVideoSelect(int count, boolean allSelect) {
        // Called when the loaded fragment's selection changes: a count of 0 shows the plain label
        // and 2 shows "已选择2项"; allSelect picks the select-all label and is stored so the next
        // select-all tap toggles the right way.
        if (count>0){
            tvCount.setText("已选择"+count+"项");
        }else {
            tvCount.setText("选择");
        }

        if (allSelect){
            tvSAll.setText("全不选");
        }else {
            tvSAll.setText("全选");
        }
        SPBehavHelper.setInt(this, VIDEOSELECT, allSelect ? 1 : 0);
    }

    @Override
    public void onTaskDelete(String taskId, String videoId) {
        // Called by the loading fragment for one task; the ids are kept until confirm is pressed,
        // and the popup message uses a count of 1.
        this.downloadingTaskId = taskId;
        this.downloadingVideoId = videoId;
        backgroundAlpha(0.5f);
        popupwindow = initPopupwindown(this, 1);
        popupwindow.showAtLocation(llAll, Gravity.BOTTOM, 0, 0);
    }

}
