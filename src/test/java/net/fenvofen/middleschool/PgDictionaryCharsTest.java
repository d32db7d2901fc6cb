/*
 * Exercises the dictionary search page through its visible widgets: a helper types into the search
 * box, clicks find and reads the result grid back as a flat list of TextViews. installDictionary
 * copies a prebuilt database file to DictionaryDBHelper.DATABASE_NAME before the page is built, so
 * tests that call it start with the dictionary present, and the first test, which does not, starts
 * without it. Results are read straight after the click, so the search must fill the grid before
 * performClick returns.
 */
package net.fenvofen.middleschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PgDictionaryCharsTest extends AppTestCase {

    /** 字词库已下载：把替身数据库放到 DATABASE_NAME。 */
    static void installDictionary() throws Exception {
        // mkdirs on the parent is needed because Files.copy does not create missing directories.
        // Copy also fails if the target already exists, so each test calls this at most once.
        File db = new File(DictionaryDBHelper.DATABASE_NAME);
        db.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/FindCharacter.db").toPath(), db.toPath());
    }

    /** 结果格子里的文字，按显示顺序。 */
    static List<TextView> cells(LinearLayout grid) {
        // The grid may hold cells directly or nested one level deep in row containers, and both
        // are flattened in display order, so index 0 is the first cell shown. A grid holding only
        // the no-result TextView yields one cell, and two rows of three yield six.
        List<TextView> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof TextView) cells.add((TextView) grid.getChildAt(i));
            else for (int j = 0; j < ((ViewGroup) grid.getChildAt(i)).getChildCount(); j++)
                cells.add((TextView) ((ViewGroup) grid.getChildAt(i)).getChildAt(j));
        }
        return cells;
    }

    /**
     * Returns whatever the grid holds after the click, which is either result cells or the single
     * no-result cell.
     */
    private List<TextView> search(PgDictionaryChars page, String text) {
        ((TextView) page.findViewById(R.id.txtSD)).setText(text);
        page.findViewById(R.id.btnFind).performClick();
        return cells(page.findViewById(R.id.linearResult));
    }

    @Test
    public void withoutDictionaryOffersTheDownload() {
        PgDictionaryChars page = Robolectric.buildActivity(PgDictionaryChars.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要下载字词库（10MB）才可使用，是否下载？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PgDictionaryDown.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // Without a database a search still answers: the grid shows the no-result cell and a toast
        // asks for the download.
        assertEquals("没有找到您想要的结果！", search(page, "学").get(0).getText().toString());
        assertEquals("需要下载(升级)字词库才可使用！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exactMatchesComeFirstThenAtMost90PrefixMatches() throws Exception {
        installDictionary();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DictionaryDBHelper.DATABASE_NAME, null, 0);
        // Adds 100 rows named 学习0 to 学习99 so that prefix matches exceed the cap; the page shows 90
        // cells, with the exact match first and 89 prefix matches after it.
        for (int i = 0; i < 100; i++) {
            ContentValues row = new ContentValues();
            row.put("Name", "学习" + i);
            db.insert("FindCharacters", null, row);
        }
        db.close();
        PgDictionaryChars page = Robolectric.buildActivity(PgDictionaryChars.class).setup().get();

        List<TextView> cells = search(page, "学习");
        assertEquals(90, cells.size());
        assertEquals("学习", cells.get(0).getText().toString());
        for (TextView cell : cells.subList(1, 90)) {
            assertTrue(cell.getText().toString().matches("学习.+"));
        }

        cells.get(0).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(PgDictionaryCharsShow.class.getName(), intent.getComponent().getClassName());
        // The exact match 学习 is row id 1 in the copied database, and the click passes that id as
        // the "id" extra.
        assertEquals(1, intent.getIntExtra("id", 0));
    }

    @Test
    public void singleCharacterEmptyInputAndNoResult() throws Exception {
        installDictionary();
        PgDictionaryChars page = Robolectric.buildActivity(PgDictionaryChars.class).setup().get();

        List<String> names = new ArrayList<>();
        for (TextView cell : search(page, "学")) names.add(cell.getText().toString());
        // Sorted because only the set of matches for a single character is pinned, not their
        // order.
        names.sort(null);
        assertEquals(List.of("学习", "学习班", "学校", "学生"), names);

        // Input of spaces counts as empty and gives a prompt toast instead of a search.
        search(page, "  ");
        assertEquals("请输入要查询的内容！", ShadowToast.getTextOfLatestToast());

        assertEquals("没有找到您想要的结果！", search(page, "没有").get(0).getText().toString());
    }
}
