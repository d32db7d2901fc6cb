/*
 * Checks ReadFile on real and missing assets, including a ReadContent run against a tiny apk whose
 * assets come from a ContextWrapper that overrides getAssets. It also checks XorUtils round trips
 * on files and byte arrays. Encrypted bytes are compared position by position with the seeded
 * random originals, so the tests show which regions change and which stay.
 */
package net.fenvofen.middleschool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.fenvofen.middleschool.utils.XorUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ReadFile 读图片与缺少的资源，XorUtils 加密、判断、解密回原样。 */
@RunWith(RobolectricTestRunner.class)
public class FileToolsTest extends AppTestCase {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readImageAndMissingAssets() {
        Bitmap bitmap = ReadFile.ReadImage("images/android-logo-mask.png", context); // 系统自带的资源图片
        assertTrue(bitmap.getWidth() > 0 && bitmap.getHeight() > 0);
        // Missing assets give null, not an exception, for both the image read and the raw read.
        assertNull(ReadFile.ReadImage("images/none.png", context));
        assertNull(ReadFile.Read("data1/none.db", context));
    }

    @Test
    public void readContentWithAShortRecordEndsItsTransaction() throws Exception {
        // A zip with an assets/ entry is enough of an apk for AssetManager.addAssetPath, so
        // ReadContent finds data1/0.db with this content.
        File apk = new File(context.getCacheDir(), "short.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/data1/0.db"));
            zip.write("aaa".getBytes()); // 只有一个字段的科目记录（首尾对称，读出来不变）
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // A new DBHelper on the test context makes the transaction check below look at the
        // database that ReadContent used.
        DBHelper.helper = new DBHelper(context);
        assertFalse(ReadFile.ReadContent(new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }));
        // Even when ReadContent fails, it must leave no transaction open on the shared helper.
        assertFalse(DBHelper.helper.getWritableDatabase().inTransaction());
    }

    @Test
    public void encryptFileDecryptsBackToTheOriginal() throws Exception {
        byte[] original = new byte[5000];
        // A seeded Random gives the same bytes on every run.
        new Random(1).nextBytes(original);
        File file = new File(context.getCacheDir(), "v.mp4");
        Files.write(file.toPath(), original);
        assertFalse(XorUtils.isEncrypted(file.getPath()));
        XorUtils.encryptFile(file.getPath());
        byte[] encrypted = Files.readAllBytes(file.toPath());
        assertEquals((byte) ~original[0], encrypted[0]); // 文件头、中间、结尾各1000字节
        assertEquals((byte) ~original[2500], encrypted[2500]);
        assertEquals((byte) ~original[4999], encrypted[4999]);
        // Byte 1500 lies outside the inverted regions, so it is unchanged.
        assertEquals(original[1500], encrypted[1500]);
        assertTrue(XorUtils.isEncrypted(file.getPath()));
        XorUtils.decryptFile(file.getPath());
        // After decryption the content matches byte for byte and isEncrypted reports false again.
        assertArrayEquals(original, Files.readAllBytes(file.toPath()));
        assertFalse(XorUtils.isEncrypted(file.getPath()));
    }

    @Test
    public void voiceBytesDecryptBack() {
        byte[] original = new byte[3000];
        new Random(2).nextBytes(original);
        // The clone keeps original intact in case encryptVoice changes the array it receives.
        byte[] encrypted = XorUtils.encryptVoice('k', original.clone());
        // Both ends are XORed with the key character while byte 1500 stays as it was, and XOR with
        // the same key again restores the input, as the last assertion checks.
        assertEquals((byte) (original[0] ^ 'k'), encrypted[0]);
        assertEquals((byte) (original[2999] ^ 'k'), encrypted[2999]);
        assertEquals(original[1500], encrypted[1500]);
        assertArrayEquals(original, XorUtils.decryptVoice('k', encrypted));
    }
}
