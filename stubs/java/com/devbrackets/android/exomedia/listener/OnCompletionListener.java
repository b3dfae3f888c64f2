// Stand-in for com.devbrackets.android:exomedia (only an AndroidX build is served): completion callback.
package com.devbrackets.android.exomedia.listener;

/**
 * Called when playback reaches the end of the video.
 */
public interface OnCompletionListener {
    void onCompletion();
}
