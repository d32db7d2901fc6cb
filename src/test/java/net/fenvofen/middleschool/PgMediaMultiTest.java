/*
 * Tests the audio page, which is opened with a title, a comma-separated MediaFileIDs list and a
 * MediaID. The page fetches media info and builds one row per valid file in linerFiles, each with
 * a play button, a download or delete button and an info label. It keeps one MediaPlayer, which
 * moves on to the next downloaded row when a file ends. Downloads run one at a time: clicking a
 * second row while one runs marks it queued, and it starts when the first ends, whether that ends
 * in success or failure. Without the server the page falls back to a copy cached in the
 * MediaFileInfo preferences, and MediaServerIP is restored after each test.
 */
package net.fenvofen.middleschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** 音频资料（PgMediaMulti）：由宿主带 Title、MediaFileIDs、MediaID 打开。 */
@RunWith(RobolectricTestRunner.class)
public class PgMediaMultiTest extends AppTestCase {

    /**
     * Captured when the class loads so the value can be put back after tests that point
     * MediaServerIP elsewhere.
     */
    static final String SERVER_IP = Helper.MediaServerIP;
    String media;

    @Before
    public void mediaFolder() {
        // Asked for before any page has run, so the path is the one a fresh install uses.
        media = Helper.getMediaPath(RuntimeEnvironment.getApplication()); // 新安装：PgMain 未运行过
    }

    @After
    public void restoreServer() {
        Helper.MediaServerIP = SERVER_IP;
    }

