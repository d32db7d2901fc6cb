/*
 * Exercises both tabs of the download manager against real download records and files.
 * downloaded() fakes a finished download: an empty file on external storage plus a record moved to
 * status 16 with its saved path. The first test plays, selects and deletes finished items and
 * checks that files, records and the list row's download state are all cleared. The second test
 * queues two items and runs the download service itself, then drives pause, resume and delete from
 * the list rows. Items advance through status 2 and status 4 and reach 16, and the service works
 * through them in order.
 */
package net.fenvofen.middleschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.io.File;
import net.fenvofen.middleschool.bean.DownloadItem;
import net.fenvofen.middleschool.bean.VideoListInfo;
import net.fenvofen.middleschool.service.DownloadService;
import net.fenvofen.middleschool.video.VideoActivity;
import net.fenvofen.middleschool.video.VideoDownloadAty;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** 下载管理：已下载页（播放、选择、全选、删除所选）与下载中页（暂停、继续、删除）。 */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloadAtyTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DownloadService> service;

    /**
     * Only the downloading-tab test builds the service, so this stays null elsewhere; destroying
     * it keeps one test's downloads from running into the next.
     */
    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /** A video the service has finished: its row, its encrypted file and its download record. */
    static File downloaded(int videoId) throws Exception {
        // The record's savedPath points here, and the delete test later checks that this exact
        // file is gone.
        File f = new File(Environment.getExternalStorageDirectory(), ".fenvofen/middleschool/video/v" + videoId + ".mp4");
        f.getParentFile().mkdirs();
        f.createNewFile();
        // The queued helper also leaves a list row for the video, which is why the next test can
        // delete the row for 102 and still find the one for 103.
        DownloadServiceTest.queued(videoId, "v" + videoId + ".mp4");
        ContentValues done = new ContentValues();
        done.put("status", 16);
        done.put("taskId", "t" + videoId);
        done.put("savedPath", f.getPath());
        // Status 16 with a task id and savedPath is the state the downloaded tab lists; the update
        // is matched on VideoID, so only this video's record changes.
        DataSupport.updateAll(DownloadItem.class, done, "VideoID=?", String.valueOf(videoId));
        return f;
    }

    /**
     * May return null when no popup has been shown yet, which the empty-selection check below
     * allows for.
     */
    private PopupWindow popup() {
        return shadowOf(app).getLatestPopupWindow();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadedTabPlaysSelectsAndDeletes() throws Exception {
        File a = downloaded(102);
        File b = downloaded(103);
        DataSupport.deleteAll(VideoListInfo.class, "VideoID=?", "102"); // 没有保存列表行的下载
        PgMain main = Robolectric.buildActivity(PgMain.class).setup().get();
        main.findViewById(R.id.main3_ll_download).performClick();
        VideoDownloadAty aty = Robolectric.buildActivity(VideoDownloadAty.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView lv = aty.findViewById(R.id.lv_audioload_frag);
        waitFor(() -> lv.getAdapter().getCount() == 2);

        // Position 1 holds 103; its intent carries both the local file path and the stored file
        // name, with type 2.
        shadowOf(lv).performItemClick(1);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(103, play.getIntExtra("videoId", 0));
        assertEquals(2, play.getIntExtra("type", 0));
        assertEquals(b.getPath(), play.getStringExtra("localfilePath"));
        assertEquals("v103.mp4", play.getStringExtra("filePath"));
        // Position 0 is 102, whose list row was deleted, so it still plays by its id and the file
        // name from its download record.
        shadowOf(lv).performItemClick(0);
        play = shadowOf(app).getNextStartedActivity();
        assertEquals(102, play.getIntExtra("videoId", 0));
        assertEquals("v102.mp4", play.getStringExtra("filePath"));

        // This button switches the list into selection mode; after that, tapping a row selects it
        // instead of playing it.
        aty.findViewById(R.id.audio_download_delete).performClick();
        shadowOf(lv).performItemClick(0);
        assertEquals("已选择1项", text(aty.getWindow().getDecorView(), R.id.tv_audio_download_xz));
        // With both rows tapped, the select-all toggle flips its label, so a click on it now
        // clears the selection.
        shadowOf(lv).performItemClick(1);
        // every row tapped: the toggle offers (and does) "select none"
        assertEquals("全不选", text(aty.getWindow().getDecorView(), R.id.tv_audio_download_qx));
        aty.findViewById(R.id.tv_audio_download_qx).performClick();
        assertEquals("选择", text(aty.getWindow().getDecorView(), R.id.tv_audio_download_xz));
        // Nothing is selected, so the delete button must not raise a confirmation popup.
        aty.findViewById(R.id.img_audio_download_dele2).performClick();
        assertFalse(popup() != null && popup().isShowing());

        // The same toggle, with nothing selected, selects every row: 2 of 2.
        aty.findViewById(R.id.tv_audio_download_qx).performClick();
        assertEquals("已选择2项", text(aty.getWindow().getDecorView(), R.id.tv_audio_download_xz));
        aty.findViewById(R.id.img_audio_download_dele2).performClick();
        assertEquals("确定要删除所选2项吗?", text(popup().getContentView(), R.id.tv_collect_popup_ts));
        popup().getContentView().findViewById(R.id.tv_collect_popup_ensure).performClick();
        waitFor(() -> lv.getAdapter().getCount() == 0);
        // Confirming removes both files, every record with status 16, and resets the list row's
        // downloadState to 0.
        assertFalse(a.exists() || b.exists());
        assertTrue(DataSupport.where("status=?", "16").find(DownloadItem.class).isEmpty());
        assertEquals(0, DataSupport.where("VideoID=?", "103").find(VideoListInfo.class).get(0).getDownloadState());

        // the next visit starts with "select all" again
        downloaded(104);
        // Built without an intent, as a fresh visit; the selection state of the first screen must
        // not carry over.
        VideoDownloadAty next = Robolectric.buildActivity(VideoDownloadAty.class).setup().get();
        ListView lv2 = next.findViewById(R.id.lv_audioload_frag);
        waitFor(() -> lv2.getAdapter().getCount() == 1);
        next.findViewById(R.id.audio_download_delete).performClick();
        // One click gives "1 selected", proving the toggle starts in select-all mode again.
        next.findViewById(R.id.tv_audio_download_qx).performClick();
        assertEquals("已选择1项", text(next.getWindow().getDecorView(), R.id.tv_audio_download_xz));

        next.findViewById(R.id.tv_audio_download_cancle).performClick();
        next.findViewById(R.id.audio_download_return).performClick();
        assertTrue(next.isFinishing());
    }

    @Test
    public void downloadingTabPausesResumesAndDeletes() {
        // Only queued records exist here; nothing is finished, so the downloading tab is the one
        // that fills.
        DownloadServiceTest.queued(102, "yw102.mp4");
        DownloadServiceTest.queued(103, "yw103.mp4");
        VideoDownloadAty aty = Robolectric.buildActivity(VideoDownloadAty.class).setup().get();
        aty.findViewById(R.id.tv_audio_loading).performClick();
        ListView lv = aty.findViewById(R.id.lv_audioloading);
        waitFor(() -> lv.getAdapter().getCount() == 2);
        // The item object is kept and polled directly, so the service must update the adapter's
        // own objects, not copies.
        DownloadItem first = (DownloadItem) lv.getAdapter().getItem(0);
        View row = lv.getAdapter().getView(0, null, lv);
        // the screen asked for the service; run it for real
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Robolectric only records the start request; building and creating the service here makes
        // it actually process the queue.
        service = Robolectric.buildService(DownloadService.class).create();

        // Status 2 appears once the service has started on the first item; pausing before that
        // point would test nothing.
        waitFor(() -> first.getStatus() == 2);
        row.findViewById(R.id.videoLoading_iv_pausegoon).performClick();
        waitFor(() -> first.getStatus() == 4);
        // The pause is persisted as well: the stored record also reads 4.
        assertEquals(4, DownloadServiceTest.stored(102).getStatus());
        row.findViewById(R.id.videoLoading_iv_pausegoon).performClick();
        // Resuming lets the download finish; the item then leaves this tab and its stored status
        // becomes 16.
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals(16, DownloadServiceTest.stored(102).getStatus());

        // the queue goes on with 103; paused, it can be deleted through the popup
        DownloadItem second = (DownloadItem) lv.getAdapter().getItem(0);
        // The row view is fetched again because the previous one was rendered for the item that
        // has just left the list.
        row = lv.getAdapter().getView(0, null, lv);
        waitFor(() -> second.getStatus() == 2);
        row.findViewById(R.id.videoLoading_iv_pausegoon).performClick();
        waitFor(() -> second.getStatus() == 4);
        aty.findViewById(R.id.audio_download_delete).performClick();
        // Selection mode changes the row's controls, so the row is rendered again before its
        // delete button is clicked.
        row = lv.getAdapter().getView(0, null, lv);
        row.findViewById(R.id.videoLoading_tv_delete).performClick();
        popup().getContentView().findViewById(R.id.tv_collect_popup_ensure).performClick();
        waitFor(() -> lv.getAdapter().getCount() == 0);
        assertTrue(DataSupport.where("VideoID=?", "103").find(DownloadItem.class).isEmpty());
        // Deleting a paused download removes its record, the partial file and the list row's
        // download state.
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".fenvofen/middleschool/video/yw103.mp4").exists());
        assertEquals(0, DataSupport.where("VideoID=?", "103").find(VideoListInfo.class).get(0).getDownloadState());
    }
}
