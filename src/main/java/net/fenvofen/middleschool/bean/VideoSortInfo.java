/*
 * Plain holder for one video category. PgMain fills it from each object of the category JSON array
 * and passes it in a list to VideoMainAdapter; the two IDs arrive there as strings and are stored
 * here as ints.
 */
package net.fenvofen.middleschool.bean;

/**
 * 视频分类。The fields follow the names in the category JSON: Name, VideoSortID, ParentID and
 * IconPath.
 */
public class VideoSortInfo {
	private String Name;
	private int VideoSortID;
	private int ParentID;
	private String IconPath;

	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public int getVideoSortID() {
		return VideoSortID;
	}
	public void setVideoSortID(int videoSortID) {
		VideoSortID = videoSortID;
	}
	public int getParentID() {
		return ParentID;
	}
	public void setParentID(int parentID) {
		ParentID = parentID;
	}
	public String getIconPath() {
		return IconPath;
	}
	public void setIconPath(String iconPath) {
		IconPath = iconPath;
	}

}
