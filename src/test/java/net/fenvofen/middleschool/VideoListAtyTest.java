/*
 * Drives the course list screen over a network whose responses are expected to give three
 * categories on the main grid and two rows for category 1: a video and a folder with two children.
 * Every list is opened through open(), which waits for the expected row count. The tests check
 * that the received rows are saved to the database, that an existing row keeps its downloadState
 * and ParentID when fresh data arrives, and that the download button queues a video once. They
 * also check that with requests failing the saved rows are shown instead, and that the overflow
 * menu and back button work.
 */
package net.fenvofen.middleschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import net.fenvofen.middleschool.bean.DownloadItem;
import net.fenvofen.middleschool.bean.VideoAtyBean;
import net.fenvofen.middleschool.bean.VideoListInfo;
import net.fenvofen.middleschool.service.DownloadService;
import net.fenvofen.middleschool.video.VideoCollectionAty;
import net.fenvofen.middleschool.video.VideoDownloadAty;
import net.fenvofen.middleschool.video.VideoListAty;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 课程列表：从首页分类进入，文件夹打开子集，下载按钮排队，保存行与离线回退，菜单。 */
@RunWith(RobolectricTestRunner.class)
public class VideoListAtyTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The row count is what the test expects the data to produce; the wait blocks until the
     * asynchronously filled adapter reaches it.
     */
    private VideoListAty open(Intent intent, int rows) {
        VideoListAty aty = Robolectric.buildActivity(VideoListAty.class, intent).setup().get();
        ListView lv = aty.findViewById(R.id.lv_videolist);
        waitFor(() -> lv.getAdapter().getCount() == rows);
        return aty;
    }

    private static View row(VideoListAty aty, int position) {
        ListView lv = aty.findViewById(R.id.lv_videolist);
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Category 1 at top level (ParentID 0), the same extras the grid click sends for its first
     * item.
     */
    private static Intent sort1() {
        return new Intent().putExtra("Name", "语文").putExtra("VideoSortID", 1).putExtra("ParentID", 0);
    }

    @Test
    public void categoryFolderChildrenAndDownloadButton() {
        PgMain main = Robolectric.buildActivity(PgMain.class).setup().get();
        GridView grid = main.findViewById(R.id.gv_video_main);
        waitFor(() -> grid.getAdapter().getCount() == 3);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.re_videomain_item_bag).performClick();
        VideoListAty list = open(shadowOf(app).getNextStartedActivity(), 2);
        assertEquals("语文", text(list.getWindow().getDecorView(), R.id.tv_videolist_title));
        View folder = row(list, 0);
        assertEquals("古诗文朗读（合集）", text(folder, R.id.tv_videolist_item_title));
        // A folder row shows its child count instead of the download state.
        assertEquals("2个子集", text(folder, R.id.tv_videolist_item_zj));

        folder.performClick();
        VideoListAty children = open(shadowOf(app).getNextStartedActivity(), 2);
        assertEquals("《岳阳楼记》朗读", text(row(children, 0), R.id.tv_videolist_item_title));
        // The children are saved under ParentID 101 and category 1, which the offline path later
        // reads back by those same keys.
        waitFor(() -> DataSupport.where("ParentID=? and VideoSortID=?", "101", "1").find(VideoListInfo.class).size() == 2);

        // Tapping the download button on the first child queues video 102. It shows a success
        // toast, stores the record with the file name, starts the service with id and type "video"
        // extras, and relabels the row.
        row(children, 0).findViewById(R.id.img_videolist_item_down).performClick();
        assertEquals("加入下载列表成功", ShadowToast.getTextOfLatestToast());
        DownloadItem item = DataSupport.where("VideoID=?", "102").find(DownloadItem.class).get(0);
        assertEquals("yw102.mp4", item.getFilename());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(102, service.getIntExtra("id", 0));
        assertEquals("video", service.getStringExtra("type"));
        assertEquals("下载中", text(row(children, 0), R.id.tv_videolist_item_state));
        waitFor(() -> DataSupport.where("videoId=?", "102").find(VideoAtyBean.class).size() == 1);

        // opened again, the same video is not queued twice
        VideoListAty again = open(children.getIntent(), 2);
        row(again, 0).findViewById(R.id.img_videolist_item_down).performClick();
        assertEquals("此视频已在下载列表，如果亲想重新下载此视频，请进入此视频播放页面点击里面的下载按钮。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, DataSupport.where("VideoID=?", "102").find(DownloadItem.class).size());
    }

    @Test
    public void savedRowsKeepDownloadStateAndServeOffline() {
        VideoListInfo saved = new VideoListInfo();
        saved.setVideoID(104);
        saved.setVideoSortID(1);
        saved.setPlayNumber("1");
        saved.setDownloadState(4);
        // The row is saved before the list loads, with downloadState 4 and a stale play count "1".
        saved.save();
        VideoListAty list = open(sort1(), 2);
        assertEquals("已下载", text(row(list, 1), R.id.tv_videolist_item_state));
        // Fresh data overwrites the play count with "20" while the stored download state survives,
        // as the assertions below confirm.
        waitFor(() -> "20".equals(DataSupport.where("VideoID=?", "104").find(VideoListInfo.class).get(0).getPlayNumber()));
        waitFor(() -> DataSupport.where("VideoID=?", "101").find(VideoListInfo.class).size() == 1);
        VideoListInfo kept = DataSupport.where("VideoID=?", "104").find(VideoListInfo.class).get(0);
        assertEquals(4, kept.getDownloadState());
        assertEquals(0, kept.getParentID());

        // no network: the saved rows of this category and parent are shown, in the order saved
        MyApplication.requestQueue = Volley.newRequestQueue(app, new HurlStack(url -> null));
        VideoListAty offline = open(sort1(), 2);
        // Offline, the saved row 104 comes first because it was saved before the folder row 101.
        assertEquals("已下载", text(row(offline, 0), R.id.tv_videolist_item_state));
        assertEquals("2个子集", text(row(offline, 1), R.id.tv_videolist_item_zj));
        Intent english = new Intent().putExtra("Name", "英语").putExtra("VideoSortID", 3).putExtra("ParentID", 0);
        // Category 3 has nothing saved, so the failure toast is the only result to wait for.
        Robolectric.buildActivity(VideoListAty.class, english).setup();
        waitFor(() -> "获取网络数据失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void menuOpensFavouritesAndDownloads() {
        VideoListAty list = open(sort1(), 2);
        list.findViewById(R.id.img_videolist_more).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.cc_tv_bottommenu_collectlist).performClick();
        assertEquals(VideoCollectionAty.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The menu variable from the first opening is reused; the second click must show the same
        // popup for its offline entry to open the download screen.
        list.findViewById(R.id.img_videolist_more).performClick();
        menu.getContentView().findViewById(R.id.cc_tv_bottommenu_offline).performClick();
        assertEquals(VideoDownloadAty.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        list.findViewById(R.id.ibt_videolist_back).performClick();
        assertEquals(true, list.isFinishing());
    }
}
