/*
 * Builds signed requests to the app's server and returns the raw response as an InputStream, an
 * HttpGet or an HttpResponse. Every signed call first rebuilds the shared data map with common
 * fields (version, package, app version, time, format, channel, device string, empty etag). It
 * then merges the caller's parameters over them, computes an MD5 signature with getSign and
 * appends it as the final "accept" parameter. Each call replaces data and postData, so one
 * instance builds one request at a time. The GET methods record failure causes in GET_EXCEPTION
 * for the caller to inspect after a null result.
 */
package net.fenvofen.middleschool.http;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.fenvofen.middleschool.R;
import net.fenvofen.middleschool.bean.RequestNameValuePair;
import net.fenvofen.middleschool.utils.EncryptToMD5;
import net.fenvofen.middleschool.utils.GetApplicationInfo;
import net.fenvofen.middleschool.utils.GetSysInfo;
import net.fenvofen.middleschool.utils.XyLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Requests are built and sent on the calling thread; none of these methods start a thread of their
 * own.
 */
public class HandleNetInteractive {
	
	private Context context;
	
	/**
	 * Holds the common fields plus the caller's query or form parameters, which are the values
	 * that getSign signs.
	 */
	private HashMap<String, String> data;
	/**
	 * Filled only by withHttpUrlConnectionGetAndPost; its entries go into the POST body and are
	 * not part of the signature.
	 */
	private HashMap<String, String> postData;//此hashmap用于存放post传送的参数
	
	public static final int URLERROR_EXCEPTION=1;
	public static final int SOCKET_TIMEOUT_EXCEPTION=2;
	public static final int CONNECTION_TIMEOUT_EXCEPTION=3;
	public static final int IO_EXCEPTION=4;
	/**
	 * Starts at -1 and is only ever assigned a failure constant, never reset on success. A value
	 * left from an earlier failed call therefore survives later successful calls on the same
	 * instance.
	 */
	public int GET_EXCEPTION=-1;//默认-1
	
	/**
	 * Used as the read timeout for HttpURLConnection GETs and as the socket timeout for the
	 * HttpClient in withPost.
	 */
	private static final int SOCKET_TIMEOUT = 30000;//http请求30秒超时
	private static final int CONNECTION_TIMEOUT = 30000;//连接30秒超时
	
	/**
	 * Used only by the multipart upload in withHttpUrlConnectionPost1, which reads its response
	 * with this shorter limit.
	 */
	private static final int READ_TIMEOUT = 10000;//10秒钟超时
	
	public HandleNetInteractive(Context context){
		this.context = context;
	}
	
	
	/**
	 * 设置基本参数(xml格式)
	 */
	private void setHashMap(){
		// Fresh maps on every call, so parameters from a previous request on this instance never
		// leak into the next one.
		data = new HashMap<String, String>();
		postData = new HashMap<String, String>();
		
		//设置基本参数
		data.put("ver", "1.1");
		data.put("appkey", GetApplicationInfo.getAppPackage(context));
		data.put("appver", GetApplicationInfo.getAppVersionName(context));
		data.put("t", GetSysInfo.getSysTime());
		data.put("format", "xml");
		data.put("source", context.getResources().getString(R.string.channelID));
		// For example, release 4.4, model "Galaxy S" and network type "wifi" give
		// "android_4.4_Galaxy S_wifi".
		String s = "android"+"_"+GetSysInfo.getSysRelease()+"_"+GetSysInfo.getModel()+"_"+GetSysInfo.getAccessNetworkType(context);
		try {
			// URLEncoder encodes spaces as '+', so they are rewritten to %20. The example above
			// becomes "android_4.4_Galaxy%20S_wifi", and that encoded form is what gets signed.
			data.put("ttid", URLEncoder.encode(s.trim(), "UTF-8").replaceAll("\\+", "%20"));
		} catch (UnsupportedEncodingException e1) {
			data.put("ttid", "");
			e1.printStackTrace();
		}
		// Present in every request with an empty value so that it is always part of the signature;
		// callers can replace it through their parameter map.
		data.put("etag", "");//设置默认为空字段，替换用
	} 
	
