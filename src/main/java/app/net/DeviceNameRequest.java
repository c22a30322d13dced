package app.net;

import android.content.Context;

import app.data.AppData;

import f.a.c.o;
import f.a.c.q;
import f.a.c.w.j_2;

/**
 * String request that adds itself to the NetworkQueueHolder queue when created, so construction
 * alone starts the lookup.
 */
public class DeviceNameRequest extends j_2 {

    public DeviceNameRequest(Context context, int method, String url, q.b_2<String> listener, q.a_2 errorListener) {
        super(method, url, listener, errorListener);
        NetworkQueueHolder queueHolder = NetworkQueueHolder.getInstance(context);
        // caching flag and retry policy of the request
        j = false;
        n = new f.a.c.f_2(30000, 3, 1.0F);
        // Rebuilds the queue if the field was cleared, using the holder's stored context.
        if (queueHolder.requestQueue == null)
            queueHolder.requestQueue = AppData.newRequestQueue(queueHolder.context.getApplicationContext());
        queueHolder.requestQueue.add(this);
    }

    @Override
    public o.c_2 getPriority() {
        return o.c_2.IMMEDIATE;
    }
}
