/*
 * Opens the web radio page in night mode with a URL in the "txdturl" extra. It checks that the
 * WebView loads that URL and that its WebViewClient loads followed links in the same view. It also
 * checks that the title bar uses the night colour and that back closes the page.
 */
package net.fenvofen.middleschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PgWebRadioTest extends AppTestCase {

    @Test
    public void loadsGivenUrlKeepsLinksInsideAndShowsNightColours() {
        // Night mode is stored before launch, so the page reads it when it is created.
        Helper.setNightMode(1, RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PgWebRadio.class)
                .putExtra("txdturl", "http://www.service.example/radio.html");
        PgWebRadio page = Robolectric.buildActivity(PgWebRadio.class, intent).setup().get();
        WebView wv = page.findViewById(R.id.pgwebradio_wv);
        assertEquals("http://www.service.example/radio.html", shadowOf(wv).getLastLoadedUrl());
        // Calling the client directly stands for a tapped link. The last loaded URL changing to
        // next.html shows that the link is loaded inside the WebView.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://www.service.example/next.html");
        assertEquals("http://www.service.example/next.html", shadowOf(wv).getLastLoadedUrl());

        int night = page.getResources().getColor(R.color.bg_titlebar_night);
        assertEquals(night, ((ColorDrawable) page.findViewById(R.id.re_titlebar).getBackground()).getColor());
        page.findViewById(R.id.img_back).performClick();
        assertTrue(page.isFinishing());
    }
}
