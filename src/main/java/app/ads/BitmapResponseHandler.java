package app.ads;

import android.graphics.Bitmap;

import app.data.AppData;

import app.util.BitmapStore;

import f.a.c.q;

public final class BitmapResponseHandler implements q.b_2<Bitmap> {
    public final BitmapStore bitmapCache;
    public final String cacheKey;

    /**
     * Stores each decoded bitmap under the same key in both the given store and the shared map.
     */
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
