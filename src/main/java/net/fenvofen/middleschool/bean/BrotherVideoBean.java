/*
 * Plain holder for one video's id, title, small icon path, play count and flower count, filled
 * through setters and read through getters. Each field keeps Java's default (0 or null) until it
 * is set.
 */
package net.fenvofen.middleschool.bean;

public class BrotherVideoBean {

	private int VideoID;
	private String Title;
	private String IconPathSmall;
	private int PlayNumber;
	private int Flowers;

	public int getVideoID() {
		return VideoID;
	}

	public void setVideoID(int videoID) {
		VideoID = videoID;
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

	public int getPlayNumber() {
		return PlayNumber;
	}

	public void setPlayNumber(int playNumber) {
		PlayNumber = playNumber;
	}

	public int getFlowers() {
		return Flowers;
	}

	public void setFlowers(int flowers) {
		Flowers = flowers;
	}

}
