/*
 * Holds an owner's id, username, profile_pic_url and full_name, readable only through getters.
 */
package com.daldabex.instasaver.models_gson;

import java.io.Serializable;

public class InstaOwner implements Serializable {

    /**
     * These fields have no initializers, so after the no-argument constructor every getter returns
     * null.
     */
    private String id;
    private String username;
    private String profile_pic_url;
    private String full_name;

    /**
     * Package-private, so only classes in models_gson can call it, such as InstaMedia's field
     * initializer.
     */
    InstaOwner() {
    }

    public InstaOwner(String id, String username, String profile_pic_url, String full_name) {
        this.id = id;
        this.username = username;
        this.profile_pic_url = profile_pic_url;
        this.full_name = full_name;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getProfilePicUrl() {
        return profile_pic_url;
    }

    public String getFullname() {
        return full_name;
    }



}
