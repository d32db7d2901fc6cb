/*
 * Immutable name-value pair for a multipart POST; both fields are set once in the constructor and
 * only read afterwards.
 */
package net.fenvofen.middleschool.bean;

/**
 * multipart post的一个数据项。HandleNetInteractive.withPost sends a pair named "image" as the
 * file at the path in value, and any other pair as text.
 */
public class RequestNameValuePair {
	private String name;
	private String value;

	public RequestNameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}
	public String getName() {
		return name;
	}
	public String getValue() {
		return value;
	}

}
