/*
 * LitePal record for one video download, saved and queried through DataSupport, plus two in-memory
 * flags for the list screens.
 */
package net.fenvofen.middleschool.bean;

import org.litepal.crud.DataSupport;

/**
 * 视频下载记录。LitePal maps each field to a column of the same name: DownloadService and the
 * download fragments query and update "VideoID", "status", "taskId", "filename", "savedPath",
 * "total" and "finished" by name, so renaming any of them breaks those queries.
 */
public class DownloadItem extends DataSupport {
	/**
	 * LitePal fills id when the row is saved; there is no setter, so a new item reads 0 until
	 * then.
	 */
	private int id;
	private int VideoID;
	/**
	 * Null until DownloadService's onDownloadStart stores the task id, matched by filename.
	 */
	private String taskId;
	private String filename;// 视频文件路径，也是下载任务的名称
	/**
	 * savedPath has only a getter here and gets its value when LitePal loads a row from the table.
	 */
	private String savedPath;// 本地保存路径
	private String title;
	private String iconPath;
	private int status;// 0:未开始，2：正在下载，4：暂停，16：完成
	private int progress;
	/**
	 * Percent done comes from finished and total, e.g. 512 of 2048 bytes is 25; total is 0 on a
	 * new item, so divide only when it is positive.
	 */
	private long total;// 总大小
	private long finished;// 已下载大小
	/**
	 * Screen state of the download lists: chosen in select mode, and delete label shown. Both are
	 * only set in memory and never saved back.
	 */
	private boolean choose = false;
	private boolean deleteHide = false;

	public int getId() {
		return id;
	}
	public int getVideoID() {
		return VideoID;
	}
	public void setVideoID(int videoID) {
		VideoID = videoID;
	}
	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getSavedPath() {
		return savedPath;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getIconPath() {
		return iconPath;
	}
	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public long getTotal() {
		return total;
	}
	public void setTotal(long total) {
		this.total = total;
	}
	public long getFinished() {
		return finished;
	}
	public void setFinished(long finished) {
		this.finished = finished;
	}
	public boolean isChoose() {
		return choose;
	}
	public void setChoose(boolean choose) {
		this.choose = choose;
	}
	public boolean isDeleteHide() {
		return deleteHide;
	}
	public void setDeleteHide(boolean deleteHide) {
		this.deleteHide = deleteHide;
	}

}
