package com.daldabex.instasaver.helpers;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

/**
 * Helpers around the system DownloadManager.
 */
public class DownloadHelper {

    /**
     * True while any id of the current batch, stored under "downloadingReferenceIdList", is still
     * pending, running or paused. Each id is queried on its own and its status column read.
     */
    public static boolean isPendingDownload(Context context) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // An absent or empty list gives false without any query.
        for (String referenceId : new SFTinyDB(context).getListString("downloadingReferenceIdList")) {
            DownloadManager.Query query = new DownloadManager.Query();
            // Ids are stored as strings; an entry that is not a number throws
            // NumberFormatException here.
            query.setFilterById(Long.parseLong(referenceId));
            Cursor cursor = downloadManager.query(query);
            try {
                // An id the DownloadManager no longer knows gives an empty cursor and counts as
                // not active.
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_PENDING
                            || status == DownloadManager.STATUS_RUNNING
                            || status == DownloadManager.STATUS_PAUSED) {
                        // Returns at the first active id; the finally block still closes the
                        // cursor.
                        return true;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }
}
