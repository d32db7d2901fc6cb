/*
 * Checks a server for a newer app version, asks the user, downloads the APK and hands it to the
 * installer, all coordinated through one Handler. update() runs the check on a background thread,
 * and ParseXML stores the reply in fields such as newVersion, mNewVersionDownPathString and
 * isForceUpdata, then turns it into a "type" message. The Handler shows dialogs on its own thread.
 * Choosing to update starts downloadFile on another thread, which reports progress and outcome
 * back through the same Handler. Outcomes reach the rest of the app as broadcasts with action
 * "android.intent.action.PgMain" and an "index" extra.
 */
package net.fenvofen.middleschool.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.fenvofen.middleschool.constant.MyConstant;
import net.fenvofen.middleschool.http.HandleNetInteractive;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 版本更新的类。
 */
public class UpdateVersion {

	private ProgressDialog mProgressDialog;
	private int fileSize = 0;
	private int resultProgress = 0;
	private int downLoadFileSize = 0;
	private boolean isStopDownload = false;
	private String mProduceNumberString = "";	
	private String mNewVersionInfoString = "";
	private String mNewVersionDownPathString = "";
	private String downloadPath;
	private boolean mIsShow_bool = false;
	private boolean isForceUpdata = false;// 是否强制升级。
	private String versionType;
	private Activity c;
	private AlertDialog ad;
	/**
	 * The StringBuffer fields declared further down are initialised before this body runs, so
	 * appending to oldVersion here works. The trailing "/" on downloadPath matters because file
	 * names are appended to it directly.
	 */
	public UpdateVersion(Activity c, String currentVersion) {
		this.c = c;
		oldVersion.append(currentVersion);
		mProduceNumberString = MyConstant.Produce.PRODUCE_NUMBER;
		downloadPath = MyConstant.FileConstant.ROOT_FILL_PATH + "/" + "xueyi" + "/" + "download_cache" + "/";
	}

