/*
 * Holds one folder option as a name, a folder path, a selected flag and an int view type, with a
 * plain getter and setter for each.
 */
package com.daldabex.instasaver.models;

public class ModelFolderChooser {

    private String _name = "";
    private String _folder_path = "";
    private boolean _selected = false;
    private int _view_type = 1;

    /**
     * This is the only constructor, so Java supplies no no-argument one. It overwrites all four
     * field initializers, so the view type default of 1 never outlasts construction.
     */
    public ModelFolderChooser(String _name, String _folder_path, boolean _selected, int _view_type) {
        this._name = _name;
        this._folder_path = _folder_path;
        this._selected = _selected;
        this._view_type = _view_type;
    }

    public String get_name() {
        return _name;
    }

    public void set_name(String _name) {
        this._name = _name;
    }

    public String get_folder_path() {
        return _folder_path;
    }

    public void set_folder_path(String _folder_path) {
        this._folder_path = _folder_path;
    }

    public boolean is_selected() {
        return _selected;
    }

    public void set_selected(boolean _selected) {
        this._selected = _selected;
    }

    public int get_view_type() {
        return _view_type;
    }

    public void set_view_type(int _view_type) {
        this._view_type = _view_type;
    }
}
