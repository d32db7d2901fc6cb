/*
 * Stand-in for the xckevin download manager library, which no registry reachable here serves:
 * told of every task's start, progress, pause, resume, success, failure and cancel, on the main
 * thread.
 */
package com.xckevin.download;

public interface DownloadObserver {
	void onDownloadTaskStatusChanged(DownloadTask task);
}
