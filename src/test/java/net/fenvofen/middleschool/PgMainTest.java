/*
 * Starts the launcher page and walks its parts: the video category grid, the paper list that goes
 * from subjects to titles, the collect and download shortcuts, and the function list whose items
 * open settings, help, collections and dictionary search. The categories load in the background,
 * and starting the page creates the app and media folders. Settings open for a result with request
 * code 1, and on return the page chooses its theme again from the saved settings even when the
 * result code is 0. A second test sends the page's own broadcast action with an index extra to
 * show a message, start the package installer or finish.
 */
package net.fenvofen.middleschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;
import java.io.File;
import net.fenvofen.middleschool.video.VideoCollectionAty;
import net.fenvofen.middleschool.video.VideoDownloadAty;
import net.fenvofen.middleschool.video.VideoListAty;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PgMainTest extends AppTestCase {

    @Test
    public void launcherShowsCategoriesSubjectsTitlesAndOpensFunctions() {
        Context app = RuntimeEnvironment.getApplication();
        // Built from the real launch intent so the page starts as it does from the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        PgMain main = (PgMain) Robolectric.buildActivity(PgMain.class, launch).setup().get();
        ShadowActivity shadow = shadowOf(main);

        GridView videos = main.findViewById(R.id.gv_video_main);
        // The grid fills in the background, and the test data gives 3 categories.
        waitFor(() -> videos.getAdapter().getCount() == 3);
        // getView builds a new cell for position 1. Clicking its background opens the list for
        // that category with its name and VideoSortID 2.
        videos.getAdapter().getView(1, null, videos).findViewById(R.id.re_videomain_item_bag).performClick();
        Intent sort = shadow.getNextStartedActivity();
        assertEquals(VideoListAty.class.getName(), sort.getComponent().getClassName());
        assertEquals("数学", sort.getStringExtra("Name"));
        assertEquals(2, sort.getIntExtra("VideoSortID", 0));
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".fenvofen/recite").isDirectory());
        assertTrue(new File(Helper.getMediaPath(main)).isDirectory());

        // 科目 → 标题（按Sorting），返回键回到科目
        ListView papers = main.findViewById(R.id.list_testpaper);
        // The list shows 9 subjects; clicking the first replaces them with its 3 titles, ordered
        // by Sorting. onBackPressed returns to the subjects instead of finishing, which is why the
        // next click at position 2 picks a subject again.
        assertEquals(9, papers.getAdapter().getCount());
        shadowOf(papers).performItemClick(0);
        assertEquals(3, papers.getAdapter().getCount());
        assertEquals("古诗文默写（一）", papers.getAdapter().getItem(0));
        assertEquals("现代文阅读", papers.getAdapter().getItem(2));
        main.onBackPressed();
        shadowOf(papers).performItemClick(2);
        assertEquals("一元二次方程", papers.getAdapter().getItem(0));

        main.findViewById(R.id.main3_ll_collect).performClick();
        assertEquals(VideoCollectionAty.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.main3_ll_download).performClick();
        assertEquals(VideoDownloadAty.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        ListView functions = main.findViewById(R.id.list_function);
        shadowOf(functions).performItemClick(0);
        assertEquals(PgSet.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // The settings start was also recorded as for-result, which supplies the request code and
        // the intent answered below.
        IntentForResult set = shadow.getNextStartedActivityForResult();
        assertEquals(1, set.requestCode);
        // positions and opens are parallel arrays: item 1 opens help, item 2 collections and item
        // 8 dictionary search.
        int[] positions = { 1, 2, 8 };
        Class<?>[] opens = { PgHelp.class, VideoCollectionAty.class, PgDictionaryChars.class };
        for (int i = 0; i < opens.length; i++) {
            shadowOf(functions).performItemClick(positions[i]);
            assertEquals(opens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(functions).performItemClick(3); // 音频资料：本版本没有页面
        assertNull(shadow.getNextStartedActivity());

        // 设置页切换夜间模式、状态栏时重开自己，本页收到的结果是0：仍按保存的设置重新选择主题
        Helper.setNightMode(1, main);
        Helper.setStateBar(0, main);
        shadow.receiveResult(set.intent, 0, new Intent());
        waitFor(() -> Helper.mThemeId != -1);
        assertEquals(R.style.NightTheme, Helper.mThemeId);
        assertEquals(0, Helper.showStateBar);
    }

    @Test
    public void updateBroadcastsShowMessageInstallAndFinish() {
        PgMain main = Robolectric.buildActivity(PgMain.class).setup().get();
        // Index 1 carries msg, shown as a toast; index 3 carries filePath for a view intent typed
        // as a package archive; index 2 finishes the page. The broadcasts are handled
        // asynchronously, hence a wait after each one.
        main.sendBroadcast(new Intent("android.intent.action.PgMain").putExtra("index", 1).putExtra("msg", "现在使用的是最新版本"));
        waitFor(() -> "现在使用的是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        main.sendBroadcast(new Intent("android.intent.action.PgMain").putExtra("index", 3).putExtra("filePath", "/x/new.apk"));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("/x/new.apk", install.getData().getPath());
        assertEquals("application/vnd.android.package-archive", install.getType());
        main.sendBroadcast(new Intent("android.intent.action.PgMain").putExtra("index", 2));
        waitFor(main::isFinishing);
    }
}
