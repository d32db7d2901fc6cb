/*
 * LitePal row that pairs a video id with a stored reply text; videoId is written for queries to
 * match on, and the JSON string stays unparsed until it is read.
 */
package net.fenvofen.middleschool.bean;

import org.litepal.crud.DataSupport;

/**
 * 视频详情缓存，供离线播放页面使用。Rows are looked up by "videoId", and json holds the whole
 * getVideoInfo reply as text.
 */
public class VideoAtyBean extends DataSupport {
	private int videoId;
	private String json;

	public void setVideoId(int videoId) {
		this.videoId = videoId;
	}
	public String getJson() {
		return json;
	}
	public void setJson(String json) {
		this.json = json;
	}

}
