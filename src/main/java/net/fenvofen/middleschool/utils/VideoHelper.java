/*
 * Answers, through a LitePal query, whether any DownloadItem row is stored for a video id.
 */
package net.fenvofen.middleschool.utils;

import android.util.Log;

import java.util.List;

import net.fenvofen.middleschool.bean.DownloadItem;

import org.litepal.crud.DataSupport;

public class VideoHelper {

    /**
     * check the task in db is downloading or not
     * @param id the video id
     * @return true : getDownloading; false : not
     */
    public static boolean getDownloadingTask(int id) {
        List<DownloadItem> existList = DataSupport.where("VideoID=?",
                String.valueOf(id)).find(DownloadItem.class);
        Log.i("videoaty", "all download task:" + existList.size());
        boolean ret = false;
        // True whenever at least one row has that VideoID, whatever its download state; the logged
        // count covers all matches.
        if (existList.size() > 0) {
            ret = true;
        }
        return ret;
    }
}
