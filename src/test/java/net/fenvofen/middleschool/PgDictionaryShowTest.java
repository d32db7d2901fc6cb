/*
 * Checks the character, word and idiom detail pages, each opened with an "id" extra against the
 * copied dictionary. Each page fills its title and content labels and loads related entries into
 * one or two grids in the background, so related() waits until a grid holds the expected number of
 * cells. Clicking a related entry of the same kind reloads the page in place, while clicking from
 * the character page starts another page that carries the clicked row's id. The last test keeps a
 * cursor open on the shared helper while all three pages open and close their queries.
 */
package net.fenvofen.middleschool;

import static net.fenvofen.middleschool.PgDictionaryCharsTest.cells;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PgDictionaryShowTest extends AppTestCase {

    @Before
    public void dictionary() throws Exception {
        PgDictionaryCharsTest.installDictionary(); // 字词库已解压到存储卡，由宿主直接打开各页
    }

    private static <T extends Activity> T open(Class<T> page, int id) {
        // The id is a row id; 1 is the first row of each table in the copied database.
        return Robolectric.buildActivity(page, new Intent().putExtra("id", id)).setup().get();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static List<TextView> related(Activity page, int id, int count) {
        LinearLayout grid = page.findViewById(id);
        // count must match exactly; a wrong count leaves waitFor waiting until it gives up.
        waitFor(() -> cells(grid).size() == count);
        return cells(grid);
    }

    private static TextView named(List<TextView> cells, String name) {
        for (TextView cell : cells) if (cell.getText().toString().equals(name)) return cell;
        // Fails with the missing name so a test shows which related entry did not appear.
        throw new AssertionError(name + " not among related entries");
    }

    @Test
    public void wordPageShowsEntryRelatedEntriesAndRefreshes() {
        PgDictionaryCharsShow page = open(PgDictionaryCharsShow.class, 1);
        assertEquals("学习", text(page, R.id.basic_text_title));
        assertEquals("【拼音】 xué xí\n\n【解释】 从阅读、听讲、研究、实践中获得知识或技能。\n", text(page, R.id.lblContent));
        // The click replaces the title and content in the same activity instead of starting a new
        // one.
        named(related(page, R.id.linearResultCD, 4), "学生").performClick();
        assertEquals("学生", text(page, R.id.basic_text_title));
        assertEquals("【拼音】 xué sheng\n\n【解释】 在学校读书的人。\n", text(page, R.id.lblContent));

        // Opened with flags 0, which is read-write. Inserting 学期 and clicking refresh checks that
        // the related grid is queried again, so it grows from 4 entries to 5.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DictionaryDBHelper.DATABASE_NAME, null, 0);
        db.execSQL("insert into FindCharacters (Name, Remark) values ('学期', 'xué qī')");
        db.close();
        page.findViewById(R.id.lblRefershCD).performClick();
        named(related(page, R.id.linearResultCD, 5), "学期");
    }

    @Test
    public void characterPageShowsRemarkWordsAndIdioms() {
        PgDictionaryCharShow page = open(PgDictionaryCharShow.class, 1);
        assertEquals("学", text(page, R.id.basic_text_title));
        assertEquals("【拼音】 xué\n【部首】 子\n【笔画】 8\n【解释】 1. 学习：～技术。\n2. 模仿：～鸡叫。\n"
                + "3. 学问，知识：才疏～浅。\n4. 学校：小～，中～。", text(page, R.id.lblContent));
        List<TextView> words = related(page, R.id.linearResultCD, 6);
        List<TextView> idioms = related(page, R.id.linearResultCY, 4);

        named(words, "数学").performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(PgDictionaryCharsShow.class.getName(), intent.getComponent().getClassName());
        // 6 and 4 are the row ids of those entries in the copied word and idiom tables.
        assertEquals(6, intent.getIntExtra("id", 0));
        named(idioms, "勤学苦练").performClick();
        intent = shadowOf(page).getNextStartedActivity();
        assertEquals(PgDictionaryIdiomShow.class.getName(), intent.getComponent().getClassName());
        assertEquals(4, intent.getIntExtra("id", 0));
    }

    @Test
    public void idiomPageShowsEntryWithPlaceholdersAndRelatedIdioms() {
        PgDictionaryIdiomShow page = open(PgDictionaryIdiomShow.class, 1);
        // The source field is empty in this row, so the page shows placeholder text in its place.
        assertEquals("学以致用\n\n【拼音】 xué yǐ zhì yòng\n\n【解释】 为了实际应用而学习。\n\n【出处】 尚不明确！\n\n"
                + "【示例】 我们要～，把课堂上学到的知识用到实践中去。\n", text(page, R.id.lblContent));
        named(related(page, R.id.linearResultCD, 2), "学而不厌").performClick();
        assertEquals("学而不厌", text(page, R.id.basic_text_title));
    }

    @Test
    public void openingPagesLeavesAnotherQueryOfTheDictionaryReading() {
        // 另一页的查询线程正读着共用的字词库时，字、词、成语页打开
        Cursor reading = DictionaryDBHelper.helper.getReadableDatabase().rawQuery("select Name from FindCharacters", null);
        open(PgDictionaryCharShow.class, 1);
        open(PgDictionaryCharsShow.class, 1);
        open(PgDictionaryIdiomShow.class, 1);
        assertTrue(reading.moveToNext());
        reading.close();
    }
}
