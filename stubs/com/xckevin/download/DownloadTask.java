/*
 * Stand-in for the xckevin download manager library, which no registry reachable here serves:
 * one download. Status: 0 not added, 2 downloading, 4 paused, 16 done, 32 failed or cancelled.
 */
package com.xckevin.download;

public class DownloadTask {
	private String id;
	private String name;
	private String url;
	private String downloadSavePath;
	volatile int status;
	volatile long downloadFinishedSize;
	volatile long downloadTotalSize;
	/** Set by the manager: who is told of this task, and the thread that downloads it now. */
	DownloadListener listener;
	volatile Thread worker;
	/** Whether onDownloadStart has been sent. */
	boolean started;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** The file name the task is saved under, in the config's folder. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getStatus() {
		return status;
	}

	public String getDownloadSavePath() {
		return downloadSavePath;
	}

	void setDownloadSavePath(String downloadSavePath) {
		this.downloadSavePath = downloadSavePath;
	}

	public long getDownloadFinishedSize() {
		return downloadFinishedSize;
	}

	/** 0 while the size is not known. */
	public long getDownloadTotalSize() {
		return downloadTotalSize;
	}
}
