/*
 * Wraps one private SharedPreferences file with typed getters and setters keyed by the public
 * string constants below. Each write opens its own editor and saves with apply, so
 * createDefaultSettings stores its four keys in one batch while each update method stands alone.
 * Reads of missing keys fall back to an empty string, false or 0.
 */
package com.daldabex.instasaver.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.daldabex.instasaver.models.ModelSettings;

public class SettingsManager {
    private SharedPreferences pref;
    private static final String PREF_NAME = "InstaSaver";

    public static final String _DOWNLOAD_LOCATION = "_download_location";
    public static final String _AUTO_DOWNLOAD_MEDIA = "_auto_download_media";
    public static final String _COPIED_LINK_DETECTION = "_copied_link_detection";
    public static final String _VIDEO_AUTO_REPEAT = "_video_auto_repeat";
    public static final String _DOWNLOAD_TIP_SHOWN = "_download_tip_shown";
    public static final String _RATE_DIALOG = "_rate_dialog";

    public SettingsManager(Context c) {
        pref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Writes only four keys; _AUTO_DOWNLOAD_MEDIA and _DOWNLOAD_TIP_SHOWN stay unset and read as
     * false until updated elsewhere.
     */
    public void createDefaultSettings(ModelSettings s) {
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(_DOWNLOAD_LOCATION, s.get_download_location());
        edit.putBoolean(_COPIED_LINK_DETECTION, s.is_copied_link_detection());
        edit.putBoolean(_VIDEO_AUTO_REPEAT, s.is_video_auto_repeat());
        edit.putInt(_RATE_DIALOG, s.get_rate_frequency());
        edit.apply();
    }

    public String getStringField(String f) {
        return pref.getString(f, "");
    }

    public boolean getBooleanField(String f) {
        return pref.getBoolean(f, false);
    }

    public int getIntField(String f) {
        return pref.getInt(f, 0);
    }

    public void updateStringField(String f, String value) {
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(f, value);
        edit.apply();
    }

    public void updateBooleanField(String f, boolean value) {
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(f, value);
        edit.apply();
    }

    public void updateIntField(String f, int value) {
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(f, value);
        edit.apply();
    }

    /**
     * Removes every key in this preferences file, so later reads return the fallback values until
     * settings are written again.
     */
    public void destroyData() {
        SharedPreferences.Editor edit = pref.edit();
        edit.clear();
        edit.apply();
    }

    public void updateRateFrequencyOnDownload() {
        // a stored value of -1 stops the counter
        if (getIntField(_RATE_DIALOG) != -1) {
            // A stored 3 becomes 4. A missing key reads as 0, so the first call stores 1.
            updateIntField(_RATE_DIALOG, getIntField(_RATE_DIALOG) + 1);
        }
    }
}
