/*
 * Application subclass that starts the tracking service when the process starts and lazily builds
 * one shared Volley request queue and one image loader on top of it. Both getters are synchronized
 * on the application, so concurrent first calls still create a single instance; the loader keeps
 * decoded bitmaps in a small memory cache keyed by URL.
 */
package com.android.tenmarks;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.tenmarks.tracking.TrackingService;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class TenMarksApplication extends Application {

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        TrackingService.init(this);
    }

    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        return mRequestQueue;
    }

    public synchronized ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // Calls getRequestQueue while already holding the same lock, which Java monitors
            // allow, so the loader always shares the app's single queue.
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // With the default sizeOf each entry counts as 1, so at most 20 bitmaps are held
                // and the least recently used one is evicted when a 21st is put.
                private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return mCache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    mCache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }
}
