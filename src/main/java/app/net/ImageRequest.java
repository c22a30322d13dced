/*
 * Volley image request that enqueues itself on RequestQueueHolder's queue inside the constructor
 * and decodes the bitmap within maxWidth and maxHeight, using the given scale type and config.
 * Unlike the string requests here, it allows Volley's cache to serve responses. It uses a
 * 30-second timeout that does not grow across its 3 retries, and IMMEDIATE priority.
 */
package app.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;

public class ImageRequest extends com.android.volley.toolbox.ImageRequest {

    public ImageRequest(
            Context context,
            String url,
            Response.Listener<Bitmap> listener,
            int maxWidth,
            int maxHeight,
            ImageView.ScaleType scaleType,
            Bitmap.Config decodeConfig,
            Response.ErrorListener errorListener)
    {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
        RequestQueueHolder queueHolder = RequestQueueHolder.getInstance(context);
        // caching flag and retry policy of the request
        setShouldCache(true);
        setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 3, 1.0F));
        queueHolder.getRequestQueue().add(this);
    }

    @Override
    public Request.Priority getPriority()
    {
        return Request.Priority.IMMEDIATE;
    }
}