	/**
	 * 设置基本参数(json格式)
	 */
	private void setHashMapForJSON(){
		// Same fields as setHashMap except that format is "json".
		data = new HashMap<String, String>();
		postData = new HashMap<String, String>();
		
		//设置基本参数
		data.put("ver", "1.1");
		data.put("appkey", GetApplicationInfo.getAppPackage(context));
		data.put("appver", GetApplicationInfo.getAppVersionName(context));
		data.put("t", GetSysInfo.getSysTime());
		data.put("format", "json");
		
		data.put("source", context.getResources().getString(R.string.channelID));
		String s = "android"+"_"+GetSysInfo.getSysRelease()+"_"+GetSysInfo.getModel()+"_"+GetSysInfo.getAccessNetworkType(context);
		try {
			data.put("ttid", URLEncoder.encode(s.trim(), "UTF-8").replaceAll("\\+", "%20"));
		} catch (UnsupportedEncodingException e1) {
			data.put("ttid", "");
			e1.printStackTrace();
		}
		data.put("etag", "");//设置默认为空字段，替换用
	} 
		
	
	/**
	 * 创建并获得HttpGet对象
	 * @param url 链接
	 * @param parms 基本数据外所需要加入的数据集合	
	 */
	public HttpGet withGet(String url,Map<String, String> parms){
		// Builds the same signed query string as the other GET methods but returns an unexecuted
		// HttpGet; the caller must execute it.
		String uString = url;
		setHashMap();
		
		//参数传入
		for (Map.Entry<String, String> entry : parms.entrySet()) {
			// Caller values are put after the common fields, so a caller key such as "t" overrides
			// the default one and the override is what gets signed.
			data.put(entry.getKey(), entry.getValue());
		}
		
		//构造链接
		uString = uString+"?";
		for (Map.Entry<String, String> entry : data.entrySet()) {
			// Values are appended unencoded, except ttid, so callers must pass values already
			// URL-encoded. Each pair ends with '&', which leaves room for the accept pair added
			// last.
			uString+=entry.getKey()+"="+entry.getValue()+"&";
		}
		
		//添加签名参数
		String sign = getSign(data);
		
		// The signature covers every pair in data but not itself. HashMap order in the URL does
		// not affect it, because getSign sorts the pairs.
		uString = uString+"accept="+sign;
		XyLog.print("url---->"+uString);
		
		//测试 >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
		XyLog.i("HandleNetInteractive", uString);
		//测试<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
		return new HttpGet(uString);
	}
	
	
	/**
	 * 创建InputStream对象
	 * @param url 链接
	 * @param parms 基本数据外所需要加入的数据集合	
	 */
	public InputStream withHttpUrlConnectionGet(String url,Map<String, String> parms){
		// Returns the response body only for HTTP 200. Any other status or any exception yields
		// null, and the exception cases also set GET_EXCEPTION.
		String uString = url;
		setHashMap();
		
		//参数传入
		for (Map.Entry<String, String> entry : parms.entrySet()) {
			data.put(entry.getKey(), entry.getValue());
		}
		
		//构造链接
		uString = uString+"?";
		for (Map.Entry<String, String> entry : data.entrySet()) {
			uString+=entry.getKey()+"="+entry.getValue()+"&";
		}
		
		//添加签名参数
		String sign = getSign(data);
		
		uString = uString+"accept="+sign;
		XyLog.d("url", "url---->"+uString);
		
		InputStream inputStream = null;
		try {
			URL url1 = new URL(uString);//创建URL
			HttpURLConnection HttpConn = (HttpURLConnection) url1.openConnection();//打开链接
			HttpConn.setConnectTimeout(CONNECTION_TIMEOUT);//设置连接的超时时间,30秒
			HttpConn.setReadTimeout(SOCKET_TIMEOUT);//设置读取超时时间，30秒
			// getResponseCode sends the request, so connection and read timeouts surface here as
			// exceptions.
			int resultCode = HttpConn.getResponseCode();
			if(resultCode==HttpURLConnection.HTTP_OK){
				inputStream = HttpConn.getInputStream();
			}
		} catch (MalformedURLException e) {
			// Each catch maps its exception to one constant. The more specific catches must stay
			// ahead of IOException, because SocketTimeoutException and MalformedURLException are
			// subclasses of it.
			GET_EXCEPTION=URLERROR_EXCEPTION;
			XyLog.print("url错误");
			e.printStackTrace();
		}catch (ConnectTimeoutException e) {
			e.printStackTrace();
			GET_EXCEPTION=CONNECTION_TIMEOUT_EXCEPTION;
			XyLog.print("http连接超时");
		} catch(SocketTimeoutException e){
			GET_EXCEPTION=SOCKET_TIMEOUT_EXCEPTION;
			e.printStackTrace();
			XyLog.print("连接超时");
		}catch (IOException e) {
			GET_EXCEPTION=IO_EXCEPTION;
			e.printStackTrace();
			XyLog.print("http连接错误");
		}catch(Exception e){
			// Exceptions outside the listed types leave GET_EXCEPTION unchanged.
			e.printStackTrace();
			XyLog.print("url错误");
		}
		// A non-200 status also returns null without touching GET_EXCEPTION, so callers cannot
		// tell it apart from an earlier stored value.
		return inputStream;
	}
	
	
	/**
	 * 创建InputStream对象,JSON
	 * @param url 链接
	 * @param parms 基本数据外所需要加入的数据集合	
	 */
	public InputStream withHttpUrlConnectionGetForJSON(String url,Map<String, String> parms){
		// Identical to withHttpUrlConnectionGet except that the common fields ask for JSON through
		// format=json.
		String uString = url;
		setHashMapForJSON();
		
		//参数传入
		for (Map.Entry<String, String> entry : parms.entrySet()) {
			data.put(entry.getKey(), entry.getValue());
		}
		//构造链接
		uString = uString+"?";
		for (Map.Entry<String, String> entry : data.entrySet()) {
			uString+=entry.getKey()+"="+entry.getValue()+"&";
		}
		//添加签名参数
		String sign = getSign(data);
		
		uString = uString+"accept="+sign;
		XyLog.d("url", "url---->"+uString);
		InputStream inputStream = null;
		try {
			URL url1 = new URL(uString);//创建URL
			HttpURLConnection HttpConn = (HttpURLConnection) url1.openConnection();//打开链接
			HttpConn.setConnectTimeout(CONNECTION_TIMEOUT);//设置连接的超时时间,30秒
			HttpConn.setReadTimeout(SOCKET_TIMEOUT);//设置读取超时时间，30秒
			int resultCode = HttpConn.getResponseCode();
			if(resultCode==HttpURLConnection.HTTP_OK){
				inputStream = HttpConn.getInputStream();
			}
		} catch (MalformedURLException e) {
			GET_EXCEPTION=URLERROR_EXCEPTION;
			XyLog.print("url错误");
			e.printStackTrace();
		}catch (ConnectTimeoutException e) {
			e.printStackTrace();
			GET_EXCEPTION=CONNECTION_TIMEOUT_EXCEPTION;
			XyLog.print("http连接超时");
		} catch(SocketTimeoutException e){
			GET_EXCEPTION=SOCKET_TIMEOUT_EXCEPTION;
			e.printStackTrace();
			XyLog.print("连接超时");
		}catch (IOException e) {
			GET_EXCEPTION=IO_EXCEPTION;
			e.printStackTrace();
			XyLog.print("http连接错误");
		}catch(Exception e){
			e.printStackTrace();
			XyLog.print("url错误");
		}
		return inputStream;
	}
	
	
	/**
	 * 创建InputStream对象,
	 * @param url 链接
	 * @param dataPost post传送的数据集合	
	 */
	public InputStream withHttpUrlConnectionPost(String url,Map<String, String> dataPost){
		// Sends the signed parameters as a form-encoded POST body instead of a query string. Every
		// failure returns null, and GET_EXCEPTION is never set here.
		String urlString = "";
		//添加基本字段
		setHashMap();
		
		//参数传入
		for (Map.Entry<String, String> entry : dataPost.entrySet()) {
			data.put(entry.getKey(), entry.getValue());
		}
		//构造post数据
		for (Map.Entry<String, String> entry : data.entrySet()) {
			urlString+=entry.getKey()+"="+entry.getValue()+"&";
		}
		//添加签名参数
		String sign = getSign(data);
		
		// The body is the same "k=v&...&accept=sign" string that the GET methods put after "?".
		urlString = urlString+"accept="+sign;
		XyLog.print("urlString---->"+urlString);
		URL url1 = null;
		try {
			// The connection uses the bare URL; all parameters travel in the body.
			url1 = new URL(url);//创建URL
		} catch (MalformedURLException e) {
			e.printStackTrace();
			XyLog.print("url错误");
			return null;
		}
		HttpURLConnection HttpConn = null;
		try {
			HttpConn = (HttpURLConnection) url1.openConnection();//打开链接
		} catch (IOException e) {
			e.printStackTrace();
			XyLog.print("http连接错误");
			return null;
		}
		HttpConn.setConnectTimeout(CONNECTION_TIMEOUT);//设置连接的超时时间,30秒
		HttpConn.setDoOutput(true);
		HttpConn.setUseCaches(false);
		try {
			HttpConn.setRequestMethod("POST");//请求方法
		} catch (ProtocolException e) {
			e.printStackTrace();
			XyLog.print("http连接方式错误");
			return null;
		}
		HttpConn.setRequestProperty("Connection", "Keep-Alive");
		HttpConn.setRequestProperty("Charset", "UTF-8");
		// The length is measured with the same getBytes() call that is used for writing, so the
		// header matches the bytes actually sent.
		HttpConn.setRequestProperty("Content-Length", String.valueOf(urlString.getBytes().length));
		HttpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		InputStream inputStream = null;
		OutputStream os = null;
		try {
			os = HttpConn.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			XyLog.print("读取OutputStream流错误");
			return null;
		}
		try {
			// The stream is written but not closed here; getResponseCode below completes the
			// request.
			os.write(urlString.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			XyLog.print("写入OutputStream流错误");
			return null;
		}
		try {
			int resultCode = HttpConn.getResponseCode();
			if(resultCode==HttpURLConnection.HTTP_OK){
				inputStream = HttpConn.getInputStream();
			}
		} catch(IOException e){
			e.printStackTrace();
			XyLog.print("读取流错误");
		}
		// Returns null when the status is not 200 or reading the response fails.
		return inputStream;
	}
	
	
	/**
	 * 创建InputStream对象,
	 * @param url 链接
	 * @param params post传送的数据集合	
	 */
	public InputStream withHttpPostNoAccept(String url, Map<String, String> params) {
		// Plain form POST with no common fields and no signature. Any exception is printed and the
		// method returns null.
		InputStream in = null;
		String param = "";
		try {
			URL realurl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) realurl.openConnection();
			// 设置doOutput属性为true表示将使用此urlConnection写入数据
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Every pair, including the last, is followed by '&'. Values are sent as given.
			for (Map.Entry<String, String> entry : params.entrySet())
				param += entry.getKey() + "=" + entry.getValue() + "&";
			// 得到请求的输出流对象
			PrintWriter pw = new PrintWriter(conn.getOutputStream());
			pw.print(param);
			pw.flush();
			// Closing the writer finishes the body before getInputStream reads the response.
			pw.close();
			in = conn.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return in;
	}


	/**
	 * 获取InputStream对象，get方法和post方法同时使用
	 * @param url 链接
	 * @param dataGet post上传数据之外的get传送的数据集合
	 * @param dataPost post上传的数据	
	 */
	public InputStream withHttpUrlConnectionGetAndPost(String url,Map<String, String> dataGet,Map<String, String> dataPost){
		// Signed common fields and dataGet go in the query string, and dataPost goes in the form
		// body. Only the query side is signed.
		setHashMap();
		String uString = url+"?";
		String urlString = "";
		
		//参数传入
		for (Map.Entry<String, String> entry : dataPost.entrySet()) {
			postData.put(entry.getKey(), entry.getValue());
		}
		
		// Body pairs are written unencoded with a trailing '&' and no accept field.
		for (Map.Entry<String, String> entry : postData.entrySet()) {
			urlString+=entry.getKey()+"="+entry.getValue()+"&";
		}
		
		//参数传入
		for (Map.Entry<String, String> entry : dataGet.entrySet()) {
			data.put(entry.getKey(), entry.getValue());
		}
		for (Map.Entry<String, String> entry : data.entrySet()) {
			uString+=entry.getKey()+"="+entry.getValue()+"&";
		}
		//添加签名参数
		String sign = getSign(data);
		
		// The signature covers only data, so changing a body value does not change the signature.
		uString = uString+"accept="+sign;
		XyLog.print("urlString---->"+uString+";uS->>>>>>>>>>>>>>"+urlString);
		
		URL url1 = null;
		try {
			url1 = new URL(uString);//创建URL
		} catch (MalformedURLException e) {
			e.printStackTrace();
			XyLog.print("url错误");
			return null;
		}
		HttpURLConnection HttpConn = null;
		try {
			HttpConn = (HttpURLConnection) url1.openConnection();//打开链接
		} catch (IOException e) {
			e.printStackTrace();
			XyLog.print("http连接错误");
			return null;
		}
		HttpConn.setConnectTimeout(CONNECTION_TIMEOUT);//设置连接的超时时间,30秒
		HttpConn.setDoOutput(true);
		HttpConn.setUseCaches(false);
		try {
			HttpConn.setRequestMethod("POST");//请求方法
		} catch (ProtocolException e) {
			e.printStackTrace();
			XyLog.print("http连接方式错误");
			return null;
		}
		HttpConn.setRequestProperty("Connection", "Keep-Alive");
		HttpConn.setRequestProperty("Charset", "UTF-8");
		// The Content-Length is taken from the body string only; the query string is not counted.
		HttpConn.setRequestProperty("Content-Length", String.valueOf(urlString.getBytes().length));
		HttpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		InputStream inputStream = null;
		OutputStream os = null;
		try {
			os = HttpConn.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			XyLog.print("读取OutputStream流错误");
			return null;
		}
		try {
			os.write(urlString.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			XyLog.print("写入OutputStream流错误");
			return null;
		}
		try {
			int resultCode = HttpConn.getResponseCode();
			if(resultCode==HttpURLConnection.HTTP_OK){
				inputStream = HttpConn.getInputStream();
			}
		} catch(IOException e){
			e.printStackTrace();
			XyLog.print("读取流错误");
		}
		return inputStream;
	}
	
	
	/**
	 * 用于上传图片文件的创建InputStream对象,
	 * @param url 链接
	 * @param dataPost 基本数据外所需要加入链接的数据集合	
	 */
	public InputStream withHttpUrlConnectionPost1(String url,Map<String, String> dataPost,String imagePath,String voicePath,String title,String content){
		// Sends a hand-built multipart/form-data POST with the signed parameters in the query
		// string. It returns the response stream on HTTP 200 and null on any other status or on a
		// failure to connect or write.
		String urlString = url+"?";
		//参数传入
		setHashMap();
		for (Map.Entry<String, String> entry : dataPost.entrySet()) {
			data.put(entry.getKey(), entry.getValue());
		}
		for (Map.Entry<String, String> entry : data.entrySet()) {
			urlString+=entry.getKey()+"="+entry.getValue()+"&";
		}
		//添加签名参数
		String sign = getSign(data);
		
		urlString = urlString+"accept="+sign;
		XyLog.print("urlString---->"+urlString);
		URL url1 = null;
		try {
			url1 = new URL(urlString);//创建URL
		} catch (MalformedURLException e) {
			e.printStackTrace();
			XyLog.print("url错误");
			return null;
		}
		HttpURLConnection httpConn = null;
		try {
			httpConn = (HttpURLConnection) url1.openConnection();//打开链接
		} catch (IOException e) {
			e.printStackTrace();
			XyLog.print("http连接错误");
			return null;
		}
		try {
			httpConn.setRequestMethod("POST");//请求方法
		} catch (ProtocolException e) {
			e.printStackTrace();
			XyLog.print("http连接方式错误");
			return null;
		}
		httpConn.setConnectTimeout(CONNECTION_TIMEOUT);//设置连接的超时时间,30秒
		// Uploads use a 10-second read timeout instead of the 30 seconds used by the GET methods.
		httpConn.setReadTimeout(READ_TIMEOUT);//设置读取超时，10秒
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);//允许输入
		httpConn.setUseCaches(false);
		httpConn.setRequestProperty("Connection", "Keep-Alive");
		// The part delimiter lines written below must use this boundary value, prefixed with "--".
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary===================================");
		DataOutputStream dos = null;
		try {
			dos = new DataOutputStream(httpConn.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
			XyLog.print("读取OutputStream流错误");
			return null;
		}
		try{
		//将文本内容写入
		if(content!=null){
			// The title and question fields are written only when content is non-null. Both values
			// are URL-encoded, so the server receives them percent-encoded.
			dos.writeBytes("--==================================\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"" + "title" + "\"\r\n");
			dos.writeBytes("\r\n" + URLEncoder.encode(title,"UTF-8") + "\r\n");
			dos.writeBytes("--==================================\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"" + "question" + "\"\r\n");
			dos.writeBytes("\r\n" + URLEncoder.encode(content,"UTF-8") + "\r\n");
		}
		//将图片文件写入，无imagePath时不写入文件部分
		if(imagePath!=null && imagePath.trim().length()>0){//判断图片路径不为空时再写入
			// The image part is skipped for a null or blank path. It is sent under the field name
			// "imgpath" with the file's own name and an image/jpeg type.
			XyLog.print(imagePath);
			File file = new File(imagePath);
			dos.writeBytes("--==================================\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"" + "imgpath" + "\"; filename=\"" + file.getName() + "\"\r\n");
			
		    dos.writeBytes("Content-Type: image/jpeg\r\n");
			dos.writeBytes("\r\n");
			XyLog.d("接口调试", "jpg:" + file.getName());
			//将图片文件读取
			FileInputStream fInput = new FileInputStream(file);
				// Copies the file into the request, sizing each read by available(). The loop
				// stops once a read returns zero or less, and a CRLF then ends the part.
				int iBytesAvailable = fInput.available();
				int iBytesRead = 0;
				byte fdb[] = new byte[iBytesAvailable];
				iBytesRead = fInput.read(fdb, 0, iBytesAvailable);
				while (iBytesRead > 0) {
					dos.write(fdb, 0, iBytesAvailable);
					iBytesAvailable = fInput.available();
					iBytesRead = fInput.read(fdb, 0, iBytesAvailable);
				}
				dos.writeBytes("\r\n");
				fInput.close();
		}
		// The voice part follows the same rules as the image part, under "voicepath" with a
		// generic binary content type.
		if(voicePath!=null && voicePath.trim().length()>0){//判断语音路径不为空时再写入
			XyLog.print(voicePath);
			File file = new File(voicePath);
			dos.writeBytes("--==================================\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"" + "voicepath" + "\"; filename=\"" + file.getName() + "\"\r\n");
			
		    dos.writeBytes("Content-Type: application/octet-stream\r\n");
			dos.writeBytes("\r\n");
			XyLog.d("接口调试", file.getName());
			//将语音文件读取
			FileInputStream fInput = new FileInputStream(file);
				int iBytesAvailable = fInput.available();
				int iBytesRead = 0;
				byte fdb[] = new byte[iBytesAvailable];
				iBytesRead = fInput.read(fdb, 0, iBytesAvailable);
				while (iBytesRead > 0) {
					dos.write(fdb, 0, iBytesAvailable);
					iBytesAvailable = fInput.available();
					iBytesRead = fInput.read(fdb, 0, iBytesAvailable);
				}
				dos.writeBytes("\r\n");
				fInput.close();
		}
		
		// The boundary followed by "--" ends the multipart body; without it the server cannot tell
		// that the last part is complete.
		dos.writeBytes("--==================================--\r\n");//表示最后部分数据的结束
		
		//关流，释放流
		dos.flush();
		// The output must be finished before getResponseCode below reads the reply.
		dos.close();
		}catch(IOException e){
			e.printStackTrace();
			XyLog.print("写入OutputStream流错误");
			return null;
		}
		InputStream inputStream = null;
		try {
			// Unlike the earlier failures, exceptions here mostly fall through to return null with
			// no stored code; only the generic catch returns explicitly.
			int resultCode = httpConn.getResponseCode();
			//取得响应内容
			if(resultCode==HttpURLConnection.HTTP_OK){
				inputStream = httpConn.getInputStream();
			}
		}catch(MalformedURLException e){
			e.printStackTrace();
			XyLog.print("url错误01");
		}catch (ConnectTimeoutException e) {
			e.printStackTrace();
			XyLog.print("http连接超时01");
		} catch(SocketTimeoutException e){
			e.printStackTrace();
			XyLog.print("连接超时01");
		}  catch(IOException e){
			e.printStackTrace();
			XyLog.print("读取流错误01");
		}catch(Exception e){
			e.printStackTrace();
			XyLog.print("其他错误01");
			return null;
		}
		return inputStream;
	}
	
	
	/**
	 * 以multipart方式post数据
	 * @param url 链接
	 * @param nameValuePairs post传送的数据集合
	 * @param parms 基本数据外所需要加入链接的数据集合
	 * @return 请求的响应
	 */
	@SuppressWarnings("deprecation")
	public HttpResponse withPost(String url,ArrayList<RequestNameValuePair> nameValuePairs,Map<String, String> parms) {
		// Apache HttpClient multipart POST: signed fields go in the query string, and
		// nameValuePairs become the multipart parts. Returns null if building or executing the
		// request throws.
		String uString = url;
		setHashMap();
		
		//参数传入
		for (Map.Entry<String, String> entry : parms.entrySet()) {
			data.put(entry.getKey(), entry.getValue());
		}
		
		//构造链接
		uString = uString+"?";
		for (Map.Entry<String, String> entry : data.entrySet()) {
			uString+=entry.getKey()+"="+entry.getValue()+"&";
		}
		
		//添加签名参数
		String sign = getSign(data);
		
		uString = uString+"accept="+sign;
		XyLog.print("url---->"+uString);
		
		//创建HttpResponse response为空，等待方法结束之后的返回值
		HttpResponse response = null;
		//尝试设置参数
		BasicHttpParams httpParams = new BasicHttpParams();
		//设置连接超时
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		//设置读取超时
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		//创建一个http客户端
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		
		//创建一个http请求
		HttpPost httpPost = new HttpPost(uString);
		
		try {
			//形成一个MultipartEntity, 实现多正文
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);//沟通浏览器兼容
			for(int i=0;i<nameValuePairs.size();i++){
				if(nameValuePairs.get(i) == null){
					XyLog.print("-------------nameValuePairs.get("+i+") is null");
				}else{
					XyLog.print("-------------nameValuePairs.get("+i+") is OK!");
				}

				// After logging, a null element reaches getName and throws. The final catch
				// absorbs it, so the whole request is abandoned and null is returned.
				if(nameValuePairs.get(i).getName() == null){
					XyLog.print("-------------nameValuePairs.get("+i+").getName() is null");
				}else{
					XyLog.print("-------------nameValuePairs.get("+i+").getName() is "+nameValuePairs.get(i).getName());
				}
				
				// A pair named "image" in any letter case is treated as a file path and uploaded
				// as a FileBody; every other pair becomes a text field.
				if(nameValuePairs.get(i).getName().equalsIgnoreCase("image")){
					//addPart向实体entity添加新的body部分
					entity.addPart(nameValuePairs.get(i).getName(), new FileBody(new File(nameValuePairs.get(i).getValue())));
					new File(nameValuePairs.get(i).getValue());
					XyLog.print("-----Http 得到的文件path是："+nameValuePairs.get(i).getValue());
				}else{
					//添加参数，参数名为nameValuePairs.get(i).getName()，参数值为nameValuePairs.get(i).getValue()
					entity.addPart(nameValuePairs.get(i).getName(), new StringBody(nameValuePairs.get(i).getValue()));
				}

			}
			
			httpPost.setEntity(entity);
			//执行Post
			response = httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  catch (Exception e) {
			e.printStackTrace();
		}
		// On any exception this is still null; a non-200 status is returned as a normal response.
		return response;
	}
	
	
	/**
	 * 获取数字签名的方法
	 */
	private String getSign(Map<String, String> parms){
		// For {t=123, ver=1.1} the array becomes ["t123", "ver1.1"]. After sorting, the digest
		// input is the constant prefix followed by "t123ver1.1".
		int length = parms.size();
		String[] array = new String[length];
		StringBuffer stringBuffer = new StringBuffer();
		int x=0;
		for (Map.Entry<String, String> m : parms.entrySet()) {
			// Key and value are joined with no separator, so pairs such as ("ab","c") and
			// ("a","bc") contribute the same string.
			array[x] = m.getKey()+m.getValue();
			x++;
		}
		// Sorting makes the result independent of HashMap iteration order. Case-insensitive order
		// puts "Ab" and "ab" next to each other, and among equal keys the sort keeps the order
		// they arrived in.
		Arrays.sort(array,String.CASE_INSENSITIVE_ORDER);		
		// The same fixed prefix starts every digest input, so the server must use the identical
		// prefix to verify the signature.
		stringBuffer.append("SIGN_SECRET_PLACEHOLDER");
		for (int j = 0; j < length; j++) {
			XyLog.print("array--->"+array[j]);
			stringBuffer.append(array[j]);
		}
		// The digest of prefix plus sorted pairs is returned and is appended by callers as the
		// accept value.
		return EncryptToMD5.getMD5Str(stringBuffer.toString());
	}
	
	/**
	 * 显示网络连接失败及设置网络的对话框
	 */
	private void showAlertDialog() {
		// The dialog needs an Activity context to be shown. The positive button opens system
		// settings; the negative button only dismisses.
		new AlertDialog.Builder(context).setTitle("温馨提示").setMessage("网络连接失败，请连接网络").setPositiveButton("设置网络", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				int currentapiVersion=Build.VERSION.SDK_INT;
				// Versions above GINGERBREAD_MR1 (API 10) open the general settings screen; older
				// ones open the wireless settings screen.
				if (currentapiVersion > Build.VERSION_CODES.GINGERBREAD_MR1) {
					intent = new Intent("android.settings.SETTINGS");
				} else {
					intent = new Intent("android.settings.WIRELESS_SETTINGS");
				}
				context.startActivity(intent);
			}
		}).setNegativeButton("取　消", null).create().show();
	}
}
