/*
 * Stand-in for the xckevin download manager library, which no registry reachable here serves:
 * the callbacks of one task's owner (service.DownloadService), called on the main thread.
 */
package com.xckevin.download;

public interface DownloadListener {
	void onDownloadStart(DownloadTask task);

	void onDownloadUpdated(DownloadTask task, long downloadedSize, long totalSize);

	void onDownloadPaused(DownloadTask task);

	void onDownloadResumed(DownloadTask task);

	void onDownloadSuccessed(DownloadTask task);

	void onDownloadCanceled(DownloadTask task);

	void onDownloadFailed(DownloadTask task);

	/** Never called by this stand-in, which does not retry on its own. */
	void onDownloadRetry(DownloadTask task);
}
