// Stand-in for the Tealium analytics SDK: logs each tracked event with the global data and keeps
// a per-install "uuid" in SharedPreferences.
package com.tealium.library;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Tealium {

    private static final String TAG = "Tealium";

    private static Tealium instance;
    private static final Map<String, String> globalData = new HashMap<>();

    public SharedPreferences preferences;

    private Tealium(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static void initialize(Application app, String account, String profile, String environment, int flags) {
        SharedPreferences preferences = app.getSharedPreferences("tealium", Context.MODE_PRIVATE);
        if (!preferences.contains("uuid")) {
            preferences.edit().putString("uuid", UUID.randomUUID().toString()).commit();
        }
        instance = new Tealium(preferences);
        Log.i(TAG, "initialized " + account + "/" + profile + "/" + environment);
    }

    public static Tealium getInstance() {
        return instance;
    }

    public static void addGlobalCustomData(Map<String, String> data) {
        globalData.putAll(data);
    }

    public static void track(Object source, Map<String, String> data, String eventType) {
        Map<String, String> merged = new HashMap<>(globalData);
        if (data != null) {
            merged.putAll(data);
        }
        // Only writes the merged data to the log and sends nothing off the device, unlike the
        // Tealium library, which sends tracked events out for collection.
        Log.i(TAG, "track " + eventType + ": " + merged);
    }
}