    /**
     * rows is the expected number of file rows. The wait also needs the content label to leave its
     * loading text, so both the list and the description have arrived.
     */
    static PgMediaMulti open(String ids, int mediaId, int rows) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PgMediaMulti.class)
                .putExtra("Title", "英语听力").putExtra("MediaFileIDs", ids).putExtra("MediaID", mediaId);
        PgMediaMulti a = Robolectric.buildActivity(PgMediaMulti.class, intent).setup().get();
        waitFor(() -> a.linerFiles.getChildCount() == rows && !text(a, R.id.lblContent).startsWith("正在加载"));
        return a;
    }

    static String text(PgMediaMulti a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Button button(PgMediaMulti a, int row, int i) { // i: 0 播放，1 下载/删除
        // Child 1 of each row is a LinearLayout holding the play button, the download or delete
        // button and the info label, in that order.
        return (Button) ((LinearLayout) ((LinearLayout) a.linerFiles.getChildAt(row)).getChildAt(1)).getChildAt(i);
    }

    static String info(PgMediaMulti a, int row) {
        return ((TextView) ((LinearLayout) ((LinearLayout) a.linerFiles.getChildAt(row)).getChildAt(1)).getChildAt(2))
                .getText().toString();
    }

    /**
     * Creates empty files and registers a 60000 ms duration for each path with ShadowMediaPlayer,
     * so the page treats them as downloaded and the player can play them.
     */
    void audio(String... names) throws Exception {
        for (String name : names) {
            new File(media + name).createNewFile();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media + name), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @Test
    public void listsDownloadsWithProgressQueuesTheNextAndDeletes() throws Exception {
        PgMediaMulti a = open("11,12", 1, 2);
        assertTrue(text(a, R.id.lblContent).startsWith("九年级英语听力训练"));
        assertEquals("未下载：20480", info(a, 0));
        // Play stays disabled until the file exists locally.
        assertFalse(button(a, 0, 0).isEnabled());

        button(a, 0, 1).performClick();
        File first = new File(media + "ting_li_1.mp3");
        // Polls the file size for up to 10 s, because the download thread writes the file before
        // the main thread learns that it finished.
        for (long end = System.currentTimeMillis() + 10000; first.length() < 20480 && System.currentTimeMillis() < end; )
            Thread.sleep(5);
        assertEquals(20480, first.length()); // 下载线程写完了，进度消息还在主线程队列里，下载未结束
        // Clicked while the page still counts the first download as running, so this row must be
        // queued.
        button(a, 1, 1).performClick();
        assertEquals("排队", button(a, 1, 1).getText().toString());
        while (info(a, 0).startsWith("未下载")) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(info(a, 0).startsWith("下载中： "));

        waitFor(() -> info(a, 1).equals("已下载"));
        assertEquals("已下载", info(a, 0));
        // 30720 bytes is the size served for the second file.
        assertEquals(30720, new File(media + "ting_li_2.mp3").length());
        assertTrue(ShadowToast.showedToast("听力训练 第二段 短文 下载完成！"));
        assertTrue(button(a, 1, 0).isEnabled());

        button(a, 1, 1).performClick(); // 删除
        assertFalse(new File(media + "ting_li_2.mp3").exists());
        assertEquals("下载", button(a, 1, 1).getText().toString());
        assertFalse(button(a, 1, 0).isEnabled());
        assertEquals("未下载", info(a, 1));
    }

    @Test
    public void playsPausesSeeksGoesOnToTheNextAndStopsOnBack() throws Exception {
        audio("ting_li_1.mp3", "ting_li_2.mp3");
        PgMediaMulti a = open("11,12", 1, 2);
        Button main = a.findViewById(R.id.btnPlay);
        SeekBar bar = a.findViewById(R.id.sbBar);
        button(a, 0, 0).performClick();
        MediaPlayer player = a.player;
        assertTrue(player.isPlaying());
        assertEquals("听力训练 第一段 对话", text(a, R.id.lblTitle));
        assertEquals("运行", button(a, 0, 0).getText().toString());

        // After 30 s of a 60 s file the label shows the halfway point and the bar shows 50, so the
        // bar runs from 0 to 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> text(a, R.id.lblMediaInfo).equals("00:30/01:00")); // 每秒一次的进度
        assertEquals(50, bar.getProgress());
        main.performClick();
        assertFalse(player.isPlaying());
        assertEquals("播放", main.getText().toString());
        // Progress 75 of 100 on a 60000 ms file seeks to 45000 ms when tracking stops.
        bar.setProgress(75);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45000, player.getCurrentPosition());
        main.performClick();
        assertTrue(player.isPlaying());

        // From 45 s, 16 s more passes the end at 60 s; completion starts row 1 and resets row 0's
        // button text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); // 放完，接着放下一个
        assertEquals("听力训练 第二段 短文", text(a, R.id.lblTitle));
        assertEquals("运行", button(a, 1, 0).getText().toString());
        assertEquals("播放", button(a, 0, 0).getText().toString());
        assertTrue(player.isPlaying());

        a.findViewById(R.id.img_back).performClick(); // 标题栏的返回与返回键一样停止播放
        assertFalse(player.isPlaying());
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusesAPathOutsideTheMediaFolderAndTheOtherRowsStillWork() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media + "ting_li_1.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Id 91 points outside the media folder, so the page shows an error toast and builds only
        // the row for 11, which is why rows is 1.
        PgMediaMulti a = open("11,91", 1, 1); // 91: ../outside.mp3
        assertTrue(ShadowToast.showedToast("媒体文件信息错误！"));

        button(a, 0, 1).performClick();
        waitFor(() -> info(a, 0).equals("已下载"));
        button(a, 0, 0).performClick();
        assertTrue(a.player.isPlaying());
        // 61 s passes the end of the only file; with nothing after it the player stops without an
        // error toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // 放完：后面没有可放的
        assertFalse(a.player.isPlaying());
        assertFalse(ShadowToast.showedToast("出错了，无法播放！"));
        a.findViewById(R.id.img_back).performClick();
    }

    @Test
    public void downloadsStartOneAtATimeAndEndOnEveryReply() throws Exception {
        // Caches a list for id 77 that includes a file path with a space; the page uses it because
        // the server has nothing for 77.
        RuntimeEnvironment.getApplication().getSharedPreferences("MediaFileInfo", Context.MODE_PRIVATE).edit()
                .putString("77", "[{\"FilePath\":\"ting li.mp3\",\"Name\":\"带空格\",\"FileSize\":100},"
                        + "{\"FilePath\":\"ting_li_1.mp3\",\"Name\":\"第一段\",\"FileSize\":20480}]").commit();
        PgMediaMulti a = open("77", 1, 2); // 服务器没有 77，用缓存的列表
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("video.example"), 0), 0);
        // Answers 200 with 100 bytes and no announced length, where 0 means chunked, only when the
        // query asks for the spaced name; anything else gets 404 with -1, which means no body.
        server.createContext("/", ex -> { // 只有带空格的那个文件，不报长度；别的 404
            boolean found = "filename=ting li.mp3".equals(ex.getRequestURI().getQuery());
            ex.sendResponseHeaders(found ? 200 : 404, found ? 0 : -1);
            if (found) ex.getResponseBody().write(new byte[100]);
            ex.close();
        });
        server.start();
        try {
            // Downloads read the static Helper.MediaServer, so this sends them to the local
            // server.
            Helper.MediaServer = "http://video.example:" + server.getAddress().getPort();
            button(a, 0, 1).performClick();
            button(a, 1, 1).performClick(); // 紧接着点第二个
            assertEquals("排队", button(a, 1, 1).getText().toString());
            waitFor(() -> info(a, 0).equals("已下载"));
            assertEquals(100, new File(media + "ting li.mp3").length());
            // The queued second download starts after the first ends and fails on the 404, after
            // which its button is enabled again.
            waitFor(() -> info(a, 1).equals("网络故障！")); // 排队的接着下，服务器答 404
            assertTrue(button(a, 1, 1).isEnabled());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withoutTheServerShowsTheCachedCopyOrSaysSo() {
        // The first open, with the server reachable, fills the cache for id 21. The second open,
        // with MediaServerIP unreachable and MediaServer cleared, must show that cached copy.
        open("21", 2, 1);
        Helper.MediaServerIP = "http://localhost:1/MediaServerIP.aspx"; // 服务器不应答
        Helper.MediaServer = null;
        PgMediaMulti a = open("21", 2, 1);
        assertTrue(text(a, R.id.lblContent).startsWith("初中语文名篇朗读"));
        assertEquals("未下载：25600", info(a, 0));

        // The download has no server to go to, so it fails at once and leaves no file behind.
        button(a, 0, 1).performClick();
        waitFor(() -> info(a, 0).equals("网络故障！"));
        assertTrue(button(a, 0, 1).isEnabled());
        assertFalse(new File(media + "bei_ying.mp3").exists());

        // Id 99 is neither on the server nor in the cache, so the page builds no rows and shows a
        // retry message and a toast.
        PgMediaMulti b = open("99", 9, 0);
        waitFor(() -> text(b, R.id.lblMediaInfo).equals("未获得媒体信息，请重试")
                && ShadowToast.showedToast("未能获得资料，请检查网络连接！"));
    }
}
