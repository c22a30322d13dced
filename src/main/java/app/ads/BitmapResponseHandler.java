/*
 * Volley success listener that stores each downloaded bitmap under one fixed key in both the given
 * BitmapStore and the shared map from AppData.getBitmapHashMap(), so a later lookup of that key
 * finds it in either place.
 */
package app.ads;

import android.graphics.Bitmap;

import app.data.AppData;

import app.util.BitmapStore;

import com.android.volley.Response;

public final class BitmapResponseHandler implements Response.Listener<Bitmap> {
    public final BitmapStore bitmapCache;
    public final String cacheKey;

    @Override
    public void onResponse(Bitmap response) {
        bitmapCache.putBitmap(cacheKey, response);
        AppData.getBitmapHashMap().put(cacheKey, response);
    }

    public BitmapResponseHandler(BitmapStore bitmapCache, String cacheKey) {
        this.bitmapCache = bitmapCache;
        this.cacheKey = cacheKey;
    }
}
