/*
 * Before each test a loopback HttpServer on a free port records the method, raw query,
 * Content-Type and body of the last request and answers ok. Each test calls a HandleNetInteractive
 * method against it, then parses the recorded request with params or parts and checks the fields
 * and, through assertSigned, the signature. The last test checks XMLTools on a fixed string and
 * needs no server.
 */
package net.fenvofen.middleschool;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import net.fenvofen.middleschool.bean.RequestNameValuePair;
import net.fenvofen.middleschool.http.HandleNetInteractive;
import net.fenvofen.middleschool.utils.XMLTools;
import org.apache.http.HttpResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

/** HandleNetInteractive 的各种请求送到服务器的内容（本地记录请求的小服务器），以及 XMLTools。 */
@RunWith(RobolectricTestRunner.class)
public class HandleNetInteractiveTest extends AppTestCase {

    private HttpServer server;
    private String url;
    /**
     * volatile because the handler runs on the server's threads while the test thread reads the
     * fields after the call returns.
     */
    private volatile String method, query, type;
    private volatile byte[] body;
    private final Context context = RuntimeEnvironment.getApplication();
    private final HandleNetInteractive net = new HandleNetInteractive(context);

    @Before
    public void recordingServer() throws Exception {
        // Port 0 lets the system pick a free port, and the url below reads the real one back;
        // backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            method = ex.getRequestMethod();
            query = ex.getRequestURI().getRawQuery();
            type = ex.getRequestHeaders().getFirst("Content-Type");
            body = ex.getRequestBody().readAllBytes();
            // A length of 2 is exactly the bytes of ok, and closing the exchange ends the
            // response.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        server.start();
        // The context / takes every path, so the api.aspx path only gives the url a realistic
        // form.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api.aspx";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Splits a query or form body into raw, undecoded names and values; empty pieces are skipped
     * and a later duplicate name overwrites an earlier one, for example a=1&b=2 gives a → 1 and b
     * → 2.
     */
    private static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s.split("&")) {
            if (pair.length() > 0) m.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return m;
    }

