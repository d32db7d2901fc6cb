/*
 * Groups app-wide constants in static nested classes: request parameter keys and values, server
 * endpoints built from one host string, product ids, SharedPreferences names and keys, storage
 * folder names and analytics event ids.
 */
package net.fenvofen.middleschool.constant;

import android.os.Environment;

/**
 * 常量类，用于存放全局定义的常量
 */
public class MyConstant {
	/**
	 * This field is not final, so the concatenations in URLConstant are not compile-time
	 * constants. They are computed once, when URLConstant is first loaded, and changing URL after
	 * that has no effect on them.
	 */
	private static String URL = "cv3.service.example";
	
	/**
	 * Each *_KEY is a request parameter name; where a matching *_VALUE exists, it is the value
	 * sent with that key.
	 */
	public static final class HttpParameter {
		// 签名方式
		public static final String SIGN_METHOD_VALUE = "MD5";
		public static final String SIGN_METHOD_KEY = "sign_method";
		// 应用包/版本
		public static final String APPLICATION_PACKAGE_KEY = "appkey";
		public static final String APPLICATION_VERSION_KEY = "appver";
		public static final String CONSTANT_SECRETKEY = "YOUR_SECRET_KEY";
		// 通信协议
		public static final String COMMUNICATION_PROTOCOL_KEY = "ver";
		public static final String COMMUNICATION_PROTOCOL_VALUE = "1.1";
		// 数据格式
		public static final String DATA_FORMAT_KEY = "format";
		public static final String DATA_FORMAT_VALUE = "xml";
		public static final String DATA_FORMAT_VALUE_JSON = "json";

		public static final String REQUEST_FORMAT_KEY = "accept";
		// 统计信息标记
		public static final String STATISTICS_INFO_KEY = "ttid";
		// 产品了分类
		public static final String CHANNEL_ID_KEY = "source";
		// 时效性标记
		public static final String REQUEST_TIME_KEY = "t";

		// 数据标记
		public static final String DATA_FLAG_KEY = "etag";
	}

	public static final class IsaUpdate {
		/**
		 * Public and non-final, so this is one flag shared by every reader that any code can
		 * change at runtime; it starts false.
		 */
		public static boolean version = false;
	}

	/**
	 * 服务器接口地址
	 */
	public static final class URLConstant {
		public static final String URL_RECOVER_BUY = "http://" + URL + "/GaoKaoBiBei/RestoreState.aspx";
		public static final String SERVER_NOTIFY_URL = "http://" + URL + "/Alipay/Notify_url.aspx";
		public static final String GET_USER_ID = "http://" + URL + "/ZhongKaoBiBei/GetUserId.aspx";
		public static final String VERSION_UPDATE = "http://" + URL + "/Product/CheckVer.aspx";
		public static final String SMS_PROMOTION_DATA = "http://" + URL + "/ZhongKaoBiBei/SMSPromotionData.aspx";
		public static final String GET_SHORT_URL_BY_USER_ID = "http://" + URL + "/ZhongKaoBiBei/GetShortUrlByUserId.aspx";
	}

	public static final class Produce {
		/**
		 * 产品编号
		 */
		public static final String PRODUCE_NUMBER = "020108";
		public static final int VERSION_TYPE = 1;
	}

	public static final class SharePreferencesConstant {
		/**
		 * The preference file name, followed by the keys stored inside that file.
		 */
		public static final String SHARE_PREFERENCES_NAME = "SETTINGInfos";
		public static final String USER_ID = "UserID";
		public static final String USER_NAME = "Username";
		public static final String MachineCode = "apk_machine_code";
		public static final String IS_LOGIN = "is_login";
	}

	public static final class FileConstant {
		/**
		 * Concatenating with "" turns the File into its path string. The value is read once, when
		 * FileConstant is first loaded, so a later storage change is not seen.
		 */
		public static final String ROOT_FILL_PATH = "" + Environment.getExternalStorageDirectory();
		// 根目录下文件夹名字
		public static final String ROOT_FOLDER_NAME = "xueyi";
		// 版本管理文件下载缓存文件夹
		public static final String VERSION_FOLDER_NAME = "download_cache";
	}

	/**
	 * 统计的事件ID
	 */
	public static final class UmengEventID {
		// 菜单选项“刷新”广而告之按钮
		public static final String BTN_REFRESH = "0010_btnDiffuse";
		public static final String BTN_RECOVER = "0011_btnRecover";
	}

}
