/*
 * Carries one media entry: media id, display source, video flag, video URL and view count, plus
 * local-file details that are filled after download. It is Serializable because DownloadService
 * receives lists of it as Intent extras. When a download finishes, DownloadService sets the local
 * URI and the file-exists flag and saves the item.
 */
package com.daldabex.instasaver.models;

import java.io.Serializable;

public class ModelItems implements Serializable {

    private String _media_id = "";
    private String _display_src = "";
    private boolean _is_video = false;
    private String _video_url = "";
    private long _video_views = 0;

    //informational field
    private String _local_uri = "";
    private long _file_size = 0;
    private boolean _file_exist = false;

    /**
     * Leaves every field at its initializer, so the strings start empty rather than null.
     */
    public ModelItems() {

    }

    /**
     * Sets only the five source fields. The local URI, file size and exists flag keep their
     * defaults until they are filled after download.
     */
    public ModelItems(String _media_id, String _display_src, boolean _is_video, String _video_url, long _video_views) {
        this._media_id = _media_id;
        this._display_src = _display_src;
        this._is_video = _is_video;
        this._video_url = _video_url;
        this._video_views = _video_views;
    }

    public String get_media_id() {
        return _media_id;
    }

    public void set_media_id(String _media_id) {
        this._media_id = _media_id;
    }

    public String get_display_src() {
        return _display_src;
    }

    public void set_display_src(String _display_src) {
        this._display_src = _display_src;
    }

    public boolean is_video() {
        return _is_video;
    }

    public void set_is_video(boolean _is_video) {
        this._is_video = _is_video;
    }

    public String get_video_url() {
        return _video_url;
    }

    public void set_video_url(String _video_url) {
        this._video_url = _video_url;
    }

    public long get_video_views() {
        return _video_views;
    }

    public void set_video_views(long _video_views) {
        this._video_views = _video_views;
    }

    public String get_local_uri() {
        return _local_uri;
    }

    /**
     * DownloadService stores the download location followed by the media id and a .mp4 or .jpg
     * extension; for example, location "/dl/" and id "42" on a video give "/dl/42.mp4".
     */
    public void set_local_uri(String _local_uri) {
        this._local_uri = _local_uri;
    }

    public long get_file_size() {
        return _file_size;
    }

    public void set_file_size(long _file_size) {
        this._file_size = _file_size;
    }

    public boolean is_file_exist() {
        return _file_exist;
    }

    public void set_file_exist(boolean _file_exist) {
        this._file_exist = _file_exist;
    }
}
