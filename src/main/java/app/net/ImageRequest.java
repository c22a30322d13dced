package app.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import f.a.c.o;
import f.a.c.q;
import f.a.c.w.h_2;

/**
 * Image request that adds itself to the RequestQueueHolder queue when constructed, so creating it
 * is enough to start the download.
 */
public class ImageRequest extends h_2 {

    public ImageRequest(
            Context context,
            String url,
            q.b_2<Bitmap> listener,
            int maxWidth,
            int maxHeight,
            ImageView.ScaleType scaleType,
            Bitmap.Config decodeConfig,
            q.a_2 errorListener)
    {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
        RequestQueueHolder queueHolder = RequestQueueHolder.getInstance(context);
        // caching flag and retry policy of the request
        j = true;
        n = new f.a.c.f_2(30000, 3, 1.0F);
        queueHolder.getRequestQueue().add(this);
    }

    @Override
    public o.c_2 getPriority()
    {
        // Always reports IMMEDIATE priority.
        return o.c_2.IMMEDIATE;
    }
}
