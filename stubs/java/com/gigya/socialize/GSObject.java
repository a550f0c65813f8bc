// Stand-in for the Gigya sign-in SDK: key/value parameters and answer data, held as JSON.
package com.gigya.socialize;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GSObject {

    private final JSONObject json;

    public GSObject() {
        this(new JSONObject());
    }

    GSObject(JSONObject json) {
        this.json = json;
    }

    public void put(String key, String value) {
        set(key, value);
    }

    public void put(String key, GSObject value) {
        set(key, value == null ? null : value.json);
    }

    private void set(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean containsKey(String key) {
        return find(key) != null;
    }

    public String[] getKeys() {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys.toArray(new String[0]);
    }

    /** Nested objects and arrays come back as JSON text. */
    public String getString(String key, String defaultValue) {
        Object value = find(key);
        return value == null ? defaultValue : value.toString();
    }

    public String getString(String key) throws GSKeyNotFoundException {
        return require(key).toString();
    }

    public GSObject getObject(String key) throws GSKeyNotFoundException {
        Object value = require(key);
        if (!(value instanceof JSONObject)) {
            throw new GSKeyNotFoundException("GSObject does not contain an object under key " + key);
        }
        return new GSObject((JSONObject) value);
    }

    public long getLong(String key) throws GSKeyNotFoundException, InvalidClassException {
        Object value = require(key);
        if (!(value instanceof Number)) {
            throw new InvalidClassException("Value under key " + key + " is not a number: " + value);
        }
        return ((Number) value).longValue();
    }

    private Object find(String key) {
        Object value = json.opt(key);
        return value == JSONObject.NULL ? null : value;
    }

    private Object require(String key) throws GSKeyNotFoundException {
        Object value = find(key);
        if (value == null) {
            throw new GSKeyNotFoundException("GSObject does not contain a value for key " + key);
        }
        return value;
    }
}
