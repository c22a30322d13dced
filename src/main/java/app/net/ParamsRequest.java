/*
 * String request that carries a parameter map, which Volley reads through getParams when it
 * encodes a POST or PUT body. It enqueues itself on ApplicationQueueHolder's queue inside the
 * constructor. It bypasses the cache and uses a 30-second timeout with up to 3 retries and no
 * growth between attempts, at IMMEDIATE priority.
 */
package app.net;

import android.content.Context;

import app.data.AppData;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class ParamsRequest extends StringRequest {
    /**
     * Stored as given and returned unchanged by getParams.
     */
    public Map<String, String> params;

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }

    public ParamsRequest(Context context, int method, String url, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.params = params;
        ApplicationQueueHolder queueHolder = ApplicationQueueHolder.getInstance(context);
        // caching flag and retry policy of the request
        setShouldCache(false);
        setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 3, 1.0F));
        // The queue is rebuilt if the holder's public field was set to null after the holder was
        // created.
        if (queueHolder.requestQueue == null)
            queueHolder.requestQueue = AppData.newRequestQueue(queueHolder.context.getApplicationContext());
        queueHolder.requestQueue.add(this);
    }
}