    /** 基本参数和签名：除 accept 外的“名值”按字母排序（不分大小写）接在密钥后的 MD5 */
    private Map<String, String> assertSigned(Map<String, String> q, String format) throws Exception {
        // Every signed request carries format (xml or json, by method), appkey (the package name)
        // and appver 1.0.
        assertEquals(format, q.get("format"));
        assertEquals(context.getPackageName(), q.get("appkey"));
        assertEquals("1.0", q.get("appver"));
        ArrayList<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : q.entrySet()) {
            // accept holds the signature itself, so it is left out; each pair is name and value
            // with nothing between, for example page=2 becomes page2.
            if (!e.getKey().equals("accept")) pairs.add(e.getKey() + e.getValue());
        }
        // Case-insensitive order puts appkey… before format… before VersionCode1.0.
        pairs.sort(String.CASE_INSENSITIVE_ORDER);
        // The MD5 is taken over the UTF-8 bytes of the fixed key string followed by all the joined
        // pairs.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("SIGN_SECRET_PLACEHOLDER" + String.join("", pairs)).getBytes(UTF_8));
        // %032x on a positive BigInteger gives 32 lowercase hex digits and keeps leading zeros,
        // the form the accept value must have.
        assertEquals(String.format("%032x", new java.math.BigInteger(1, md5)), q.get("accept"));
        return q;
    }

    private static String read(InputStream in) throws Exception {
        return new String(in.readAllBytes(), UTF_8);
    }

    /** multipart 的各部分：文件按文件名，其余按名字 */
    private Map<String, String> parts() {
        // The delimiter is -- followed by the boundary taken from the recorded Content-Type
        // header.
        String boundary = "--" + type.replaceAll(".*boundary=([^;]*).*", "$1");
        Map<String, String> m = new HashMap<>();
        // ISO-8859-1 maps each byte to one char, so file bytes come through unchanged and string
        // offsets equal byte offsets.
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            // Part headers end at the first blank line; the content runs from there to the CRLF
            // before the next delimiter, hence the length minus 2.
            int h = part.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
            // Files are keyed by file name and other fields by name; the preamble and the closing
            // -- piece have no blank line or no name, so they are skipped.
            if (h > 0 && n.find()) m.put(n.group(3) != null ? n.group(3) : n.group(1), part.substring(h + 4, part.length() - 2));
        }
        return m;
    }

    @Test
    public void signedGetAndPost() throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("VersionCode", "1.0");
        // The same map goes out three ways: GET with xml, GET with json, and POST, where the
        // signed fields travel in the body instead of the query.
        assertEquals("ok", read(net.withHttpUrlConnectionGet(url, p)));
        assertEquals("GET", method);
        assertEquals("1.0", assertSigned(params(query), "xml").get("VersionCode"));
        read(net.withHttpUrlConnectionGetForJSON(url, p));
        assertEquals("1.0", assertSigned(params(query), "json").get("VersionCode"));
        assertEquals("ok", read(net.withHttpUrlConnectionPost(url, p)));
        assertEquals("POST", method);
        assertEquals("1.0", assertSigned(params(new String(body, UTF_8)), "xml").get("VersionCode"));
    }

    @Test
    public void getAndPostAndMultipartDeliverFieldsAndFiles() throws Exception {
        Map<String, String> get = new HashMap<>();
        get.put("page", "2");
        Map<String, String> post = new HashMap<>();
        post.put("text", "hello");
        // The get map arrives signed in the query, while the post map arrives as a form body.
        assertEquals("ok", read(net.withHttpUrlConnectionGetAndPost(url, get, post)));
        assertEquals("2", assertSigned(params(query), "xml").get("page"));
        assertEquals("hello", params(new String(body, UTF_8)).get("text"));

        File image = new File(context.getCacheDir(), "a.jpg");
        Files.write(image.toPath(), "JPEG-BYTES".getBytes());
        File voice = new File(context.getCacheDir(), "b.amr");
        Files.write(voice.toPath(), "AMR-BYTES".getBytes());
        // withHttpUrlConnectionPost1 signs the get map into the query and sends title, question,
        // image and voice as a multipart body.
        assertEquals("ok", read(net.withHttpUrlConnectionPost1(url, get, image.getPath(), voice.getPath(), "题目", "内容")));
        assertSigned(params(query), "xml");
        Map<String, String> parts = parts();
        // Text fields arrive URL-encoded inside their parts, so they are decoded before comparing.
        assertEquals("题目", URLDecoder.decode(parts.get("title"), "UTF-8"));
        assertEquals("内容", URLDecoder.decode(parts.get("question"), "UTF-8"));
        assertEquals("JPEG-BYTES", parts.get("a.jpg"));
        assertEquals("AMR-BYTES", parts.get("b.amr"));
        assertTrue(new String(body, ISO_8859_1).contains( // 语音有它自己的字段与类型，不冒充图片
                "name=\"voicepath\"; filename=\"b.amr\"\r\nContent-Type: application/octet-stream\r\n"));

        // withPost sends the pair whose value is a file path as a file part, keyed here by its
        // file name, and the plain pair as a text part, and returns an Apache HttpResponse instead
        // of a stream.
        HttpResponse response = net.withPost(url, new ArrayList<>(Arrays.asList(
                new RequestNameValuePair("image", image.getPath()), new RequestNameValuePair("text", "hello"))), get);
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("2", assertSigned(params(query), "xml").get("page"));
        parts = parts();
        assertEquals("JPEG-BYTES", parts.get("a.jpg"));
        assertEquals("hello", parts.get("text"));
    }

    @Test
    public void postWithoutSignatureSendsEveryField() throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("a", "1");
        p.put("b", "2");
        assertEquals("ok", read(net.withHttpPostNoAccept(url, p)));
        Map<String, String> q = params(new String(body, UTF_8));
        assertEquals("1", q.get("a"));
        assertEquals("2", q.get("b"));
        // Only the given fields arrive; there is no accept signature.
        assertFalse(q.containsKey("accept"));
    }

    @Test
    public void xmlTools() throws Exception {
        String xml = "<root>\n<Name>新版</Name><Name> </Name><Empty/></root>";
        // The expected string shows each line ending replaced by one space, with a space after the
        // last line as well.
        assertEquals("<root> <Name>新版</Name><Name> </Name><Empty/></root> ",
                XMLTools.inputStreamToString(new ByteArrayInputStream(xml.getBytes(UTF_8))));
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(UTF_8))).getDocumentElement();
        assertEquals("新版", XMLTools.getStrOfXml(root, "Name", 0));
        // Text that is only whitespace, an empty element and a missing tag all give an empty
        // string, not null; the index picks the nth element with that tag.
        assertEquals("", XMLTools.getStrOfXml(root, "Name", 1)); // 只有空白
        assertEquals("", XMLTools.getStrOfXml(root, "Empty", 0));
        assertEquals("", XMLTools.getStrOfXml(root, "Missing", 0));
    }
}
