/*
 * Holds user settings as plain fields, with getters and setters and no validation.
 */
package com.daldabex.instasaver.models;

public class ModelSettings {
    private String _download_location = "";
    /**
     * Copied-link detection and video auto-repeat start true, download-all starts false and the
     * rate frequency starts at 0. These values are what a new instance reports before any setter
     * is called.
     */
    private boolean _copied_link_detection = true;
    private boolean _video_auto_repeat = true;
    private boolean _download_all_media = false;
    /**
     * No constructor is declared, so Java supplies the no-argument one and every value comes from
     * these initializers.
     */
    private int _rate_frequency = 0;


    public String get_download_location() {
        return _download_location;
    }

    public void set_download_location(String _download_location) {
        this._download_location = _download_location;
    }

    public boolean is_copied_link_detection() {
        return _copied_link_detection;
    }

    public void set_copied_link_detection(boolean _copied_link_detection) {
        this._copied_link_detection = _copied_link_detection;
    }

    public boolean is_video_auto_repeat() {
        return _video_auto_repeat;
    }

    public void set_video_auto_repeat(boolean _video_auto_repeat) {
        this._video_auto_repeat = _video_auto_repeat;
    }

    public boolean is_download_all_media() {
        return _download_all_media;
    }

    public void set_download_all_media(boolean _download_all_media) {
        this._download_all_media = _download_all_media;
    }

    public int get_rate_frequency() {
        return _rate_frequency;
    }

    public void set_rate_frequency(int _rate_frequency) {
        this._rate_frequency = _rate_frequency;
    }
}
