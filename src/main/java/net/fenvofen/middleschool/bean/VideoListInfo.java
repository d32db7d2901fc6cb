/*
 * LitePal-mapped record of one video in a list, which also tracks whether it is a favourite and
 * its download state. The download fragment looks rows up by VideoID and resets downloadState to 0
 * when a finished download is deleted.
 */
package net.fenvofen.middleschool.bean;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

/**
 * Extending DataSupport gives each instance LitePal's save and delete calls, and lets static
 * queries such as where(...).find return this type.
 */
public class VideoListInfo extends DataSupport {
	private int id;
	private int VideoSortID;

	/**
	 * The unique constraint on VideoID means a where("VideoID=?") query matches at most one row,
	 * which is why the fragment takes element 0.
	 */
	@Column(unique=true)
	private int VideoID;

	private String Title;
	/**
	 * These counts are held as text, so arithmetic or numeric sorting on them needs parsing first.
	 */
	private String Flowers;// 鲜花
	private String DownloadNumber;// 下载量
	private String Hit;// 点击量
	private String PlayNumber;// 播放量
	private String IconPathSmall;
	private String FilePath;
	private int ParentID;
	private int ChildCount=0;
	private boolean isFavor=false;
	/**
	 * Updates elsewhere name this column by the string "downloadState", so renaming the field
	 * breaks them.
	 */
	private int downloadState=0; //0:未开始，1：正在下载，4：暂停。16：完成，256：错误
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getVideoID() {
		return VideoID;
	}
	public void setVideoID(int videoID) {
		VideoID = videoID;
	}
	public int getVideoSortID() {
		return VideoSortID;
	}
	public void setVideoSortID(int videoSortID) {
		VideoSortID = videoSortID;
	}
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
	}
	public String getIconPathSmall() {
		return IconPathSmall;
	}
	public void setIconPathSmall(String iconPathSmall) {
		IconPathSmall = iconPathSmall;
	}
	public String getPlayNumber() {
		return PlayNumber;
	}
	public void setPlayNumber(String playNumber) {
		PlayNumber = playNumber;
	}
	public String getHit() {
		return Hit;
	}
	public void setHit(String hit) {
		Hit = hit;
	}
	public String getDownloadNumber() {
		return DownloadNumber;
	}
	public void setDownloadNumber(String downloadNumber) {
		DownloadNumber = downloadNumber;
	}
	public String getFlowers() {
		return Flowers;
	}
	public void setFlowers(String flowers) {
		Flowers = flowers;
	}
	public int getChildCount() {
		return ChildCount;
	}
	public void setChildCount(int childCount) {
		ChildCount = childCount;
	}
	public String getFilePath() {
		return FilePath;
	}
	public void setFilePath(String filePath) {
		FilePath = filePath;
	}
	public int getParentID() {
		return ParentID;
	}
	public void setParentID(int parentID) {
		ParentID = parentID;
	}
	public boolean isFavor() {
		return isFavor;
	}
	public void setFavor(boolean isFavor) {
		this.isFavor = isFavor;
	}
	public int getDownloadState() {
		return downloadState;
	}
	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

}
