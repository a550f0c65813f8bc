package com.talnotor.vinson.config;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.a.a.a.f;
import com.a.a.a.g;
import com.a.a.a.i;
import com.a.a.a.k;
import com.a.a.m;
import com.d.a.a.c.b;
import com.tealium.library.Tealium;
import com.talnotor.vinson.network.ApiClient;

import java.util.Map;

import nl.sbs.sbs6.utopia.R;

public class VinsonApp extends Application {

    /**
     * Holds at most 20 bitmaps. LruCache counts each entry as 1 unless sizeOf is overridden, so
     * the limit is on the number of images, not on bytes.
     */
    private final LruCache<String, Bitmap> bitmapCache = new LruCache<>(20);

    private static VinsonApp instance;

    public static VinsonApp getInstance() {
        return instance;
    }

    private ApiClient dataManager;

    private g imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before initServices so that code reached from it through getInstance() sees this
        // object. getInstance() returns null until onCreate has run.
        instance = this;
        instance.initServices();
    }

    private void initServices() {
        Tealium.initialize(this, "YOUR_TEALIUM_ACCOUNT", "nl", "prod", 512);

        Map<String, String> customData = b.b();
        customData.put("ns_st_mv", "1.0.0");
        customData.put("ns_st_mp", "utopia-android");
        customData.put("utopia_device", getResources().getBoolean(R.bool.is_tablet) ? "tablet" : "phone");
        customData.put("utopia_os", "android");
        Tealium.addGlobalCustomData(customData);

        m requestQueue = new m(new i(), new com.a.a.a.a_2(new f()));
        requestQueue.a();

        m configQueue = k.a(this);

        dataManager = new ApiClient(requestQueue, configQueue);

		// Both callbacks go to bitmapCache, so images cached by the image loader share its
		// 20-entry limit.
		g.b cache = new g.b() {
            @Override
            public void a(String key, Bitmap bitmap) {
                bitmapCache.put(key, bitmap);
            }

            @Override
            public Bitmap a(String key) {
                return bitmapCache.get(key);
            }
        };

        imageLoader = new g(k.a(this), cache);
    }

    public ApiClient getDataManager() {
        return dataManager;
    }

    public g getImageLoader() {
        return imageLoader;
    }
}
