// Stand-in for com.devbrackets.android:exomedia (only an AndroidX build is served): prepared callback.
package com.devbrackets.android.exomedia.listener;

/**
 * Called once the video is loaded and ready to play.
 */
public interface OnPreparedListener {
    void onPrepared();
}
