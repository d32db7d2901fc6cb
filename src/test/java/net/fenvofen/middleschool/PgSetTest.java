/*
 * Exercises the settings page. It covers the font-size and brightness bars, which apply on
 * release, and the night-mode and status-bar toggles, which restart the page. It also covers the
 * zoom check box, validation of the exam date, and the guarded reset that deletes the database.
 * The static state in Helper.mThemeId and PgSet.canReset is shared by every test, so it is reset
 * around each one.
 */
package net.fenvofen.middleschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.Calendar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PgSetTest extends AppTestCase {

    /**
     * Runs both before and after each test, so the night theme chosen in one test cannot leak into
     * later tests or other classes, and the reset button starts disabled.
     */
    @Before
    @After
    public void dayTheme() {
        Helper.mThemeId = R.style.SunTheme; // PgMain 已选定主题
        PgSet.canReset = false;
    }

    /** 同 PgMain 的「设置」：startActivityForResult(new Intent(PgMain.this, PgSet.class), 1) */
    private PgSet open() {
        // setup() runs create, start and resume, so the page's listeners are attached before the
        // test touches any view.
        return Robolectric.buildActivity(PgSet.class, new Intent(RuntimeEnvironment.getApplication(), PgSet.class))
                .setup().get();
    }

    /**
     * setProgress alone only reports a progress change. The test calls onStopTrackingTouch by
     * hand, as lifting a finger would, because it expects the value to be stored at that point.
     */
    private static void release(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void fontSizeNightModeBrightnessStateBarZoomAndBack() {
        PgSet set = open();
        SeekBar font = set.findViewById(R.id.sbFontSize);
        release(font, 25);
        assertEquals(25, Helper.getFontSize(set));
        // A value of 4 is below the floor of 10, so both the bar and the stored size become 10,
        // and the label shows 10.
        release(font, 4); // 低于10时回到10
        assertEquals(10, font.getProgress());
        assertEquals(10, Helper.getFontSize(set));
        assertEquals("查看文章时的字体大小：10", ((TextView) set.findViewById(R.id.lblFontSize)).getText().toString());

        // In day mode the brightness bar is disabled.
        assertFalse(set.findViewById(R.id.sbScreenLight).isEnabled());
        // Turning night mode on switches the global theme and relaunches PgSet itself, finishing
        // the current instance.
        set.findViewById(R.id.tbNight).performClick();
        assertEquals(1, Helper.getNightMode(set));
        assertEquals(R.style.NightTheme, Helper.mThemeId);
        assertTrue(set.isFinishing());
        assertEquals(PgSet.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());

        PgSet night = open();
        SeekBar light = night.findViewById(R.id.sbScreenLight);
        assertTrue(light.isEnabled());
        // The stored brightness is applied to the window as a fraction of 100. The night page
        // shows 0.30, and releasing at 0 is raised to the minimum of 1, which gives 0.01.
        assertEquals(0.30f, night.getWindow().getAttributes().screenBrightness, 0.001f);
        release(light, 0); // 亮度最低为1
        assertEquals(1, Helper.getScreenLight(night));
        assertEquals(0.01f, night.getWindow().getAttributes().screenBrightness, 0.001f);

        ((CheckBox) night.findViewById(R.id.cboZoom)).performClick();
        assertEquals(0, Helper.getFontZoom(night));
        assertEquals("已禁用双指滑动放大字体", ShadowToast.getTextOfLatestToast());

        // The status-bar toggle also restarts the page, and the next instance opens full screen.
        night.findViewById(R.id.cboBar).performClick();
        assertEquals(0, Helper.getStateBar(night));
        assertTrue(night.isFinishing());
        PgSet full = open();
        assertTrue((full.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Back returns result code 1 to the caller.
        full.findViewById(R.id.img_back).performClick();
        assertEquals(1, shadowOf(full).getResultCode());
        assertTrue(full.isFinishing());
    }

    @Test
    public void examDateSavedAndEachRefusal() {
        PgSet set = open();
        EditText year = set.findViewById(R.id.txtTimeYear);
        EditText month = set.findViewById(R.id.txtTimeMonth);
        EditText day = set.findViewById(R.id.txtTimeDay);
        // The year field is prefilled with the current calendar year.
        int nYear = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals("" + nYear, year.getText().toString());

        // An empty field is reported before any range check is made.
        month.setText("");
        set.findViewById(R.id.btnSave).performClick();
        assertEquals("年月日不能为空", ShadowToast.getTextOfLatestToast());

        // 每项越界：提示，只复原出错的一项，不保存
        String[][] refused = {
            { "" + (nYear - 1), "7", "1", "错误：年份不能小于" + nYear },
            { "" + (nYear + 4), "7", "1", "错误：年份不能太大" },
            { "" + nYear, "13", "1", "错误：月份只能是1-12间的整数" },
            { "" + (nYear + 1), "2", "31", "保存失败，日期格式不正确！" },
            { "" + nYear, "7", "32", "错误：日期只能是1-31间的整数" },
        };
        // Each row holds year, month, day and the expected toast. February 31 passes every range
        // check and fails only when the date is built. The stored month stays at 6, its value when
        // the page opened, after every refusal.
        for (String[] r : refused) {
            year.setText(r[0]);
            month.setText(r[1]);
            day.setText(r[2]);
            set.findViewById(R.id.btnSave).performClick();
            assertEquals(r[3], ShadowToast.getTextOfLatestToast());
            assertEquals(6, Helper.getTimeMonth(set));
        }
        // Only the field in error is restored. The last row's bad day of 32 went back to 20, the
        // value when the page opened.
        assertEquals("20", day.getText().toString());

        year.setText("" + nYear); // 今年
        month.setText("7");
        day.setText("1");
        set.findViewById(R.id.btnSave).performClick();
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(nYear, Helper.getTimeYear(set));
        assertEquals(7, Helper.getTimeMonth(set));
        assertEquals(1, Helper.getTimeDay(set));

        // 同一次打开中改回打开时的日期：三项都保存
        month.setText("6");
        day.setText("20");
        set.findViewById(R.id.btnSave).performClick();
        assertEquals(6, Helper.getTimeMonth(set));
        assertEquals(20, Helper.getTimeDay(set));
    }

    @Test
    public void resetOnlyWhenAllowedClearsSettingsAndReturnsOne() {
        // With canReset false, the reset button is disabled.
        assertFalse(open().findViewById(R.id.btnReset).isEnabled());

        PgSet.canReset = true;
        PgSet set = open();
        Helper.setFontSize(30, set);
        // The database is created first, so the check that its file was deleted is meaningful.
        File db = set.getDatabasePath("middleschool.db");
        new DBHelper(set).getWritableDatabase().close();
        Button reset = set.findViewById(R.id.btnReset);
        assertTrue(reset.isEnabled());
        reset.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the work posted by the dialog's confirm button finish
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(db.exists());
        // After the reset the font size reads as 18 again, not the 30 set above.
        assertEquals(18, Helper.getFontSize(set));
        assertEquals(1, shadowOf(set).getResultCode());
        assertTrue(set.isFinishing());
    }
}
