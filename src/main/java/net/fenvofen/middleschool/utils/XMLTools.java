/*
 * Static helpers for reading DOM text values and for turning a stream into one string.
 */
package net.fenvofen.middleschool.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.w3c.dom.Element;

public class XMLTools {
	
	/**
	 * Returns the first text child of the index-th matching element, untrimmed. A missing element
	 * or child, blank text, or any exception (such as an index past the list) yields "" rather
	 * than null.
	 */
	public static String getStrOfXml(Element root, String whichStr,int index) {
		String s = null;
		try {
			if (root.getElementsByTagName(whichStr).item(index).getFirstChild() != null)
				if (root.getElementsByTagName(whichStr).item(index).getFirstChild().getNodeValue() != null && root.getElementsByTagName(whichStr).item(index).getFirstChild().getNodeValue().trim().length() != 0) {
					s = root.getElementsByTagName(whichStr).item(index).getFirstChild().getNodeValue();
				} else {
					s = "";
				}
			else
				s = "";
			XyLog.d("解析xml", whichStr + ">>>" + s);
		} catch (Exception e1) {
			s = "";
		}
		return s;
	}

	/**
	 * Reads with the platform default charset and replaces each line break with a space, so the
	 * result ends with one; it always closes the stream, and after an IOException it returns what
	 * was read so far.
	 */
	public static String inputStreamToString(InputStream is) {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = br.readLine()) != null) {
				sb.append(line + " ");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
