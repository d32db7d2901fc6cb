/*
 * Shared constants for the video feature. The URL strings all start from HOST, and those ending in
 * "=" are meant to have a value appended by the caller. The other strings are action or key names
 * used by the download service and playlist code, and DOWNLOAD_COMMAND is paired with the two int
 * codes below.
 */
package net.fenvofen.middleschool.utils;

public class XyHelper {
	
	/**
	 * Every request URL below is built from this value, so changing it moves all of them at once.
	 */
	public final static String HOST = "http://video.example";
	public final static String VIDEOINFORMATIONURL = HOST + "/Support/JsonVideoAPI.aspx?getVideoSort=yes";
	public final static String VIDEOLISTURL = HOST + "/Support/JsonVideoAPI.aspx?getVideoList=";
	public final static String VIDEOGETINFOURL = HOST + "/Support/JsonVideoAPI.aspx?getVideoInfo=";
	public final static String VIDEOPLAYRECORDURL = HOST + "/Support/JsonVideoAPI.aspx?playVideo=";
	public final static String VIDEOZANCAIURL = HOST + "/Support/JsonVideoAPI.aspx?VideoRatting=";
	public final static String VIDEOICONURL = HOST + "/Support/Download.aspx?VideoIcon=";
	public final static String VIDEOSORTICONURL = HOST + "/Support/Download.aspx?VideoSortIcon=";
	public final static String VIDEODOWNLOADURL = HOST + "/Support/Download.aspx?DownloadVideo=";
	
	/**
	 * Plain string identifiers; each must stay unique, because senders and receivers match on the
	 * exact text.
	 */
	public static final String VIDEO_DOWNLOAD_USER_SELECT_DOWNLOAD = "net.fenvofen.middleschool.video_download_user_select_download";
	public static final String VIDEO_DOWNLOAD_SERVIVE_EXIT = "net.fenvofen.middleschool.video_download_service_exit";
	public static final String VIDEO_DOWNLOAD_PAUSE = "net.fenvofen.middleschool.video_download_pause";
	public static final String VIDEO_DOWNLOAD_RESUME = "net.fenvofen.middleschool.video_download_resume";
	public static final String VIDEO_DOWNLOAD_DELETE = "net.fenvofen.middleschool.video_download_delete";
	public static final String VIDEO_DOWNLOAD_DELETE_NOTSTART = "net.fenvofen.middleschool.video_download_delete_notstart";

	public static final String PLAYLISTPOSITION = "net.fenvofen.middleschool.playlistposition";
	

	public static final String DOWNLOAD_COMMAND = "net.fenvofen.middleschool.video_download_command";
	/**
	 * Values sent under the DOWNLOAD_COMMAND key: 1 starts a download and 0 pauses it.
	 */
	public static final int DOWNLOAD_COMMAND_START = 1;
	public static final int DOWNLOAD_COMMAND_PAUSE = 0;

}
