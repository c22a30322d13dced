package app.net;

import android.content.Context;

import app.data.AppData;

import f.a.c.o;
import f.a.c.q;
import f.a.c.w.j_2;

import java.util.Map;

/**
 * String request that sends the map given at construction as its parameters. It adds itself to the
 * ApplicationQueueHolder queue when created.
 */
public class ParamsRequest extends j_2 {
    public Map<String, String> params;

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public o.c_2 getPriority() {
        return o.c_2.IMMEDIATE;
    }

    public ParamsRequest(Context context, int method, String url, Map<String, String> params, q.b_2<String> listener, q.a_2 errorListener) {
        super(method, url, listener, errorListener);
        this.params = params;
        ApplicationQueueHolder queueHolder = ApplicationQueueHolder.getInstance(context);
        // caching flag and retry policy of the request
        j = false;
        n = new f.a.c.f_2(30000, 3, 1.0F);
        // Rebuilds the queue if the field was cleared, using the holder's stored context.
        if (queueHolder.requestQueue == null)
            queueHolder.requestQueue = AppData.newRequestQueue(queueHolder.context.getApplicationContext());
        queueHolder.requestQueue.add(this);
    }
}
