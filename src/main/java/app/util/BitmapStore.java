/*
 * Wraps the app's package-named SharedPreferences file to keep bitmaps as Base64 PNG text under a
 * key chosen by the caller. AdHelper.loadAdImage reads the same file through the public prefs
 * field.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapStore {
    public SharedPreferences prefs;

    public BitmapStore(Context ctx) {
        prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);

    }

    /**
     * PNG is lossless, so the quality argument has no effect. Base64.DEFAULT matches the decoding
     * in AdHelper.loadAdImage.
     */
    public void putBitmap(String key, Bitmap value) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        value.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String imageString = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(key, imageString);
        // apply writes to disk asynchronously, but reads made through the same preferences object
        // see the new value at once.
        e.apply();
    }
}
