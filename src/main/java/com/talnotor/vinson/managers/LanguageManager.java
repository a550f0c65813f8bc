/*
 * Keeps a key-to-string table of app texts, persisted through DataStore under "lang", and
 * refreshes it from server lists. Loading and updating both run on one single-thread executor, so
 * they happen in call order and never overlap. updateLanguages writes into the list that
 * loadFromCache created, so loadFromCache has to be queued first. An update stores the text
 * entries and saves them. It then either posts LanguageEvent(2) at once or downloads the image
 * entries and posts the outcome when the last download reports. The three counters shared with the
 * download callbacks are guarded by lock.
 */
package com.talnotor.vinson.managers;

import android.text.TextUtils;

import com.android.volley.Response;
import com.app.common.base.storage.DataStore;
import com.app.common.base.util.ListUtils;
import com.talnotor.logging.Logger;
import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.holders.BusProvider;
import com.talnotor.vinson.holders.RequestFailedEvent;
import com.talnotor.vinson.event.LanguageEvent;
import com.talnotor.vinson.pojo.LanguageValue;
import com.talnotor.vinson.pojo.LanguageValueList;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LanguageManager {

    private static LanguageManager instance;
    private LanguageValueList languageList;
    private ExecutorService executor;
    private final Object lock = new Object();
    /**
     * Image download counters for the current update; pendingImages is the target that the other
     * two must sum to.
     */
    private int successCount;
    private int failureCount;
    private int pendingImages;

    static {
        instance = new LanguageManager();
    }

    public static LanguageManager getInstance() {
        return instance;
    }

    public LanguageManager() {
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Reads the loaded list directly, so loadFromCache must have finished first.
     */
    public String getRetrievedTime() {
        return languageList.RetrievedTime;
    }

    public void loadFromCache() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                languageList = DataStore.load(VinsonApp.getInstance(), LanguageValueList.class, "lang");
                // With nothing cached, a fresh list takes its place, so the field is not left null
                // after loading.
                if (languageList == null) {
                    languageList = new LanguageValueList();
                }
                // Posted from the executor thread.
                BusProvider.getBus().post(new LanguageEvent(1));
            }
        });
    }

    public void updateLanguages(final LanguageValueList newList) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> imageMap = ListUtils.newMap();
                // Datatype 1 entries add or overwrite a text by key, and Datatype 6 entries are
                // queued as image URLs; other types are skipped. Keys absent from newList keep
                // their old text.
                for (LanguageValue lv : newList.LanguageValueList) {
                    if (lv.Datatype == 1) {
                        languageList.LanguageValues.put(lv.Key, lv.StringValue);
                    } else if (lv.Datatype == 6) {
                        synchronized (lock) {
                            pendingImages++;
                        }
                        imageMap.put(lv.Key, lv.UrlValue);
                    }
                }

                languageList.RetrievedTime = newList.RetrievedTime;
                // Saved before any image download starts, so the cached texts do not depend on the
                // images succeeding.
                DataStore.save(VinsonApp.getInstance(), languageList, "lang");
                if (pendingImages > 0) {
                    downloadImages(imageMap);
                } else {
                    BusProvider.getBus().post(new LanguageEvent(2));
                }
            }
        });
    }

    /**
     * Returns null for a missing key and needs the list loaded; getValueOrDefault has neither
     * requirement.
     */
    public String getValue(String key) {
        return languageList.LanguageValues.get(key);
    }

    public String getValueOrDefault(String key, String fallback) {
        if (languageList != null && languageList.LanguageValues != null) {
            String val = languageList.LanguageValues.get(key);
            // Empty counts as missing: a stored "" returns the fallback.
            return TextUtils.isEmpty(val) ? fallback : val;
        }
        return fallback;
    }

    private void downloadImages(Map<String, String> imageMap) {
        for (Map.Entry<String, String> entry : imageMap.entrySet()) {
            // The entry key and URL go to downloadFile. A null result counts as a failure;
            // anything else counts as a success.
            VinsonApp.getInstance().getDataManager().downloadFile(entry.getKey(), entry.getValue(), new Response.Listener() {
                @Override
                public void onResponse(Object result) {
                    Logger.verbose("Config", "Image download: " + result);
                    synchronized (lock) {
                        if (result != null) {
                            successCount++;
                        } else {
                            failureCount++;
                        }
                        checkImagesDone();
                    }
                }
            });
        }
    }

    /**
     * The counters are reset once every image has reported; any failure posts
     * RequestFailedEvent(null) instead of LanguageEvent(2).
     */
    private void checkImagesDone() {
        // Example: three pending images whose callbacks bring two non-null results and one null
        // reach 3 == 3 on the last callback; failureCount is 1, so the failure branch runs.
        if (successCount + failureCount == pendingImages) {
            Logger.info("LangImages", "S: " + successCount + " F: " + failureCount);
            boolean failed = failureCount > 0;
            successCount = 0;
            failureCount = 0;
            pendingImages = 0;
            if (failed) {
                BusProvider.getBus().post(new RequestFailedEvent(null));
            } else {
                BusProvider.getBus().post(new LanguageEvent(2));
            }
        }
    }
}
