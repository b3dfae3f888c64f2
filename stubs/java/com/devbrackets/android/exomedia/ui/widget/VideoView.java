// Stand-in for com.devbrackets.android:exomedia (only an AndroidX build is served): its VideoView on the platform's.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

/**
 * The platform VideoView with exomedia's listeners and its getVideoUri(), restart() and reset().
 */
public class VideoView extends android.widget.VideoView {
    private Uri videoUri;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setVideoPath(String path) {
        videoUri = path == null ? null : Uri.parse(path);
        super.setVideoPath(path);
    }

    @Override
    public void setVideoURI(Uri uri) {
        videoUri = uri;
        super.setVideoURI(uri);
    }

    /**
     * The uri last set through setVideoPath or setVideoURI; null before that and after reset().
     */
    public Uri getVideoUri() {
        return videoUri;
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        super.setOnPreparedListener(listener == null ? null : new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared();
            }
        });
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        super.setOnCompletionListener(listener == null ? null : new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion();
            }
        });
    }

    /**
     * Plays the current video again from the start; false when no video is set.
     */
    public boolean restart() {
        if (videoUri == null) {
            return false;
        }
        seekTo(0);
        start();
        return true;
    }

    /**
     * Stops playback and forgets the video, so getVideoUri() is null again.
     */
    public void reset() {
        stopPlayback();
        videoUri = null;
    }
}
