package com.talnotor.vinson.listeners;

/**
 * Receives progress as a percentage, then a separate completion callback.
 */
public interface PlaybackListener {
    void onProgress(int percentage);
    void onComplete();
}
