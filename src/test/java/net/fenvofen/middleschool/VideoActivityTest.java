/*
 * Tests VideoActivity on Robolectric with ShadowMediaPlayer. It covers video info and a list of
 * sibling videos fetched and cached in LitePal, streaming and local encrypted playback, and
 * full-screen handling. It also covers queueing downloads with DownloadService, flowers and
 * favourites, the popups, and time formatting. Each MediaPlayer created is recorded in players by
 * a listener registered before every test. Every source reports 5000 ms unless a test overrides
 * it. Videos 102 and 103 form the two-item list used throughout.
 */
package net.fenvofen.middleschool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import net.fenvofen.middleschool.bean.DownloadItem;
import net.fenvofen.middleschool.bean.VideoAtyBean;
import net.fenvofen.middleschool.bean.VideoListInfo;
import net.fenvofen.middleschool.service.DownloadService;
import net.fenvofen.middleschool.utils.SPBehavHelper;
import net.fenvofen.middleschool.utils.XorUtils;
import net.fenvofen.middleschool.video.VideoActivity;
import net.fenvofen.middleschool.view.HorizontalListView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The player, started with the extras VideoListAtyAdapter and VideoLoadedFragment give it. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest extends AppTestCase {
    /**
     * A streamed source is this prefix followed by the file name, for example STREAM +
     * "yw102.mp4".
     */
    private static final String STREAM = "http://video.example/Support/Download.aspx?DownloadVideo=";
    /**
     * playing() and the state checks look only at the first player, so switching videos is
     * expected to reuse it.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void mediaPlayers() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // MediaInfo(5000, 0) gives every source a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** As VideoListAtyAdapter opens a video row. */
    private static ActivityController<VideoActivity> fromList(int videoId) {
        // Gives the extras a list row passes: filePath "yw<id>.mp4", the id and type 1. It returns
        // the controller so tests can drive configuration changes and the lifecycle.
        return Robolectric.buildActivity(VideoActivity.class, new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("filePath", "yw" + videoId + ".mp4").putExtra("videoId", videoId).putExtra("type", 1)).setup();
    }

    private static VideoActivity loaded(int videoId) {
        VideoActivity a = fromList(videoId).get();
        // Brief text that is not empty means the info reply has been applied.
        waitFor(() -> text(a, R.id.txt_brief).length() > 0);
        return a;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(VideoActivity a, int id) {
        // Reads through the decor view, since the activity's own views live there.
        return text(a.getWindow().getDecorView(), id);
    }

    /** The shown popup window that holds the view. */
    private static View popup(int id) {
        // Popup windows are separate root views, not children of the activity's decor, so every
        // registered root is searched. It returns null when no shown view has the id, which tests
        // use to check that a popup closed.
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View v = wm.getRootView(name).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    private static int drawable(ImageView v) {
        // Gives the resource id the drawable was made from, so icons can be compared with
        // R.drawable values.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static VideoListInfo listRow(int videoId, int downloadState) {
        // Saves a list row with a chosen download state. In these tests 4 shows "已下载" and 2 shows
        // "下载中".
        VideoListInfo v = new VideoListInfo();
        v.setVideoID(videoId);
        v.setFilePath("yw" + videoId + ".mp4");
        v.setDownloadState(downloadState);
        v.save();
        return v;
    }

    private void playing(String source) {
        // toDataSource turns a path or URL into the same key the shadow stores, so sources compare
        // equal.
        waitFor(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED
                && DataSource.toDataSource(source).equals(players.get(0).getDataSource()));
    }

    @Test
    public void showsInfoAndBrothersAndStreamsAlsoInFullScreen() {
        ActivityController<VideoActivity> page = fromList(102);
        VideoActivity a = page.get();
        waitFor(() -> text(a, R.id.txt_brief).length() > 0);
        assertEquals("《岳阳楼记》朗读", text(a, R.id.txt_brief));
        assertTrue(text(a, R.id.txt_playnumber).matches("\\d+次播放"));
        assertTrue(text(a, R.id.txt_details).startsWith("范仲淹《岳阳楼记》"));
        HorizontalListView brothers = a.findViewById(R.id.horizon_listview);
        // The two siblings are 102 and 103.
        waitFor(() -> brothers.getChildCount() == 2);
        assertEquals("《出师表》朗读", text(brothers.getChildAt(1), R.id.tv_video));

        a.findViewById(R.id.iv_start).performClick();
        playing(STREAM + "yw102.mp4");
        // Once playback starts, the start button and the loading spinner are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.iv_start).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pb_videoaty_loading).getVisibility());

        // 全屏：页面自己处理横屏（manifest 的 configChanges），同一视频继续播放；返回键回到竖屏
        a.findViewById(R.id.iv_stretch).performClick();
        // Requesting landscape does not change the configuration under Robolectric, so the test
        // feeds a landscape configuration by hand.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        page.configurationChange(land);
        // The same instance means the page handled the change itself and was not recreated.
        assertSame(a, page.get());
        assertEquals(View.VISIBLE, a.findViewById(R.id.set_bar).getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Back is consumed in full screen and returns to portrait without finishing.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.iv_play).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
    }

    @Test
    public void offlineShowsTheCachedInfo() {
        ActivityController<VideoActivity> online = fromList(102);
        // Waits until the info has been cached in the VideoAtyBean table.
        waitFor(() -> DataSupport.where("videoId=?", "102").find(VideoAtyBean.class).size() == 1);
        String plays = text(online.get(), R.id.txt_playnumber);
        // The first page is destroyed so its requests cannot answer into the offline run.
        online.pause().stop().destroy();

        // A queue with no cache whose network throws NoConnectionError for every request, so any
        // info shown must come from the database.
        RequestQueue offline = new RequestQueue(new NoCache(), request -> { throw new NoConnectionError(); });
        offline.start();
        MyApplication.requestQueue = offline;
        try {
            VideoActivity a = loaded(102);
            assertEquals(plays, text(a, R.id.txt_playnumber));
            HorizontalListView brothers = a.findViewById(R.id.horizon_listview);
            waitFor(() -> brothers.getChildCount() == 2);

            // Video 103 was never cached, so its page can only report that there is no internet.
            fromList(103);
            waitFor(() -> a.getString(R.string.app_havenointernet).equals(ShadowToast.getTextOfLatestToast()));

            // no network and nothing downloaded: nothing plays, so the preview stays and no spinner turns
            shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            a.findViewById(R.id.iv_start).performClick();
            assertEquals(View.GONE, a.findViewById(R.id.pb_videoaty_loading).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.iv_videoaty_preview).getVisibility());
        } finally {
            offline.stop();
        }
    }

    @Test
    public void localPlayDecryptsAndEncryptsAgainAtTheEnd() throws Exception {
        // The file is written plain and then encrypted in place, as a finished download is kept.
        File file = new File(Environment.getExternalStorageDirectory(), ".fenvofen/middleschool/video/yw102.mp4");
        file.getParentFile().mkdirs();
        byte[] plain = new byte[8000];
        new Random(1).nextBytes(plain);
        Files.write(file.toPath(), plain);
        XorUtils.encryptFile(file.getPath());
        // as VideoLoadedFragment opens a downloaded video
        VideoActivity a = Robolectric.buildActivity(VideoActivity.class, new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("filePath", "yw102.mp4").putExtra("localfilePath", file.getPath())
                .putExtra("videoId", 102).putExtra("type", 2)).setup().get();

        a.findViewById(R.id.iv_start).performClick();
        playing(file.getPath());
        // While it plays, the file on disk holds the plain bytes again.
        assertArrayEquals(plain, Files.readAllBytes(file.toPath()));

        // Six seconds passes the 5000 ms duration, so completion runs. The file is encrypted again
        // and the player paused, and decrypting gives back the original bytes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor(() -> XorUtils.isEncrypted(file.getPath()));
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        XorUtils.decryptFile(file.getPath());
        assertArrayEquals(plain, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void localFileNotThereYetOrBroken() throws Exception {
        // queued for download, not started: no saved path yet
        DownloadItem item = new DownloadItem();
        item.setVideoID(102);
        item.setFilename("yw102.mp4");
        item.save();
        VideoActivity a = loaded(102);
        a.findViewById(R.id.iv_start).performClick();
        // The item has no savedPath, so playing reports that the local video does not exist and
        // the spinner stays hidden.
        assertEquals("本地视频不存在,请重新下载", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.pb_videoaty_loading).getVisibility());

        // a file the player rejects that is longer than the recorded size keeps its last bytes
        File file = new File(Environment.getExternalStorageDirectory(), "yw102.mp4");
        byte[] bytes = new byte[1200];
        new Random(2).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        ContentValues started = new ContentValues();
        started.put("savedPath", file.getPath());
        // With a recorded total of 1000 and a 1200-byte file, the test expects the last 1000
        // bytes, indexes 200 to 1199, to remain after the failure.
        started.put("total", 1000);
        DataSupport.updateAll(DownloadItem.class, started, "VideoID=?", "102");
        // The shadow throws this IOException when the path is set as the data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.getPath()), new IOException("broken"));
        loaded(102).findViewById(R.id.iv_start).performClick();
        waitFor(() -> "抱歉，视频播放失败,请重新下载此视频".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Arrays.copyOfRange(bytes, 200, 1200), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void flowerIsKeptOnlyWhenTheServerSaysTAndFavouriteToggles() {
        // A list row must exist so the favourite toggle has a row to update.
        listRow(102, 0);
        VideoActivity a = loaded(102);
        a.findViewById(R.id.iv_praise).performClick();
        // The flower flag is stored under "videoflower" plus the id, and the icon changes to
        // video_flower2.
        waitFor(() -> SPBehavHelper.getBoolean(a, "videoflower102"));
        assertEquals(R.drawable.video_flower2, drawable(a.findViewById(R.id.iv_praise)));

        a.findViewById(R.id.iv_collect).performClick();
        assertTrue(DataSupport.where("VideoID=?", "102").find(VideoListInfo.class).get(0).isFavor());
        // A new page reads both flags back: the flower icon and the favourite shown on
        // iv_collect2. Tapping iv_collect2 clears the favourite.
        VideoActivity again = loaded(102);
        assertEquals(R.drawable.video_flower2, drawable(again.findViewById(R.id.iv_praise)));
        assertEquals(R.drawable.video_favor2, drawable(again.findViewById(R.id.iv_collect2)));
        again.findViewById(R.id.iv_collect2).performClick();
        assertFalse(DataSupport.where("VideoID=?", "102").find(VideoListInfo.class).get(0).isFavor());

        // the server answers F for a video it does not know
        VideoActivity unknown = fromList(999).get();
        List<String> done = new ArrayList<>();
        // Records finished request URLs so the test can wait for the rating request before
        // checking that no flag was stored.
        MyApplication.requestQueue.addRequestFinishedListener(request -> done.add(request.getUrl()));
        unknown.findViewById(R.id.iv_praise).performClick();
        waitFor(() -> done.stream().anyMatch(url -> url.contains("VideoRatting")));
        assertFalse(SPBehavHelper.getBoolean(unknown, "videoflower999"));
    }

    @Test
    public void downloadQueuesTheVideoAndAsksBeforeDownloadingAgain() {
        // State 4 reads as downloaded, yet tapping download still saves a DownloadItem and starts
        // the service with id, name and type "video".
        listRow(102, 4);
        VideoActivity a = loaded(102);
        assertEquals("已下载", text(a, R.id.txt_download));
        a.findViewById(R.id.iv_download).performClick();
        DownloadItem item = DataSupport.where("VideoID=?", "102").find(DownloadItem.class).get(0);
        assertEquals("yw102.mp4", item.getFilename());
        assertEquals("《岳阳楼记》朗读", item.getTitle());
        assertEquals("v102_s.png", item.getIconPath());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(102, service.getIntExtra("id", 0));
        assertEquals("yw102.mp4", service.getStringExtra("name"));
        assertEquals("video", service.getStringExtra("type"));
        assertEquals("下载中", text(a, R.id.txt_download));

        // once the service has started the task, a second tap asks before downloading again
        ContentValues started = new ContentValues();
        // A set taskId is what marks the task as started by the service.
        started.put("taskId", "t102");
        DataSupport.updateAll(DownloadItem.class, started, "VideoID=?", "102");
        a.findViewById(R.id.iv_download).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("视频已存在下载列表,您确定要重新下载吗？", shadowOf(prompt).getTitle().toString());
        // Confirming starts over. There is still exactly one item, now with no taskId, the list
        // row goes back to state 0, and the service is started again.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        List<DownloadItem> items = DataSupport.where("VideoID=?", "102").find(DownloadItem.class);
        assertEquals(1, items.size());
        assertNull(items.get(0).getTaskId());
        assertEquals(0, DataSupport.where("VideoID=?", "102").find(VideoListInfo.class).get(0).getDownloadState());
        assertEquals(102, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("id", 0));
    }

    @Test
    public void moreAndDetailsPopups() {
        // System brightness of 100 is where the popup's bar should start.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        VideoListInfo row = listRow(102, 0);
        VideoActivity a = loaded(102);
        a.findViewById(R.id.iv_more).performClick();
        assertEquals("下载", text(popup(R.id.tv_download), R.id.tv_download));
        SeekBar bright = (SeekBar) popup(R.id.bright_seekbar);
        assertEquals(100, bright.getProgress());
        // A progress of 51 is applied as 0.2, which is 51 out of 255.
        shadowOf(bright).getOnSeekBarChangeListener().onProgressChanged(bright, 51, true);
        assertEquals(0.2f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        SeekBar volume = (SeekBar) popup(R.id.volume_seekbar);
        // The volume bar sets the music stream volume directly.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
        assertEquals(3, a.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));

        // The popup's download row queues the video and starts the service, as the download icon
        // does.
        popup(R.id.download_layout).performClick();
        assertEquals("yw102.mp4", DataSupport.where("VideoID=?", "102").find(DownloadItem.class).get(0).getFilename());
        assertEquals(102, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("id", 0));
        a.findViewById(R.id.iv_more).performClick();
        assertNull(popup(R.id.tv_download));

        // With state 2 the row reads "下载中", and a tap only shows a toast and starts no service.
        row.setDownloadState(2);
        row.save();
        a.findViewById(R.id.iv_more).performClick();
        waitFor(() -> "下载中".equals(text(popup(R.id.tv_download), R.id.tv_download)));
        popup(R.id.download_layout).performClick();
        assertEquals("视频已存在下载列表，请亲耐心等待。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        a.findViewById(R.id.iv_more).performClick();

        a.findViewById(R.id.details_layout).performClick();
        assertTrue(text(popup(R.id.tv_popupwindow_detail), R.id.tv_popupwindow_detail).startsWith("范仲淹《岳阳楼记》"));
        popup(R.id.ib_popdetail_close).performClick();
        assertNull(popup(R.id.tv_popupwindow_detail));
    }

    @Test
    public void horizontalListAndPlaylistTapsPlayThatVideo() {
        VideoActivity a = loaded(102);
        HorizontalListView brothers = a.findViewById(R.id.horizon_listview);
        // Waits for layout so the second child has a size, then aims at its centre.
        waitFor(() -> brothers.getChildCount() == 2 && brothers.getChildAt(1).getWidth() > 0);
        View second = brothers.getChildAt(1);
        float x = second.getLeft() + second.getWidth() / 2f, y = second.getTop() + second.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point act as a tap, delivered as raw touch events to
        // the list.
        brothers.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        brothers.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> text(a, R.id.txt_brief).equals("《出师表》朗读"));
        assertTrue(text(a, R.id.txt_details).startsWith("诸葛亮《出师表》"));
        playing(STREAM + "yw103.mp4");

        // The playlist popup lists both videos. Tapping the first switches back to 102, closes the
        // popup and streams it.
        a.findViewById(R.id.iv_list).performClick();
        ListView list = (ListView) popup(R.id.lst_vedio_play);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("《岳阳楼记》朗读", text(list.getChildAt(0), R.id.txt_list_item));
        list.getChildAt(0).performClick();
        waitFor(() -> text(a, R.id.txt_brief).equals("《岳阳楼记》朗读"));
        assertNull(popup(R.id.lst_vedio_play));
        playing(STREAM + "yw102.mp4");
    }

    @Test
    public void playbackGoesOnFromWhereItWasWhenTheSurfaceComesBack() {
        VideoActivity a = loaded(102);
        a.findViewById(R.id.iv_start).performClick();
        playing(STREAM + "yw102.mp4");
        // Moves the clock 2 s so the position reaches about 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the app goes to the background and back: the surface is destroyed and made again
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.surface)).getFakeSurfaceHolder();
        // Every callback sees the surface destroyed and made again. Playback must resume from 2000
        // ms or later, not from 0.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceDestroyed(holder);
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        waitFor(() -> players.get(0).getState() == ShadowMediaPlayer.State.STARTED && players.get(0).getCurrentPositionRaw() >= 2000);
    }

    @Test
    public void aPickedDownloadedVideoPlaysItsFileAndEndsRightAfterAnEarlierError() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), ".fenvofen/middleschool/video/yw103.mp4");
        file.getParentFile().mkdirs();
        byte[] plain = new byte[8000];
        new Random(3).nextBytes(plain);
        Files.write(file.toPath(), plain);
        XorUtils.encryptFile(file.getPath());
        DownloadItem item = new DownloadItem();
        item.setVideoID(103);
        item.setFilename("yw103.mp4");
        item.save();
        ContentValues saved = new ContentValues();
        saved.put("savedPath", file.getPath());
        // A savedPath on 103's item marks it as downloaded to this encrypted file.
        DataSupport.updateAll(DownloadItem.class, saved, "VideoID=?", "103");
        VideoActivity a = loaded(102);
        a.findViewById(R.id.iv_start).performClick();
        playing(STREAM + "yw102.mp4");
        // An error with what=1, extra=0 is raised on the player, and the later switch and
        // completion must still work after it.
        players.get(0).invokeErrorListener(1, 0);

        // the playlist's second video has been downloaded: its file plays, not the stream
        a.sendBroadcast(new Intent("net.fenvofen.middleschool.playlistposition").putExtra("position", 1));
        waitFor(() -> text(a, R.id.txt_brief).equals("《出师表》朗读"));
        playing(file.getPath());
        // at its end it is rewound, paused and encrypted again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor(() -> XorUtils.isEncrypted(file.getPath()));
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        // After completion the source is still the local file.
        assertEquals(DataSource.toDataSource(file.getPath()), players.get(0).getDataSource());
    }

    @Test
    public void olderSystemStreamsTheDownloadAddressWhenNotRedirected() {
        VideoActivity a = loaded(102);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 13 by reflection and restored in finally, since the static field is
        // shared by all tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
        try {
            a.sendBroadcast(new Intent("net.fenvofen.middleschool.playlistposition").putExtra("position", 1));
            playing(STREAM + "yw103.mp4");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void lengthOfAnHourOrMoreShowsItsHoursInChinasTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        // The zone is fixed for the formatting checks and restored afterwards.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // 3,725,000 ms is 1 h 2 min 5 s, shown as "01:02:05".
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_725_000, 0));
            VideoActivity a = loaded(102);
            a.findViewById(R.id.iv_start).performClick();
            playing(STREAM + "yw102.mp4");
            // the once-a-second tick may already have rewritten the position part
            waitFor(() -> text(a, R.id.textView_showTime).endsWith("/01:02:05"));
            // 3,630,000 ms is 1 h 0 min 30 s. 125,000 ms is under an hour, so it has no hours
            // part: "02:05".
            assertEquals("01:00:30", a.getShowTime(3_630_000));
            assertEquals("02:05", a.getShowTime(125_000));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
