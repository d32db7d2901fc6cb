/*
 * Drives the dictionary download page: btn1 fetches an archive into the app folder, unpacks it to
 * DictionaryDBHelper.DATABASE_NAME and deletes the archive, while btn2 removes the database and
 * swaps which button is enabled. Before each test the app folder is created, because the page
 * expects it to exist, and then the page is built. The download runs off the main thread, so the
 * test waits for the state label to change before it checks the toast, progress bar, dialog and
 * files. The last test calls upZipFile directly with an entry whose name climbs out of the target
 * folder.
 */
package net.fenvofen.middleschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PgDictionaryDownTest extends AppTestCase {

    /**
     * The page writes temp.zip into this folder, so it has to exist before the page is built.
     */
    private final String folder = Environment.getExternalStorageDirectory() + "/.fenvofen/recite/";
    private PgDictionaryDown page;

    @Before
    public void openPage() {
        new File(folder).mkdirs(); // PgMain 建好应用的文件夹
        page = Robolectric.buildActivity(PgDictionaryDown.class).setup().get();
    }

    private TextView view(int id) {
        return page.findViewById(id);
    }

    @Test
    public void downloadsUnzipsThenDeletes() {
        assertEquals("字词库：未下载", view(R.id.lblState).getText().toString());
        view(R.id.btn1).performClick();
        // Completion shows only through the label text, which the download thread's result
        // updates.
        waitFor(() -> view(R.id.lblState).getText().toString().equals("字词库：已下载"));
        assertEquals("下载并安装成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(page.sbApkDown.getProgress() > 0);
        assertFalse(page.apkBuilder.isShowing());
        assertTrue(new File(DictionaryDBHelper.DATABASE_NAME).length() > 0);
        assertFalse(new File(folder + "temp.zip").exists());
        assertFalse(view(R.id.btn1).isEnabled());
        // After a download the shared helper is set, so other pages can query the new database.
        assertNotNull(DictionaryDBHelper.helper);

        view(R.id.btn2).performClick();
        assertFalse(new File(DictionaryDBHelper.DATABASE_NAME).exists());
        assertEquals("已删除字词库！", ShadowToast.getTextOfLatestToast());
        assertEquals("字词库：未下载", view(R.id.lblState).getText().toString());
        assertTrue(view(R.id.btn1).isEnabled());
        assertFalse(view(R.id.btn2).isEnabled());

        // A search page opened after the delete must report the dictionary as missing and must not
        // create the database file again.
        PgDictionaryChars search = Robolectric.buildActivity(PgDictionaryChars.class).setup().get();
        ((TextView) search.findViewById(R.id.txtSD)).setText("学习");
        search.findViewById(R.id.btnFind).performClick();
        assertEquals("需要下载(升级)字词库才可使用！", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(DictionaryDBHelper.DATABASE_NAME).exists());
    }

    @Test
    public void networkFailureIsShown() {
        // Two failure kinds: a host that cannot be reached and one that answers 404. Both must end
        // on the same label, toast and "not downloaded" state. Helper.MediaServer is static and is
        // overwritten for each round.
        for (String server : new String[] { "http://nowhere.invalid", "http://video.example/none" }) { // 连不上；回复 404
            Helper.MediaServer = server;
            view(R.id.btn1).performClick();
            waitFor(() -> "网络故障！".equals(page.lblApkDown.getText().toString()));
            assertEquals("网络故障！\n请检查手机是否联网！", ShadowToast.getTextOfLatestToast());
            assertEquals("字词库：未下载", view(R.id.lblState).getText().toString());
        }
    }

    @Test
    public void zipEntryOutsideTheFolderIsRefused() throws Exception {
        File zip = new File(folder + "temp.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The name "../outside.db" resolves to the parent of folder, so upZipFile must throw
            // ZipException rather than write the entry.
            out.putNextEntry(new ZipEntry("../outside.db"));
            out.write(1);
        }
        try {
            page.upZipFile(zip, folder);
            fail("entry outside the folder was unpacked");
        } catch (ZipException expected) {
        }
        // Checks that nothing was written before the exception, not even in part.
        assertFalse(new File(folder + "../outside.db").exists());
    }
}
