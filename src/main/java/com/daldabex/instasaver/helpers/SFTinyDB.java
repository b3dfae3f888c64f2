package com.daldabex.instasaver.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Small key value store over the default SharedPreferences. Lists are kept as one string joined
 * with a separator that does not occur in the stored values. Writes use apply().
 */
public class SFTinyDB {
    /**
     * A value that contains this separator would come back split into several entries.
     */
    private static final String LIST_SEPARATOR = "‚‗‚";
    private SharedPreferences preferences;

    public SFTinyDB(Context context) {
        // The application context, so an instance never holds on to an activity.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public void putListString(String key, ArrayList<String> stringList) {
        // An empty list is stored as "", and so is a list holding one empty string; both read back
        // as an empty list.
        String[] values = stringList.toArray(new String[stringList.size()]);
        // apply() writes to disk in the background; reads in the same process already see the new
        // value.
        preferences.edit().putString(key, TextUtils.join(LIST_SEPARATOR, values)).apply();
    }

    /**
     * Returns an empty list when the key is absent or the stored list is empty.
     */
    public ArrayList<String> getListString(String key) {
        String joined = preferences.getString(key, "");
        if (joined == null || joined.isEmpty()) {
            return new ArrayList<>();
        }
        // Copied into an ArrayList because Arrays.asList is fixed size and callers may add or
        // remove entries.
        return new ArrayList<>(Arrays.asList(TextUtils.split(joined, LIST_SEPARATOR)));
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * Returns 0 when the key is absent.
     */
    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }
}
