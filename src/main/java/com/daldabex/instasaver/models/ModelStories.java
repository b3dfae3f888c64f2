/*
 * Describes one saved post: its id, date, caption, owner fields, server URL, dimensions and the
 * list of its media items, plus view state such as viewport height and pager position. The
 * constructor sets only the post data; the item list, viewport height and pager position are set
 * afterwards through setters. setModelItemsArrayList stores the list and also works out whether
 * the post holds more than one item, and isMultipleItems returns that stored answer.
 */
package com.daldabex.instasaver.models;

import java.io.Serializable;
import java.util.ArrayList;

public class ModelStories implements Serializable {

    //fields
    private String _story_id = "";
    private long _date = 0;
    private String _caption = "";

    private String _username = "";
    private String _user_p_pic = "";
    private String _user_f_name = "";

    private String _server_url = "";

    private int _dimen_h = 0;
    private int _dimen_w = 0;
    private int _viewport_height = 0;

    /**
     * Starts empty, so a new story reports isMultipleItems as false until a list is set.
     */
    private ArrayList<ModelItems> modelItemsArrayList = new ArrayList<>();
    private int _view_pager_position = 0;

    /**
     * Cached from the list size at the last setModelItemsArrayList call; it is not recomputed when
     * the list itself changes.
     */
    private boolean multipleItems = false;

    public ModelStories() {
    }

    public ModelStories(String _story_id, long _date, String _caption, String _username, String _user_p_pic, String _user_f_name, String _server_url, int _dimen_h, int _dimen_w) {
        this._story_id = _story_id;
        this._date = _date;
        this._caption = _caption;
        this._username = _username;
        this._user_p_pic = _user_p_pic;
        this._user_f_name = _user_f_name;
        this._server_url = _server_url;
        this._dimen_h = _dimen_h;
        this._dimen_w = _dimen_w;
    }

    public String get_story_id() {
        return _story_id;
    }

    public void set_story_id(String _story_id) {
        this._story_id = _story_id;
    }

    public long get_date() {
        return _date;
    }

    public void set_date(long _date) {
        this._date = _date;
    }

    public String get_caption() {
        return _caption;
    }

    public void set_caption(String _caption) {
        this._caption = _caption;
    }

    public String get_username() {
        return _username;
    }

    public void set_username(String _username) {
        this._username = _username;
    }

    public String get_user_p_pic() {
        return _user_p_pic;
    }

    public void set_user_p_pic(String _user_p_pic) {
        this._user_p_pic = _user_p_pic;
    }

    public String get_user_f_name() {
        return _user_f_name;
    }

    public void set_user_f_name(String _user_f_name) {
        this._user_f_name = _user_f_name;
    }

    public String get_server_url() {
        return _server_url;
    }

    public void set_server_url(String _server_url) {
        this._server_url = _server_url;
    }

    public int get_dimen_h() {
        return _dimen_h;
    }

    public void set_dimen_h(int _dimen_h) {
        this._dimen_h = _dimen_h;
    }

    public int get_dimen_w() {
        return _dimen_w;
    }

    public void set_dimen_w(int _dimen_w) {
        this._dimen_w = _dimen_w;
    }

    public int get_viewport_height() {
        return _viewport_height;
    }

    public void set_viewport_height(int _viewport_height) {
        this._viewport_height = _viewport_height;
    }

    public int get_view_pager_position() {
        return _view_pager_position;
    }

    public void set_view_pager_position(int _view_pager_position) {
        this._view_pager_position = _view_pager_position;
    }

    /**
     * Returns the stored list itself. Adding or removing items through it leaves multipleItems at
     * its old value until the setter is called again.
     */
    public ArrayList<ModelItems> getModelItemsArrayList() {
        return modelItemsArrayList;
    }

    /**
     * A null list throws NullPointerException at the size check. For example, one item gives 1 >
     * 1, which is false, while two items give true.
     */
    public void setModelItemsArrayList(ArrayList<ModelItems> modelItemsArrayList) {
        this.modelItemsArrayList = modelItemsArrayList;
        multipleItems = modelItemsArrayList.size() > 1;
    }

    public boolean isMultipleItems() {
        return multipleItems;
    }
}
