/*
 * Carries a request to preview a story: its list position, the ModelStories, whether it is a
 * video, and whether its media should be resolved. The defaults are position 0, a new ModelStories
 * and both flags false, so fields left unset never read as null.
 */
package com.daldabex.instasaver.events;

import com.daldabex.instasaver.models.ModelStories;

public class EventsPreviewStories {
    private int _position = 0;
    private ModelStories modelStories = new ModelStories();
    private boolean _video = false;
    private boolean resolveMedia = false;

    public int get_position() {
        return _position;
    }

    public void set_position(int _position) {
        this._position = _position;
    }

    public ModelStories getModelStories() {
        return modelStories;
    }

    public void setModelStories(ModelStories modelStories) {
        this.modelStories = modelStories;
    }

    public boolean is_video() {
        return _video;
    }

    public void set_video(boolean _video) {
        this._video = _video;
    }

    public boolean isResolveMedia() {
        return resolveMedia;
    }

    public void setResolveMedia(boolean resolveMedia) {
        this.resolveMedia = resolveMedia;
    }
}
