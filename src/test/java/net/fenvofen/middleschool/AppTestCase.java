/*
 * Every test of the app starts from the state of a new process. StubServer starts once per class,
 * and before each test storage is mounted and the statics of Helper, DBHelper and
 * DictionaryDBHelper are set back. With LazyApplication on, the application is created only by the
 * getApplication call at the end of freshStatics, so its startup sees the reset values. waitFor
 * lets tests poll for work done on other threads.
 */
package net.fenvofen.middleschool;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowEnvironment;
import stubserver.StubServer;

/**
 * Base of the app's tests: the stand-in server runs, storage is mounted and the app's statics start fresh,
 * as in a new process, and only then is the application created.
 */
@LazyApplication(LazyLoad.ON)
public abstract class AppTestCase {

    @BeforeClass
    public static void startServer() {
        // Runs once per test class, before any @Before method.
        StubServer.start();
    }

    @Before
    public void freshStatics() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Static fields keep their values from one test to the next in the same class loader, so
        // each test sets them back before the application reads them.
        Helper.mThemeId = -1;
        Helper.screenNight = -1;
        Helper.showStateBar = 1;
        Helper.MediaServer = null;
        DBHelper.helper = null;
        // The database path lies under the external storage directory mounted above.
        DictionaryDBHelper.DATABASE_NAME = Environment.getExternalStorageDirectory()
                + "/.fenvofen/recite/FindCharacter.db";
        // This call comes last because, with lazy loading, it is what creates the application.
        RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, with short sleeps for worker threads and the server, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Ten-second deadline; a condition that already holds returns after one final idle,
        // without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The final idle runs tasks posted by whatever made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
