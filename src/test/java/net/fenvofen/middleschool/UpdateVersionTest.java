/*
 * Starts PgMain, which checks for a new version when it starts, and follows each outcome. These
 * are a newer version with its dialog, download progress and install intent; the same version; an
 * error reply; a package that cannot be saved; no connection; and a two-digit minor version. The
 * installed versionName is set through Robolectric's package manager before launch. Some tests
 * send all connections through a replaced default ProxySelector, to a port nothing listens on or
 * to an in-process HttpServer.
 */
package net.fenvofen.middleschool;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import net.fenvofen.middleschool.constant.MyConstant;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 版本更新：PgMain 启动时检查，新版本对话框、下载安装包、安装；已是最新；出错的回答与连不上网。 */
@RunWith(RobolectricTestRunner.class)
public class UpdateVersionTest extends AppTestCase {

    /**
     * The downloaded package is expected at this path, named for version 2.0.
     */
    private static final String APK = MyConstant.FileConstant.ROOT_FILL_PATH + "/xueyi/download_cache/xueyiandroid2.0.apk";

    /**
     * Changes the mutable package info before the activity is built. Null keeps the current name,
     * which the dialog shows as 1.0.
     */
    private PgMain start(String versionName) {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        if (versionName != null) info.versionName = versionName;
        return Robolectric.buildActivity(PgMain.class).setup().get();
    }

    private static AlertDialog updateDialog() {
        // Waits until the latest dialog is an AlertDialog and is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionDownloadsAndInstalls() {
        // Removes a package left by an earlier run, so the length check measures this download.
        new File(APK).delete();
        PgMain main = start(null);
        AlertDialog dialog = updateDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("当前版本：1.0\n最新版本：2.0\n"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 是
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Max and progress both equal the 40960-byte file length, so the bar reached the end
        // before the install was started.
        assertEquals(40960, progress.getMax());
        assertEquals(40960, progress.getProgress());
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent opens the saved file with the package MIME type.
        assertEquals(APK, install.getData().getPath());
        assertEquals(40960, new File(APK).length());
    }

    @Test
    public void sameVersionIsLatest() throws Exception {
        start("2.0");
        assertOnlyMessage("现在使用的是最新版本");
    }

    /** 等所有回答都处理完，只留下一个提示 */
    private static void assertOnlyMessage(String msg) throws InterruptedException {
        waitFor(() -> ShadowToast.showedToast(msg));
        // The sleep leaves time for any later reply to show its own toast before the latest one is
        // compared, so the expected message must be the last as well as present.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(msg, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorReplyGivesItsMessage() throws Exception {
        start("1.0-beta"); // 服务器对不是数字和点的版本号回答 response="error"
        assertOnlyMessage("更新程序出错，更新失败");
    }

    @Test
    public void apkNotSavedGivesItsMessage() throws Exception {
        File cache = new File(MyConstant.FileConstant.ROOT_FILL_PATH + "/xueyi/download_cache");
        deleteAll(cache);
        cache.getParentFile().mkdirs();
        assertTrue(cache.createNewFile()); // 缓存目录的位置被文件占了，安装包存不下
        try {
            start(null);
            // Confirming starts a download that cannot be written. Both the error and the network
            // message appear, and the error must be the last one.
            updateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertOnlyMessage("更新程序出错，更新失败");
            assertTrue(ShadowToast.showedToast("网络不给力，请稍后再更新"));
        } finally {
            // Removes the blocking file so later tests can create the folder.
            cache.delete();
        }
    }

    @Test
    public void noConnection() throws Exception {
        int port;
        // Takes a free port from a socket that is closed at once, so nothing listens there and
        // every connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ProxySelector old = proxyAllTo(new InetSocketAddress("127.0.0.1", port)); // 所有连接都被拒绝
        try {
            start(null);
            waitFor(() -> ShadowToast.showedToast("网络连接异常，请检查网络"));
        } finally {
            ProxySelector.setDefault(old);
        }
    }

    @Test
    public void twoDigitMinorVersionIsNewer() throws Exception {
        // Binds to loopback on an ephemeral port and answers with a fixed reply saying 2.10 is
        // available.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/Product/CheckVer.aspx", ex -> { // 服务器的最新版本是 2.10
            byte[] xml = ("<root response=\"success\"><NewVersion>true</NewVersion><VersionCode>2.10</VersionCode>"
                    + "<VersionInfo>新版</VersionInfo><VersionPath>http://cv3.service.example/a.apk</VersionPath>"
                    + "<VersionForce>false</VersionForce><VersionType>1</VersionType></root>").getBytes(UTF_8);
            ex.sendResponseHeaders(200, xml.length);
            ex.getResponseBody().write(xml);
            ex.close();
        });
        server.start();
        ProxySelector old = proxyAllTo(server.getAddress());
        try {
            start("2.9");
            // As a decimal, 2.10 equals 2.1 and is below 2.9. The dialog appearing shows that the
            // parts are compared as numbers, 10 against 9.
            assertTrue(shadowOf(updateDialog()).getMessage().toString().startsWith("当前版本：2.9\n最新版本：2.10\n"));
        } finally {
            ProxySelector.setDefault(old);
            server.stop(0);
        }
    }

    /** 所有连接都经过这个地址（HTTP 代理），返回原来的 ProxySelector */
    private static ProxySelector proxyAllTo(InetSocketAddress address) {
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
        ProxySelector old = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}
        });
        return old;
    }

    /**
     * Deletes depth-first. listFiles returns null for a plain or missing file, so that file is
     * simply deleted.
     */
    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteAll(c);
        f.delete();
    }
}
