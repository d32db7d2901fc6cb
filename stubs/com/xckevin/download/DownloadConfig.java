/*
 * Stand-in for the xckevin download manager library, which no registry reachable here serves:
 * the folder downloads are saved in, and the id creator.
 */
package com.xckevin.download;

import java.io.File;

public class DownloadConfig {
	private final File downloadDir;
	private final DownloadTaskIDCreator creator = new DownloadTaskIDCreator();

	public DownloadConfig(File downloadDir) {
		this.downloadDir = downloadDir;
	}

	File getDownloadDir() {
		return downloadDir;
	}

	public DownloadTaskIDCreator getCreator() {
		return creator;
	}
}
