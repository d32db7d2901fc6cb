/*
 * Stand-in for the xckevin download manager library, which no registry reachable here serves:
 * makes a task's id from its URL only (hex MD5), so the same URL always gives the same id.
 */
package com.xckevin.download;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DownloadTaskIDCreator {
	public String createId(DownloadTask task) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(task.getUrl().getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, md5));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
