/*
 * Drives DownloadService under Robolectric against StubServer and checks the results through
 * LitePal rows. queued writes the two rows a download needs; stored and state read back
 * DownloadItem status and VideoListInfo downloadState; send broadcasts control actions by task id.
 * The tests poll with waitFor because the downloads run on other threads. Status codes seen here:
 * DownloadItem 2 running, 4 paused, 16 finished; VideoListInfo 2 downloading, 1 paused, 4
 * downloaded, the same codes MorePopWindow labels.
 */
package net.fenvofen.middleschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.io.File;
import net.fenvofen.middleschool.bean.DownloadItem;
import net.fenvofen.middleschool.bean.VideoListInfo;
import net.fenvofen.middleschool.service.DownloadService;
import net.fenvofen.middleschool.utils.XorUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 下载服务：排队下载、进度与状态、加密、暂停/继续/删除广播、空闲时停止。 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DownloadService> service;

    @After
    public void stopService() {
        // Destroying the service after each test keeps it from running on into the next test.
        if (service != null) service.destroy();
    }

    /** What the list's download button saves: the video's row and its download record (status 0). */
    static void queued(int videoId, String file) {
        VideoListInfo v = new VideoListInfo();
        v.setVideoID(videoId);
        v.setFilePath(file);
        v.save();
        DownloadItem d = new DownloadItem();
        d.setVideoID(videoId);
        d.setFilename(file);
        d.setTitle("v" + videoId);
        d.save();
    }

    static DownloadItem stored(int videoId) {
        // get(0) throws IndexOutOfBoundsException when no row exists, so each test calls queued
        // first.
        return DataSupport.where("VideoID=?", String.valueOf(videoId)).find(DownloadItem.class).get(0);
    }

    private static int state(int videoId) {
        return DataSupport.where("VideoID=?", String.valueOf(videoId)).find(VideoListInfo.class).get(0).getDownloadState();
    }

    private void send(String action, String taskId) {
        // The action is the common prefix plus a suffix such as pause or resume, and the task id
        // goes in the taskid extra.
        app.sendBroadcast(new Intent("net.fenvofen.middleschool.video_download_" + action).putExtra("taskid", taskId));
    }

    @Test
    public void queuedVideoDownloadsEncryptedThenServiceStopsWhenIdle() {
        queued(102, "yw102.mp4");
        Intent intent = new Intent(app, DownloadService.class).putExtra("id", 102).putExtra("name", "yw102.mp4").putExtra("type", "video");
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1.
        service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        waitFor(() -> stored(102).getStatus() == 2);
        assertEquals(2, state(102));
        waitFor(() -> stored(102).getStatus() == 16);
        DownloadItem d = stored(102);
        // StubServer serves 65536 bytes for this file, so the total and the finished count both
        // reach that size.
        assertEquals(65536, d.getTotal());
        assertEquals(65536, d.getFinished());
        assertEquals(4, state(102));
        File file = new File(d.getSavedPath());
        // The test takes a file length above the 65536 downloaded bytes as the sign that the
        // encrypted form has been written, and only then checks isEncrypted.
        waitFor(() -> file.length() > 65536);
        assertTrue(XorUtils.isEncrypted(file.getPath()));

        // nothing running or paused: the countdown (20 ticks of 1.5 s) ends in stopSelf; start it at its last tick
        ReflectionHelpers.setField(service.get(), "COUNTDOWN", 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void pauseResumeAndDeleteBroadcasts() {
        queued(102, "yw102.mp4");
        queued(103, "yw103.mp4");
        service = Robolectric.buildService(DownloadService.class).create();
        // Created without a start intent, the service picks up the queued records by itself; the
        // wait ends once record 102 has the task id that the broadcasts need.
        waitFor(() -> stored(102).getTaskId() != null);
        String id = stored(102).getTaskId();
        send("pause", id);
        waitFor(() -> stored(102).getStatus() == 4);
        // A pause shows as status 4 on the download record and as state 1 on the video row.
        assertEquals(1, state(102));

        // while one is paused another may run, but then the paused one may not resume
        Intent select = new Intent("net.fenvofen.middleschool.video_download_user_select_download").putExtra("id", 103);
        // The user_select action, with the video id in the id extra, starts 103 while 102 is
        // paused.
        app.sendBroadcast(select);
        waitFor(() -> stored(103).getStatus() == 2);
        send("resume", id);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // A resume is refused with this toast while another task runs, and 102 stays paused at
        // status 4.
        assertEquals("亲，同一时刻只能下载一个任务。", ShadowToast.getTextOfLatestToast());
        assertEquals(4, stored(102).getStatus());
        waitFor(() -> stored(103).getStatus() == 16);
        // Once 103 has finished, the same resume goes through.
        send("resume", id);
        waitFor(() -> stored(102).getStatus() == 2 && state(102) == 2);
        waitFor(() -> stored(102).getStatus() == 16);

        String path = stored(102).getSavedPath();
        // Deletion takes an array of task ids in the taskids extra, and the test checks that the
        // file is removed and the task is gone from MyApplication.downloadMan.
        app.sendBroadcast(new Intent("net.fenvofen.middleschool.video_download_delete").putExtra("taskids", new String[] {id}));
        waitFor(() -> !new File(path).exists());
        assertNull(MyApplication.downloadMan.findDownloadTaskById(id));
    }
}
