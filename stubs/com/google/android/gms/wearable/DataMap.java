package com.google.android.gms.wearable;

import java.util.HashMap;

/**
 * Stand-in for Google Play services' wearable data layer, which needs a host program and a
 * paired watch that these machines lack (see Wearable). Typed values under string keys; a missing key reads as null or
 * false.
 */
public class DataMap {
    private final HashMap<String, Object> values = new HashMap<>();

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    public String getString(String key) {
        return (String) values.get(key);
    }

    public Asset getAsset(String key) {
        return (Asset) values.get(key);
    }
}
