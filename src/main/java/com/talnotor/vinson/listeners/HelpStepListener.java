package com.talnotor.vinson.listeners;

/**
 * Receives each help step (100 for the outro), then a separate completion callback.
 */
public interface HelpStepListener {
    void onProgress(int step);
    void onComplete();
}
