/*
 * Checks that the favourites screen lists only videos flagged as favourites and that its return
 * button closes it. Two list rows are saved, one of them is flagged in the database, and the
 * screen is then reached the way a user reaches it: from the main screen's collect entry.
 */
package net.fenvofen.middleschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.widget.ListView;
import android.widget.TextView;
import net.fenvofen.middleschool.bean.VideoListInfo;
import net.fenvofen.middleschool.video.VideoCollectionAty;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 视频收藏：只列出标为收藏的视频。 */
@RunWith(RobolectricTestRunner.class)
public class VideoCollectionAtyTest extends AppTestCase {

    @Test
    public void listsFavouritesOnly() {
        Application app = RuntimeEnvironment.getApplication();
        // Two rows go in so that the list can show it filters: 102 stays unflagged and must not
        // appear.
        for (int id : new int[] {102, 103}) {
            VideoListInfo v = new VideoListInfo();
            v.setVideoID(id);
            v.setTitle("v" + id);
            v.save();
        }
        // as the player's favourite button stores it
        ContentValues favor = new ContentValues();
        favor.put("isFavor", true);
        // Only the row whose VideoID is "103" gets isFavor set, so exactly one list entry is
        // expected below.
        DataSupport.updateAll(VideoListInfo.class, favor, "VideoID = ?", "103");

        PgMain main = Robolectric.buildActivity(PgMain.class).setup().get();
        main.findViewById(R.id.main3_ll_collect).performClick();
        // The activity is built from the intent that the collect click fired, so it gets exactly
        // the extras the main screen sends.
        VideoCollectionAty aty = Robolectric.buildActivity(VideoCollectionAty.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView lv = aty.findViewById(R.id.zwcollection_lv_content);
        // The adapter is awaited first because the list is filled only after the activity is set
        // up.
        waitFor(() -> lv.getAdapter() != null);
        assertEquals(1, lv.getAdapter().getCount());
        TextView title = lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_videolist_item_title);
        assertEquals("v103", title.getText().toString());

        aty.findViewById(R.id.zwcollection_iv_return).performClick();
        assertTrue(aty.isFinishing());
    }
}