	/**
	 * 更新线程。<br>
	 * 访问网络。<br>
	 * 如果版本有误跟新。
	 */
	public void update() {
		new Thread() {
			public void run() {
				// The whole check runs only while mIsShow_bool is false; the dialog buttons set it
				// back to false.
				if (!mIsShow_bool) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("ProductCode", mProduceNumberString);
					map.put("VersionCode", oldVersion.toString());
					HandleNetInteractive hni = new HandleNetInteractive(c);
					InputStream inputStream = null;
					try {
						inputStream = hni.withHttpUrlConnectionGet(MyConstant.URLConstant.VERSION_UPDATE, map);
					} catch (java.lang.IllegalStateException e) {
						e.printStackTrace();
						return;
					} catch (Exception e1) {
						e1.printStackTrace();
						return;
					}
					// A null stream means the request gave no body, reported as type 11. Otherwise
					// ParseXML's result picks the message: 1 gives 6 (offer the update), 2 gives 7
					// (already latest), 0 gives 8 (parse failure). A result of -1 sends nothing
					// here because ParseXML already sent type 9.
					if (inputStream == null) {
						Message m1 = new Message();
						m1.getData().putInt("type", 11);
						myhandler.sendMessage(m1);
					} else {
						int result = ParseXML(inputStream);
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (result == 1) {
							Message m1 = new Message();
							m1.getData().putInt("type", 6);
							myhandler.sendMessage(m1);
						} else if (result == 2) {
							Message m1 = new Message();
							m1.getData().putInt("type", 7);
							myhandler.sendMessage(m1);
						} else if (result == 0) {
							Message m1 = new Message();
							m1.getData().putInt("type", 8);
							myhandler.sendMessage(m1);
						}
					}
				}
			}
		}.start();
	}
	/**
	 * Returns 1 when the reply says "success", announces a newer version and carries VersionCode,
	 * VersionInfo, VersionPath, VersionForce and VersionType, storing each in a field along the
	 * way. Returns 2 when there is no newer version, 0 on any parse failure or empty element, and
	 * -1 after sending type 9 for an "error" reply.
	 */
	private int ParseXML(InputStream inputStream) {
		if (inputStream == null) {
			return 0;
		} else {
			/**
			 * 开始解析xml
			 */
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = null;
			Document document = null;
			try {
				documentBuilder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				XyLog.print("解析xml文件-->1");
				e.printStackTrace();
				return 0;
			}
			// 不解析外部实体
			documentBuilder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			try {
				document = documentBuilder.parse(inputStream);
			} catch (SAXException e) {
				XyLog.print("解析xml文件-->2");
				e.printStackTrace();
				return 0;
			} catch (IOException e) {
				XyLog.print("解析xml文件-->3");
				e.printStackTrace();
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
			Element root;
			String s;
			try {
				root = document.getDocumentElement(); // 获得root
				XyLog.print("root的名字-->" + root.getNodeName());
				s = root.getAttribute("response"); // 获取s的属性值
				XyLog.print("s的值-->" + s);
			} catch (Exception e2) {
				e2.printStackTrace();
				return 0;
			}
			// The root element's "response" attribute decides the branch: "success" is parsed
			// further, "error" is reported, and anything else counts as a parse failure.
			if (s.equals("success")) {// 获取返回请求的状态
				if (root.getElementsByTagName("NewVersion").item(0).getFirstChild() == null) {
					return 0;
				} else {
					boolean hasNewVersion = Boolean.parseBoolean(root.getElementsByTagName("NewVersion").item(0).getFirstChild().getNodeValue());
					if (!hasNewVersion) {
						XyLog.print("解析xml文件-->4");
						MyConstant.IsaUpdate.version = false;
						return 2;
					} else if (hasNewVersion) {
						if (root.getElementsByTagName("VersionCode").item(0).getFirstChild() == null) {
							return 0;
						} else {
							String str = root.getElementsByTagName("VersionCode").item(0).getFirstChild().getNodeValue();
							newVersion.append(str);
							// Compares the dot-separated server version with the installed version
							// name part by part, as integers; parts that fail to parse are
							// dropped. Example: server "1.9" against installed "2.0" returns 2 at
							// the first part, while "2.1.0" against "2.0.5" breaks at the second
							// part and goes on. Equal parts fall through, and the comparison stops
							// at the shorter list.
							if (str.contains(".")) {
								String[] strs = str.trim().split("\\.");
								List<Integer> version = new ArrayList<Integer>();
								for (int i = 0; i < strs.length; i++) {
									try {
										version.add(Integer.parseInt(strs[i]));
									} catch (Exception e) {
									}
								}
								String[] strs2 = GetApplicationInfo.getAppVersionName(c).trim().split("\\.");
								List<Integer> versionThis = new ArrayList<Integer>();
								for (int i = 0; i < strs2.length; i++) {
									try {
										versionThis.add(Integer.parseInt(strs2[i]));
									} catch (Exception e) {
									}
								}
								for (int i = 0; i < version.size() && i < versionThis.size(); ++i) {
									if (version.get(i) < versionThis.get(i)) {
										return 2;
									} else if (version.get(i) > versionThis.get(i)) {
										break;
									}
								}
							}
							// MyConstant.IsaUpdate.version is set from whether the server version
							// string starts with '2'.
							if (str.charAt(0) == '2') {
								MyConstant.IsaUpdate.version = true;
							} else {
								MyConstant.IsaUpdate.version = false;
							}
							XyLog.print("解析xml文件版本-->" + newVersion.toString());
							// Each remaining element needs a text child, or the result is 0 even
							// though earlier fields are already stored.
							if (root.getElementsByTagName("VersionInfo").item(0).getFirstChild() == null) {
								return 0;
							} else {
								mNewVersionInfoString = root.getElementsByTagName("VersionInfo").item(0).getFirstChild().getNodeValue();
								XyLog.print("解析xml文件新版本信息-->" + mNewVersionInfoString.toString());
								if (root.getElementsByTagName("VersionPath").item(0).getFirstChild() == null) {
									return 0;
								} else {
									mNewVersionDownPathString = root.getElementsByTagName("VersionPath").item(0).getFirstChild().getNodeValue();
									XyLog.print("解析xml文件下载路径-->" + mNewVersionDownPathString.toString());
									if (root.getElementsByTagName("VersionForce").item(0).getFirstChild() == null) {
										return 0;
									} else {
										isForceUpdata = Boolean.parseBoolean(root.getElementsByTagName("VersionForce").item(0).getFirstChild().getNodeValue());
										if (root.getElementsByTagName("VersionType").item(0).getFirstChild() == null) {
											return 0;
										} else {
											versionType = root.getElementsByTagName("VersionType").item(0).getFirstChild().getNodeValue();
											XyLog.print("解析xml文件-->5");
											return 1;
										}
									}
								}
							}
						}
					}
				}
			} else if (s.equals("error")) {
				Message m3 = new Message();
				m3.getData().putInt("type", 9);
				myhandler.sendMessage(m3);
				return -1;// 已发出出错消息，不再按解析出错（0）提示
			} else {
				return 0;
			}
			return 0;
		}
	}

	/**
	 * Runnable wrapper so downloadFile runs off the Handler's thread.
	 */
	private class downThread implements Runnable {
		String string = "";

		public downThread() {
		}

		public downThread(String s) {
			string = s;
		}

		public void run() {
			downloadFile();
		}
	}

	/**
	 * Streams the APK from mNewVersionDownPathString into downloadPath in 8 KB chunks. It sends
	 * type 1 once the length is known and type 2 after each chunk, then type 3 on completion, or
	 * type 4 on a non-200 status or a short file. Every connection, protocol or I/O exception
	 * becomes type 10.
	 */
	private void downloadFile() {
		File file = new File(downloadPath);
		if (!file.exists()) {
			file.mkdirs();
		}

		Map<String, String> map = new HashMap<String, String>();
		HandleNetInteractive httpGet = new HandleNetInteractive(c);
		HttpClient client = new DefaultHttpClient();
		// Connect and socket read timeouts are both 10 000 ms; hitting either surfaces as
		// ConnectTimeoutException or SocketTimeoutException below.
		client.getParams().setParameter("http.connection.timeout", 10000);
		client.getParams().setParameter("http.socket.timeout", 10000);
		try {
			HttpResponse httpResponse = client.execute(httpGet.withGet(mNewVersionDownPathString, map));
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = httpResponse.getEntity().getContent();
				// getContentLength gives a negative value when the server sends no length, so
				// fileSize may be -1 or 0 from here on.
				fileSize = (int) httpResponse.getEntity().getContentLength();
				// The same file name expression is rebuilt in installApk and in Handler cases 3
				// and 5; all four must match.
				FileOutputStream fos = new FileOutputStream(downloadPath + "xueyi" + "android" + newVersion.toString() + ".apk");
				byte[] buffer = new byte[8192];
				int count = 0;
				Message m1 = new Message();
				m1.getData().putInt("type", 1);
				myhandler.sendMessage(m1);
				// isStopDownload is checked after each read, so a cancel stops the loop within one
				// chunk. Example: with fileSize 2 000 000, three full reads give downLoadFileSize
				// 24 576 and resultProgress 24 576 * 100 / 2 000 000 = 1.
				while ((count = is.read(buffer)) != -1 && !isStopDownload) {
					fos.write(buffer, 0, count);
					downLoadFileSize += count;
					// 服务器没给长度时（-1 或 0）不算百分比
					resultProgress = fileSize > 0 ? downLoadFileSize * 100 / fileSize : 0;
					Message m2 = new Message();
					m2.getData().putInt("type", 2);
					myhandler.sendMessage(m2);
				}
				fos.close();
				is.close();
				// Success needs the byte count to equal the advertised length, or, with no length,
				// a loop that ended without cancellation. A cancelled download with a known length
				// falls to type 4.
				if (fileSize == downLoadFileSize || (fileSize <= 0 && !isStopDownload)) {
					Message m3 = new Message();
					m3.getData().putInt("type", 3);
					myhandler.sendMessage(m3);
				} else {
					Message m3 = new Message();
					m3.getData().putInt("type", 4);
					myhandler.sendMessage(m3);
				}
			} else {
				Message m3 = new Message();
				m3.getData().putInt("type", 4);
				myhandler.sendMessage(m3);
			}
		} catch (ConnectTimeoutException e1) {
			Message m3 = new Message();
			m3.getData().putInt("type", 10);
			myhandler.sendMessage(m3);
		} catch (ClientProtocolException e1) {
			Message m3 = new Message();
			m3.getData().putInt("type", 10);
			myhandler.sendMessage(m3);
			e1.printStackTrace();
		} catch (SocketTimeoutException e1) {
			e1.printStackTrace();
			Message m3 = new Message();
			m3.getData().putInt("type", 10);
			myhandler.sendMessage(m3);
		} catch (IOException e) {
			Message m3 = new Message();
			m3.getData().putInt("type", 10);
			myhandler.sendMessage(m3);
			e.printStackTrace();
		}
	}

	/**
	 * Builds the horizontal progress dialog that Handler cases 1 and 2 update; it must exist
	 * before those messages arrive, since they call mProgressDialog directly. Its cancel button
	 * sends type 5 to stop and delete the download, then broadcasts index 2 for a forced update or
	 * 1 otherwise.
	 */
	private void showPopupWindow() {
		mProgressDialog = new ProgressDialog(c);
		mProgressDialog.setTitle("下载程序!");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setButton2("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface dialog, int whichButton) {
				Message m = new Message();
				m.getData().putInt("type", 5);
				myhandler.sendMessage(m);
				if (isForceUpdata) {
					Intent intent = new Intent();
					intent.putExtra("index", 2);
					intent.setAction("android.intent.action.PgMain");
					c.sendBroadcast(intent);
				} else {
					Intent intent = new Intent();
					intent.putExtra("index", 1);
					intent.setAction("android.intent.action.PgMain");
					c.sendBroadcast(intent);
				}
			}
		});
		// Back-key dismissal is off, so the dialog closes only through its button or the Handler's
		// dismiss calls.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	/**
	 * Opens the downloaded APK with the package-archive MIME type so the system installer handles
	 * it; does nothing when the file is absent.
	 */
	public void installApk() {
		File file = new File(downloadPath + "xueyi" + "android" + newVersion.toString() + ".apk");
		if (file.exists()) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			String type = "application/vnd.android.package-archive";
			intent.setDataAndType(Uri.fromFile(file), type);
			c.startActivity(intent);
		}
	}

	/**
	 * Linear scan of all installed packages for an exact package-name match.
	 */
	private boolean checkOldVersionIsExist(String packageName) {
		final List<PackageInfo> piList = c.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
		final int length = piList.size();
		for (int i = 0; i != length; ++i) {
			PackageInfo pi = piList.get(i);
			if (pi.packageName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Launches the system uninstall screen for the package through a "package:" URI.
	 */
	private void deleteOldVersion(String packageName) {
		Uri uri = Uri.fromParts("package", packageName, null);
		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		c.startActivity(intent);
	}

	private StringBuffer newVersion = new StringBuffer();
	private StringBuffer oldVersion = new StringBuffer();

	/**
	 * A Handler built with the no-argument constructor binds to the Looper of the thread that
	 * constructs UpdateVersion, so that must be the UI thread for the dialogs and toasts below.
	 * Background threads reach it only through "type" messages.
	 */
	private Handler myhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.getData().getInt("type")) {
			case 0:
				showPopupWindow();
				break;
			// fileSize may be -1 or 0 when the server gave no length.
			case 1:
				mProgressDialog.setMax(fileSize);
				break;
			case 2:
				mProgressDialog.setProgress(downLoadFileSize);
				break;
			// Broadcasts index 3 with the APK path and the force flag; the path matches the one
			// downloadFile wrote.
			case 3: {
				mProgressDialog.dismiss();
				Toast.makeText(c, "下载完成!", Toast.LENGTH_LONG).show();
				Intent intent = new Intent();
				intent.putExtra("index", 3);
				intent.putExtra("filePath", downloadPath + "xueyi" + "android" + newVersion.toString() + ".apk");
				intent.putExtra("isForceUpdate", isForceUpdata);
				intent.setAction("android.intent.action.PgMain");
				c.sendBroadcast(intent);
				break;
			}
			case 4:
				mProgressDialog.dismiss();
				Toast.makeText(c, "下载失败!", Toast.LENGTH_LONG).show();
				break;
			// Setting isStopDownload ends the read loop on the download thread; any partial file
			// is then deleted.
			case 5: {
				isStopDownload = true;
				mProgressDialog.dismiss();
				Toast.makeText(c, "取消更新!", Toast.LENGTH_LONG).show();
				File file = new File(downloadPath + "xueyi" + "android" + newVersion.toString() + ".apk");
				if (file.exists()) {
					file.delete();
				}
				break;
			}
			// No dialog is shown if the activity is finishing, or if the stored current and server
			// version strings are identical.
			case 6:
				if (c.isFinishing()) {
					XyLog.i("Member", "c.isFinishing()------------true");
					break;
				}
				XyLog.i("Member", "c.isFinishing()------------flase");
				if (oldVersion.toString().equals(newVersion.toString())) {
					break;
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(c);
					builder.setTitle("发现新版本");
					if (isForceUpdata) {
						builder.setMessage("\n当前版本：" 
								+ String.valueOf(oldVersion) + "\n最新版本：" 
								+ String.valueOf(newVersion) + "\n版本信息："
								+ mNewVersionInfoString + "\n取消更新将无法使用应用程序!"
								+ "\n是否更新？");
					} else {
						if (!isForceUpdata) {
							builder.setMessage("当前版本：" 
									+ String.valueOf(oldVersion) + "\n最新版本：" 
									+ String.valueOf(newVersion) + "\n版本信息："
									+ mNewVersionInfoString + "\n是否更新？");
						}
					}
					// The negative-button slot carries the "是" label and starts the download, then
					// sends type 0 to show the progress dialog. The positive slot carries "否" and
					// broadcasts index 2 for a forced update or 1 otherwise.
					builder.setNegativeButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							mIsShow_bool = false;
							downThread t = new downThread();
							Thread td = new Thread(t);
							td.start();
							Message m1 = new Message();
							m1.getData().putInt("type", 0);
							myhandler.sendMessage(m1);
						}
					});
					builder.setPositiveButton("否", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							mIsShow_bool = false;
							Toast.makeText(c, "您取消了更新", 1000).show();
							if (isForceUpdata) {
								Intent intent = new Intent();
								intent.putExtra("index", 2);
								intent.setAction("android.intent.action.PgMain");
								c.sendBroadcast(intent);
							} else {
								Intent intent = new Intent();
								intent.putExtra("index", 1);
								intent.setAction("android.intent.action.PgMain");
								c.sendBroadcast(intent);
							}
						}
					});
					// Not cancellable, so the user must pick one of the two buttons.
					builder.setCancelable(false);
					ad = builder.create();
					ad.show();
				}
				break;
			// Cases 7, 8, 9 and 11 only broadcast index 1 with a message text; case 10 also closes
			// the progress dialog first.
			case 7:
				Intent intent = new Intent();
				intent.putExtra("index", 1);
				intent.putExtra("msg", "现在使用的是最新版本");
				intent.setAction("android.intent.action.PgMain");
				c.sendBroadcast(intent);
				break;
			case 8:
				Intent intent2 = new Intent();
				intent2.putExtra("index", 1);
				intent2.putExtra("msg", "解析文件出错，更新失败");
				intent2.setAction("android.intent.action.PgMain");
				c.sendBroadcast(intent2);
				break;
			case 9:
				Intent intent3 = new Intent();
				intent3.putExtra("index", 1);
				intent3.putExtra("msg", "更新程序出错，更新失败");
				intent3.setAction("android.intent.action.PgMain");
				c.sendBroadcast(intent3);
				break;
			case 10:
				mProgressDialog.dismiss();
				Toast.makeText(c, "网络不给力，请稍后再更新", Toast.LENGTH_SHORT).show();
				Intent intent5 = new Intent();
				intent5.putExtra("index", 1);
				intent5.putExtra("msg", "更新程序出错，更新失败");
				intent5.setAction("android.intent.action.PgMain");
				c.sendBroadcast(intent5);
				break;
			case 11:
				Intent intent4 = new Intent();
				intent4.putExtra("index", 1);
				intent4.putExtra("msg", "网络连接异常，请检查网络");
				intent4.setAction("android.intent.action.PgMain");
				c.sendBroadcast(intent4);
				break;
			default:
				break;
			}
		}
	};

}
