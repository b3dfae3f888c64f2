/*
 * Read-only holder for one child node of a post: id, shortcode, dimensions, display and video
 * URLs, view count and video flag.
 */
package com.daldabex.instasaver.models_gson;

import java.io.Serializable;

public class InstaNodes implements Serializable {

    /**
     * Neither constructor sets this field and no getter returns it.
     */
    private String __typename = "";
    private String id = "";
    private String shortcode = "";
    private InstaMediaDimensions dimensions = new InstaMediaDimensions();
    private String display_url = "";
    private String video_url = "";
    /**
     * Held as an int here, whereas InstaMedia holds its view count as a long.
     */
    private int video_view_count = 0;
    private boolean is_video = false;

    public InstaNodes() {
    }

    /**
     * Takes every field except __typename. References are stored as given, so a null dimensions
     * argument replaces the non-null default.
     */
    public InstaNodes(String id, String shortcode, InstaMediaDimensions dimensions, String display_url, String video_url, int video_view_count, boolean is_video) {
        this.id = id;
        this.shortcode = shortcode;
        this.dimensions = dimensions;
        this.display_url = display_url;
        this.video_url = video_url;
        this.video_view_count = video_view_count;
        this.is_video = is_video;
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

    public String getDisplay_url() {
        return display_url;
    }

    public String getVideo_url() {
        return video_url;
    }

    public int getVideo_view_count() {
        return video_view_count;
    }

    public boolean is_video() {
        return is_video;
    }
}
