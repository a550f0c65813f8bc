/*
 * Shares the current stream key and its token between playback classes through one instance.
 * Setting a new key drops the old token, so a token set under one key is cleared when the key
 * changes.
 */
package com.talnotor.vinson.managers;

public class StreamSession {
    private static StreamSession instance = new StreamSession();
    private String streamKey;
    private String token;

    public static StreamSession getInstance() {
        return instance;
    }

    private StreamSession() {
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void setStreamKey(String key) {
        streamKey = key;
        token = null;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String tok) {
        token = tok;
    }
}
