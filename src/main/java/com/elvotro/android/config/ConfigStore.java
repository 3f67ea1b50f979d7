package com.elvotro.android.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sectioned key/value settings of the audio readers (saved ringer mode, volume...): one
 * SharedPreferences file per section.
 */
public class ConfigStore {
    private final Context context;

    public ConfigStore(Context context) {
        this.context = context;
    }

    private SharedPreferences section(String section) {
        return context.getSharedPreferences("elvotro_" + section, Context.MODE_PRIVATE);
    }

    public String getValue(String section, String key) {
        return section(section).getString(key, null);
    }

    public void putValue(String section, String key, String value) {
        section(section).edit().putString(key, value).commit();
    }

    public String read(String section, String key) {
        return getValue(section, key);
    }

    public void write(String section, String key, String value) {
        putValue(section, key, value);
    }

    public void setValue(String section, String key, String value) {
        putValue(section, key, value);
    }
}
