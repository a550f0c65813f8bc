/*
 * Persists objects as JSON files in the app's private files directory with Gson: save writes the
 * serialized value under a filename, and load reads that name back into a given class. Neither
 * method throws for I/O or parse problems; failures are logged, and load then returns null.
 */
package com.app.common.base.storage;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Type;

public class DataStore {
    private static final String TAG = "a";

    /**
     * The result type comes from the call site, not from clazz, so assigning to a mismatched type
     * fails with ClassCastException where the caller stores it.
     */
    public static <T> T load(Context context, Class<?> clazz, String filename) {
        T result = null;
        try (FileInputStream inputStream = new FileInputStream(new File(context.getFilesDir(), filename))) {
            // result is still null here, so any read or parse failure inside fromReader makes load
            // return null.
            return fromReader(result, new InputStreamReader(inputStream, "utf-8"), clazz, null);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "Could not find datastore file: " + filename);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error loading datastore: " + e);
        } catch (IOException e) {
            Log.d(TAG, "Could not close datastore: " + e);
        }
        return result;
    }

    /**
     * clazz wins when both are given; with neither, nothing is read and fallback is returned.
     */
    private static <T> T fromReader(T fallback, InputStreamReader inputStreamReader, Class<?> clazz, Type type) {
        try {
            JsonReader jsonReader = new JsonReader(inputStreamReader);
            Gson gson = new Gson();
            if (clazz != null) {
                return gson.fromJson(jsonReader, clazz);
            }
            return type != null ? gson.fromJson(jsonReader, type) : fallback;
        } catch (JsonIOException e) {
            Log.e(TAG, "Error loading datastore: " + e);
            return fallback;
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Error loading datastore: " + e);
            return fallback;
        } catch (Exception e) {
            Log.e(TAG, "Error loading datastore: " + e);
            return fallback;
        }
    }

    public static void save(Context context, Object value, String filename) {
        Writer writer = null;
        try {
            File f = new File(context.getFilesDir(), filename);
            Gson gson = new Gson();
            // FileWriter truncates any existing file, so each save replaces the previous content.
            writer = new BufferedWriter(new FileWriter(f));
            writer.write(gson.toJson(value));
            writer.flush();
        } catch (IOException e) {
            Log.e(TAG, "Could not save datastore: " + e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.d(TAG, "Could not close datastore: " + e);
                }
            }
        }
    }
}
