package com.daldabex.instasaver.helpers;

import android.os.Environment;

/**
 * App wide constants.
 */
public class Constants {

    /**
     * Default download folder under the device's primary storage. It ends with a separator because
     * DownloadService joins it directly to the file name.
     */
    public static final String ROOT_FOLDER = "/storage/emulated/0/InstaSaver/";

    /**
     * The external storage root without a trailing separator; the folder chooser never goes above
     * it.
     */
    public static String getRootFolderPath() {
        // Unlike ROOT_FOLDER, this has no trailing separator, so one must be added before a name
        // is joined to it.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
