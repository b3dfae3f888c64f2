/*
 * Read-only holder for one fetched post: type name, id, shortcode, dimensions, video flag and URL,
 * owner, child nodes, timestamp, display URL and counts. It has no setters, so its values are
 * fixed once the object is built. It is Serializable so that DownloadService can receive it as an
 * Intent extra and read the id, shortcode, timestamp, owner and dimensions when saving a story.
 */
package com.daldabex.instasaver.models_gson;

import java.io.Serializable;
import java.util.ArrayList;

public class InstaMedia implements Serializable {

    private String __typename = "";
    private String id = "";
    private String shortcode = "";
    /**
     * The nested objects and the nodes list start non-null, so a no-argument instance can be
     * walked without null checks. The all-argument constructor stores whatever references it is
     * given, null included.
     */
    private InstaMediaDimensions dimensions = new InstaMediaDimensions();
    private boolean is_video = false;
    private InstaOwner owner = new InstaOwner();
    private ArrayList<InstaNodes> nodes = new ArrayList<>();
    private String video_url = "";
    private long taken_at_timestamp = 0;
    private String display_url = "";
    private long video_view_count = 0;
    private int comments_count = 0;
    private int likes_count = 0;

    public InstaMedia() {
    }

    public InstaMedia(String __typename, String id, String shortcode, InstaMediaDimensions dimensions, boolean is_video, InstaOwner owner, ArrayList<InstaNodes> nodes, String video_url, long taken_at_timestamp, String display_url, long video_view_count, int comments_count, int likes_count) {
        this.__typename = __typename;
        this.id = id;
        this.shortcode = shortcode;
        this.dimensions = dimensions;
        this.is_video = is_video;
        this.owner = owner;
        this.nodes = nodes;
        this.video_url = video_url;
        this.taken_at_timestamp = taken_at_timestamp;
        this.display_url = display_url;
        this.video_view_count = video_view_count;
        this.comments_count = comments_count;
        this.likes_count = likes_count;
    }

    public String get__typename() {
        return __typename;
    }

    public String getId() {
        return id;
    }

    public String getShortcode() {
        return shortcode;
    }

    public InstaMediaDimensions getDimensions() {
        return dimensions;
    }

    public boolean isVideo() {
        return is_video;
    }

    public InstaOwner getOwner() {
        return owner;
    }

    /**
     * Returns the list itself, not a copy, so changes made through it alter this object.
     */
    public ArrayList<InstaNodes> getNodes() {
        return nodes;
    }

    public String getVideoUrl() {
        return video_url;
    }

    public long gettaken_at_timestamp() {
        return taken_at_timestamp;
    }

    public String getdisplay_url() {
        return display_url;
    }

    public long getvideo_view_count() {
        return video_view_count;
    }

    public int getComments_count() {
        return comments_count;
    }

    public int getLikes_count() {
        return likes_count;
    }
}
