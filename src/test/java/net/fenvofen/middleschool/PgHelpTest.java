/*
 * Opens the help page with a theme already chosen and checks the version label. It then checks
 * that clicking imgCode toggles imgCode2 between GONE and VISIBLE, and that lblAboutWeb starts an
 * ACTION_VIEW intent for the service page.
 */
package net.fenvofen.middleschool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PgHelpTest extends AppTestCase {

    @Test
    public void versionQrToggleAndLink() {
        // The page reads Helper.mThemeId at creation, so it is set here first.
        Helper.mThemeId = R.style.SunTheme; // PgMain 已选定主题
        PgHelp help = Robolectric.buildActivity(PgHelp.class,
                new Intent(RuntimeEnvironment.getApplication(), PgHelp.class)).setup().get();
        assertEquals("当前版本： V1.0", ((TextView) help.findViewById(R.id.lblVersion)).getText().toString());

        View qr2 = help.findViewById(R.id.imgCode2);
        assertEquals(View.GONE, qr2.getVisibility());
        // Each click flips the visibility, so two clicks bring it back to the start.
        help.findViewById(R.id.imgCode).performClick();
        assertEquals(View.VISIBLE, qr2.getVisibility());
        help.findViewById(R.id.imgCode).performClick();
        assertEquals(View.GONE, qr2.getVisibility());

        help.findViewById(R.id.lblAboutWeb).performClick();
        Intent web = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.service.example/Service/question/", web.getDataString());
    }
}
