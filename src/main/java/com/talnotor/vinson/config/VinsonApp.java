/*
 * Application subclass that publishes itself as a static instance in onCreate and builds the
 * shared services there: analytics setup with global custom data, an ApiClient over two Volley
 * request queues, and an ImageLoader backed by an in-memory bitmap cache. Until onCreate has run,
 * getInstance, getDataManager and getImageLoader return null. Other classes, such as
 * AppPreferences and AdvertisementManager, reach these services through getInstance.
 */
package com.talnotor.vinson.config;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.Volley;
import com.app.common.base.util.ListUtils;
import com.tealium.library.Tealium;
import com.talnotor.vinson.network.ApiClient;

import java.util.Map;

import nl.sbs.sbs6.utopia.R;

public class VinsonApp extends Application {

    /**
     * With the default sizeOf, the limit counts entries, so this holds at most 20 bitmaps and
     * evicts the least recently used one.
     */
    private final LruCache<String, Bitmap> bitmapCache = new LruCache<>(20);

    private static VinsonApp instance;

    public static VinsonApp getInstance() {
        return instance;
    }

    private ApiClient apiClient;

    private ImageLoader imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before initServices, so any code that runs during setup can already reach the
        // instance.
        instance = this;
        instance.initServices();
    }

    private void initServices() {
        Tealium.initialize(this, "YOUR_TEALIUM_ACCOUNT", "nl", "prod", 512);

        Map<String, String> customData = ListUtils.newMap();
        customData.put("ns_st_mv", "1.0.0");
        customData.put("ns_st_mp", "utopia-android");
        customData.put("utopia_device", getResources().getBoolean(R.bool.is_tablet) ? "tablet" : "phone");
        customData.put("utopia_os", "android");
        Tealium.addGlobalCustomData(customData);

        // This queue has no response cache and must be started by hand; the queue from
        // Volley.newRequestQueue below comes already started, with a disk cache.
        RequestQueue requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        requestQueue.start();

        RequestQueue configQueue = Volley.newRequestQueue(this);

        apiClient = new ApiClient(requestQueue, configQueue);

		ImageLoader.ImageCache cache = new ImageLoader.ImageCache() {
            @Override
            public void putBitmap(String key, Bitmap bitmap) {
                bitmapCache.put(key, bitmap);
            }

            @Override
            public Bitmap getBitmap(String key) {
                return bitmapCache.get(key);
            }
        };

        // Images use a third, separate queue, and the loader checks bitmapCache before it issues a
        // request.
        imageLoader = new ImageLoader(Volley.newRequestQueue(this), cache);
    }

    public ApiClient getDataManager() {
        return apiClient;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
