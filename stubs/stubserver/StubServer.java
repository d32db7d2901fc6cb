/*
 * Stand-in for the app's servers, which cannot be reached here: the video API and video/icon
 * downloads (video.example, video-api.example), the version check and the media server address
 * (cv3.service.example), and the media server itself (www.service.example: audio files, their
 * remarks, the dictionary zip). All names resolve to 127.0.0.1 through stubs/hosts
 * (-Djdk.net.hosts.file=stubs/hosts), so one server on port 80 answers them all, by path.
 * Every answer is computed from the request and the data files in stubs/data/ (read relative to
 * the working directory, the project root); play, flower, hit and download counts live in memory.
 * Data: categories.tsv, videos.tsv, media_files.tsv, media_remarks.tsv (tab-separated, "#" lines
 * are comments, then a header line), app.properties (media server address, newest version) and
 * FindCharacter.db (built from FindCharacter.sql with the sqlite3 CLI; zipped on each request).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {

	private static final String DATA = "stubs/data/";
	// 字词库文件，压缩包里的条目用它的文件名
	private static final String DICTIONARY_DB = "FindCharacter.db";

	private static HttpServer server;
	private static List<Map<String, String>> sorts;
	private static List<Map<String, String>> videos;
	private static List<Map<String, String>> mediaFiles;
	private static List<Map<String, String>> mediaRemarks;
	private static Properties app;

	/**
	 * Starts the server once per JVM. Robolectric may load this class again in another sandbox,
	 * so the started mark is a system property, which all class loaders share.
	 */
	public static synchronized void start() {
		if (server != null || System.getProperty("stubserver.started") != null) {
			return;
		}
		try {
			sorts = readTable("categories.tsv");
			videos = readTable("videos.tsv");
			mediaFiles = readTable("media_files.tsv");
			mediaRemarks = readTable("media_remarks.tsv");
			app = new Properties();
			try (Reader r = Files.newBufferedReader(new File(DATA + "app.properties").toPath(), StandardCharsets.UTF_8)) {
				app.load(r);
			}
			final HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("video.example"), 80), 0);
			s.createContext("/", StubServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(runnable -> {
				Thread t = new Thread(runnable, "stubserver");
				t.setDaemon(true);
				return t;
			}));
			// 服务器的分发线程继承启动它的线程的 daemon 属性，所以从 daemon 线程启动，JVM 才能退出
			Thread starter = new Thread(s::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			server = s;
			System.setProperty("stubserver.started", "true");
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("stub server did not start", e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stub server: " + server.getAddress());
		Thread.currentThread().join();
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String path = ex.getRequestURI().getPath();
			if (path.equals("/Support/JsonVideoAPI.aspx")) {
				videoApi(ex, q);
			} else if (path.equals("/Support/Download.aspx")) {
				videoDownload(ex, q);
			} else if (path.equals("/MediaServerIP.aspx")) {
				send(ex, 200, "text/plain; charset=utf-8", app.getProperty("MediaServer"));
			} else if (path.equals("/middleschool/AudioVideo/Json.aspx")) {
				mediaJson(ex, q);
			} else if (path.equals("/middleschool/AudioVideo/Mp3.aspx")) {
				Map<String, String> f = find(mediaFiles, "FilePath", q.get("filename"));
				if (f == null) {
					notFound(ex);
				} else {
					// The body is pseudo-random bytes of the size listed in media_files.tsv, not
					// MP3 data, although it is labelled audio/mpeg, so nothing in it can be
					// decoded as audio.
					send(ex, 200, "audio/mpeg", bytes(f.get("FilePath"), Integer.parseInt(f.get("FileSize"))));
				}
			} else if (path.equals("/SoftSource/Download.aspx")) {
				dictionaryZip(ex, q);
			} else if (path.equals("/Product/CheckVer.aspx")) {
				checkVersion(ex, q);
			} else if (path.equals(apkPath())) {
				// The body is pseudo-random bytes of length ApkSize, not an APK archive, so it can
				// be downloaded and its size checked but it cannot be installed.
				send(ex, 200, "application/vnd.android.package-archive",
						bytes(apkPath(), Integer.parseInt(app.getProperty("ApkSize"))));
			} else {
				notFound(ex);
			}
		} catch (NumberFormatException e) {
			send(ex, 400, "text/plain; charset=utf-8", "bad request: " + e.getMessage());
		} finally {
			ex.close();
		}
	}

	// 视频接口 /Support/JsonVideoAPI.aspx
	private static void videoApi(HttpExchange ex, Map<String, String> q) throws IOException {
		synchronized (StubServer.class) {
			if ("yes".equals(q.get("getVideoSort"))) {
				List<Object> list = new ArrayList<Object>();
				for (Map<String, String> s : sorts) {
					Map<String, Object> o = new LinkedHashMap<String, Object>();
					o.put("Name", s.get("Name"));
					o.put("VideoSortID", Integer.parseInt(s.get("VideoSortID")));
					o.put("ParentID", Integer.parseInt(s.get("ParentID")));
					o.put("IconPath", s.get("IconPath"));
					list.add(o);
				}
				sendJson(ex, list);
			} else if (q.containsKey("getVideoList")) {
				// 同一分类、同一父级的视频，按 VideoID 排序后取第 pageIndex 页（从 1 开始）
				String sort = String.valueOf(Integer.parseInt(q.get("getVideoList")));
				String parent = String.valueOf(Integer.parseInt(q.get("parentID")));
				int pageIndex = Integer.parseInt(q.get("pageIndex"));
				int pageSize = Integer.parseInt(q.get("pageSize"));
				List<Map<String, String>> all = new ArrayList<Map<String, String>>();
				for (Map<String, String> v : videos) {
					if (v.get("VideoSortID").equals(sort) && v.get("ParentID").equals(parent)) {
						all.add(v);
					}
				}
				all.sort((a, b) -> Integer.parseInt(a.get("VideoID")) - Integer.parseInt(b.get("VideoID")));
				List<Object> list = new ArrayList<Object>();
				for (int i = Math.max(0, (pageIndex - 1) * pageSize); i < all.size() && i < pageIndex * pageSize; i++) {
					Map<String, String> v = all.get(i);
					Map<String, Object> o = new LinkedHashMap<String, Object>();
					o.put("ChildCount", childCount(v.get("VideoID")));
					o.put("DownloadNumber", Integer.parseInt(v.get("DownloadNumber")));
					o.put("FilePath", v.get("FilePath"));
					o.put("Flowers", Integer.parseInt(v.get("Flowers")));
					o.put("Hit", Integer.parseInt(v.get("Hit")));
					o.put("IconPathSmall", v.get("IconPathSmall"));
					o.put("ParentID", Integer.parseInt(v.get("ParentID")));
					o.put("PlayNumber", Integer.parseInt(v.get("PlayNumber")));
					o.put("Title", v.get("Title"));
					o.put("VideoID", Integer.parseInt(v.get("VideoID")));
					o.put("VideoSortID", Integer.parseInt(v.get("VideoSortID")));
					list.add(o);
				}
				sendJson(ex, list);
			} else if (q.containsKey("getVideoInfo")) {
				// 详情页每打开一次计一次 Hit；brotherVideoes 是同一分类、同一父级的视频（含自己）
				Map<String, String> v = find(videos, "VideoID", q.get("getVideoInfo"));
				if (v == null) {
					notFound(ex);
					return;
				}
				add(v, "Hit");
				Map<String, Object> o = new LinkedHashMap<String, Object>();
				o.put("remark", v.get("Remark"));
				o.put("playNumber", Integer.parseInt(v.get("PlayNumber")));
				o.put("title", v.get("Title"));
				o.put("iconPathSmall", v.get("IconPathSmall"));
				o.put("iconPathBig", v.get("IconPathBig"));
				o.put("filePath", v.get("FilePath"));
				List<Object> brothers = new ArrayList<Object>();
				for (Map<String, String> b : videos) {
					if (b.get("ParentID").equals(v.get("ParentID")) && b.get("VideoSortID").equals(v.get("VideoSortID"))
							&& childCount(b.get("VideoID")) == 0) {
						Map<String, Object> bo = new LinkedHashMap<String, Object>();
						bo.put("videoID", Integer.parseInt(b.get("VideoID")));
						bo.put("title", b.get("Title"));
						bo.put("iconPathSmall", b.get("IconPathSmall"));
						bo.put("playNumber", Integer.parseInt(b.get("PlayNumber")));
						bo.put("flowers", Integer.parseInt(b.get("Flowers")));
						brothers.add(bo);
					}
				}
				o.put("brotherVideoes", brothers);
				sendJson(ex, o);
			} else if (q.containsKey("playVideo")) {
				// 计一次播放，回答新的播放次数；未知视频回答 F
				Map<String, String> v = find(videos, "VideoID", q.get("playVideo"));
				send(ex, 200, "text/plain; charset=utf-8", v == null ? "F" : String.valueOf(add(v, "PlayNumber")));
			} else if (q.containsKey("VideoRatting")) {
				// 送花：只接受 flowersadd 和已知的视频
				Map<String, String> v = find(videos, "VideoID", q.get("VideoID"));
				if (!"flowersadd".equals(q.get("VideoRatting")) || v == null) {
					send(ex, 200, "text/plain; charset=utf-8", "F");
				} else {
					add(v, "Flowers");
					send(ex, 200, "text/plain; charset=utf-8", "T");
				}
			} else {
				notFound(ex);
			}
		}
	}

	// 图标与视频文件 /Support/Download.aspx
	private static void videoDownload(HttpExchange ex, Map<String, String> q) throws IOException {
		synchronized (StubServer.class) {
			if (q.containsKey("VideoIcon")) {
				String icon = q.get("VideoIcon");
				if (find(videos, "IconPathSmall", icon) == null && find(videos, "IconPathBig", icon) == null) {
					notFound(ex);
				} else {
					send(ex, 200, "image/png", png(icon));
				}
			} else if (q.containsKey("VideoSortIcon")) {
				String icon = q.get("VideoSortIcon");
				if (find(sorts, "IconPath", icon) == null) {
					notFound(ex);
				} else {
					send(ex, 200, "image/png", png(icon));
				}
			} else if (q.containsKey("DownloadVideo")) {
				String filePath = q.get("DownloadVideo");
				Map<String, String> v = filePath.length() == 0 ? null : find(videos, "FilePath", filePath);
				if (v == null) {
					notFound(ex);
				} else {
					add(v, "DownloadNumber");
					// The body is pseudo-random bytes of the row's FileSize, not MP4 data,
					// although it is labelled video/mp4, so it cannot be played as video.
					send(ex, 200, "video/mp4", bytes(filePath, Integer.parseInt(v.get("FileSize"))));
				}
			} else {
				notFound(ex);
			}
		}
	}

	// 媒体服务器 /middleschool/AudioVideo/Json.aspx：资料文字，或按 ID 顺序列出媒体文件
	private static void mediaJson(HttpExchange ex, Map<String, String> q) throws IOException {
		if (q.containsKey("remark")) {
			Map<String, String> r = find(mediaRemarks, "MediaID", q.get("remark"));
			send(ex, 200, "text/plain; charset=utf-8", r == null ? "" : r.get("Remark"));
		} else if (q.containsKey("MediaFileIDs")) {
			List<Object> list = new ArrayList<Object>();
			for (String id : q.get("MediaFileIDs").split(",")) {
				Map<String, String> f = find(mediaFiles, "MediaFileID", id.trim());
				if (f != null) {
					Map<String, Object> o = new LinkedHashMap<String, Object>();
					o.put("FilePath", f.get("FilePath"));
					o.put("Name", f.get("Name"));
					o.put("FileSize", Integer.parseInt(f.get("FileSize")));
					list.add(o);
				}
			}
			sendJson(ex, list);
		} else {
			notFound(ex);
		}
	}

	// 字词库压缩包，每次从数据库文件现压
	private static void dictionaryZip(HttpExchange ex, Map<String, String> q) throws IOException {
		if (!"FindCharacter.zip".equals(q.get("filename"))) {
			notFound(ex);
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(DICTIONARY_DB));
			zip.write(Files.readAllBytes(new File(DATA + DICTIONARY_DB).toPath()));
			zip.closeEntry();
		}
		send(ex, 200, "application/zip", out.toByteArray());
	}

	/**
	 * Version check, a signed GET of HandleNetInteractive. The signature ("accept") must be there;
	 * it is not verified. NewVersion is true only when the newest version is greater than the
	 * request's VersionCode, compared number by number ("1.10" > "1.9"). A missing signature, an
	 * unknown ProductCode or a VersionCode that is not numbers and dots gets response="error".
	 */
	private static void checkVersion(HttpExchange ex, Map<String, String> q) throws IOException {
		String newest = app.getProperty("VersionCode");
		String asked = q.get("VersionCode");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		if (q.get("accept") == null || !app.getProperty("ProductCode").equals(q.get("ProductCode"))
				|| asked == null || !asked.matches("\\d+(\\.\\d+)*")) {
			xml.append("<root response=\"error\"><Message>").append(escapeXml("请求参数有误")).append("</Message></root>");
		} else {
			xml.append("<root response=\"success\">");
			xml.append("<NewVersion>").append(compareVersions(newest, asked) > 0).append("</NewVersion>");
			xml.append("<VersionCode>").append(escapeXml(newest)).append("</VersionCode>");
			xml.append("<VersionInfo>").append(escapeXml(app.getProperty("VersionInfo"))).append("</VersionInfo>");
			String host = ex.getRequestHeaders().getFirst("Host");
			xml.append("<VersionPath>").append(escapeXml("http://" + (host == null ? "cv3.service.example" : host) + apkPath()))
					.append("</VersionPath>");
			xml.append("<VersionForce>").append(escapeXml(app.getProperty("VersionForce"))).append("</VersionForce>");
			xml.append("<VersionType>").append(escapeXml(app.getProperty("VersionType"))).append("</VersionType>");
			xml.append("</root>");
		}
		send(ex, 200, "text/xml; charset=utf-8", xml.toString());
	}

	private static String apkPath() {
		return "/Product/Apk/middleschool_" + app.getProperty("VersionCode") + ".apk";
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int childCount(String videoId) {
		int n = 0;
		for (Map<String, String> v : videos) {
			if (v.get("ParentID").equals(videoId)) {
				n++;
			}
		}
		return n;
	}

	private static int add(Map<String, String> row, String column) {
		int n = Integer.parseInt(row.get(column)) + 1;
		row.put(column, String.valueOf(n));
		return n;
	}

	private static Map<String, String> find(List<Map<String, String>> table, String column, String value) {
		for (Map<String, String> row : table) {
			if (row.get(column).equals(value)) {
				return row;
			}
		}
		return null;
	}

	// 制表符分隔的表，# 开头的行是注释，其余第一行是列名
	private static List<Map<String, String>> readTable(String name) throws IOException {
		List<String> lines = new ArrayList<String>(Files.readAllLines(new File(DATA + name).toPath(), StandardCharsets.UTF_8));
		lines.removeIf(line -> line.startsWith("#"));
		String[] header = lines.get(0).split("\t");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String line : lines.subList(1, lines.size())) {
			if (line.trim().length() == 0) {
				continue;
			}
			String[] cells = line.split("\t", -1);
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (int i = 0; i < header.length; i++) {
				row.put(header[i], i < cells.length ? cells[i] : "");
			}
			rows.add(row);
		}
		return rows;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (IllegalArgumentException | IOException e) {
				// 不是合法的编码时按原样使用
			}
			q.put(key, value);
		}
		return q;
	}

	// 由文件路径决定的固定字节，长度为数据里写的文件大小
	private static byte[] bytes(String seed, int size) {
		byte[] b = new byte[size];
		new Random(seed.hashCode()).nextBytes(b);
		return b;
	}

	// 16x16 的单色 PNG，颜色由图标路径决定
	private static byte[] png(String name) throws IOException {
		int w = 16;
		int h = 16;
		int color = name.hashCode();
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int o = y * (1 + w * 3) + 1 + x * 3;
				raw[o] = (byte) (color >> 16);
				raw[o + 1] = (byte) (color >> 8);
				raw[o + 2] = (byte) color;
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
			z.write(raw);
		}
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	private static void sendJson(HttpExchange ex, Object value) throws IOException {
		StringBuilder sb = new StringBuilder();
		json(sb, value);
		send(ex, 200, "application/json; charset=utf-8", sb.toString());
	}

	@SuppressWarnings("unchecked")
	private static void json(StringBuilder sb, Object value) {
		if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				sb.append(first ? "" : ",");
				json(sb, e.getKey());
				sb.append(':');
				json(sb, e.getValue());
				first = false;
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<Object>) value) {
				sb.append(first ? "" : ",");
				json(sb, o);
				first = false;
			}
			sb.append(']');
		} else if (value instanceof String) {
			sb.append('"');
			for (char c : ((String) value).toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		} else {
			sb.append(value);
		}
	}

	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain; charset=utf-8", "not found");
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	// 总是带 Content-Length；空回答用 -1（0 会变成分块传输）
	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}
}
