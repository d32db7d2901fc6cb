/*
 * Drives the media-cache folder picker on Robolectric's fake external storage and checks the whole
 * flow. The list shows only visible folders, after a parent-folder entry. Selecting a folder is
 * allowed only when it is empty. The new-folder button creates a fixed-name folder and enters it.
 * Choosing a folder moves the cached files there and updates Helper's media path. The second test
 * removes a folder after the picker has entered it.
 */
package net.fenvofen.middleschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PgMediaPathTest extends AppTestCase {

    /**
     * Builds the row view straight from the adapter and joins its title and say texts. The folder
     * "Music" with the note "(音乐)" reads "Music(音乐)", and a row with an empty say reads as just
     * its title.
     */
    private static String row(ListView list, int position) {
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(R.id.title)).getText() + "" + ((TextView) v.findViewById(R.id.say)).getText();
    }

    @Test
    public void browseNewFolderAndChooseItMovesCache() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File root = Environment.getExternalStorageDirectory();
        // Three folders and one file are created, but ".hidden" and note.txt must not be listed,
        // so the expected count of 3 includes the parent entry.
        new File(root, "Music").mkdirs();
        new File(root, ".hidden").mkdirs();
        new File(root, "abc").mkdirs();
        new File(root, "note.txt").createNewFile();
        File cache = new File(Helper.getMediaPath(app));
        cache.mkdirs();
        // A file in the current cache folder is what the final select is expected to move.
        Files.write(new File(cache, "1.mp3").toPath(), new byte[] { 1, 2, 3 });

        PgMediaPath page = Robolectric.buildActivity(PgMediaPath.class, new Intent(app, PgMediaPath.class)).setup().get();
        ListView list = page.findViewById(R.id.lvList);
        TextView current = page.findViewById(R.id.lblCachePath);
        // 只列出文件夹，隐藏的不列，附用途说明
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("返回上级目录", row(list, 0));
        assertEquals("Music(音乐)", row(list, 1));
        assertEquals("abc", row(list, 2));

        // The starting folder is the storage root, which holds entries, so it is refused under the
        // empty-folder rule.
        page.findViewById(R.id.btnSelect).performClick();
        assertEquals("错误：只能选择没有任何内容的文件夹做为缓存文件夹！", ShadowToast.getTextOfLatestToast());

        shadowOf(list).performItemClick(2);
        // The label puts an extra slash before the absolute path, so the expected text is "/"
        // followed by root.
        assertEquals("/" + root + "/abc", current.getText().toString());
        page.findViewById(R.id.btnNew).performClick();
        assertEquals("/" + root + "/abc/中考必备音频资料", current.getText().toString());
        shadowOf(list).performItemClick(0); // 返回上级
        assertEquals("中考必备音频资料", row(list, 1));
        // The folder of that name now exists under abc, so a second create in the same place is
        // refused.
        page.findViewById(R.id.btnNew).performClick(); // 已存在
        assertEquals("错误：无法在此文件夹下新建，请更换一个位置！", ShadowToast.getTextOfLatestToast());

        shadowOf(list).performItemClick(1);
        page.findViewById(R.id.btnSelect).performClick();
        File chosen = new File(root, "abc/中考必备音频资料");
        assertTrue(new File(chosen, "1.mp3").exists());
        // The stored path keeps both the leading extra slash and a trailing slash.
        assertEquals("/" + chosen + "/", Helper.getMediaPath(app));
        assertEquals(2, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }

    @Test
    public void refusesAFolderThatCannotBeListed() {
        Context app = RuntimeEnvironment.getApplication();
        File gone = new File(Environment.getExternalStorageDirectory(), "gone");
        gone.mkdirs();
        PgMediaPath page = Robolectric.buildActivity(PgMediaPath.class, new Intent(app, PgMediaPath.class)).setup().get();
        // Position 0 is the parent entry, so position 1 is "gone", the only folder in the root.
        shadowOf((ListView) page.findViewById(R.id.lvList)).performItemClick(1);
        gone.delete(); // 进入后文件夹没了，列不出内容
        // A folder that can no longer be listed gives the access error instead of the empty-folder
        // check, and the page stays open.
        page.findViewById(R.id.btnSelect).performClick();
        assertEquals("错误：无法访问此文件夹！", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
    }
}
