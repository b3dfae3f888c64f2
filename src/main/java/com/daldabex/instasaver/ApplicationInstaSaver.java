/*
 * Initialises the FileDownloader library with the application context once, when the app process
 * starts.
 */
package com.daldabex.instasaver;

import android.app.Application;

import com.liulishuo.filedownloader.FileDownloader;

public class ApplicationInstaSaver extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FileDownloader.init(getApplicationContext());
    }
}
