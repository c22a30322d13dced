/*
 * String request that enqueues itself on NetworkQueueHolder's queue inside the constructor, so
 * creating one sends it. It bypasses the Volley cache and reports IMMEDIATE priority. Its policy
 * is a 30-second timeout and up to 3 retries, and the backoff multiplier of 1.0 keeps the timeout
 * constant.
 */
package app.net;

import android.content.Context;

import app.data.AppData;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class DeviceNameRequest extends StringRequest {

    public DeviceNameRequest(Context context, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        NetworkQueueHolder queueHolder = NetworkQueueHolder.getInstance(context);
        // caching flag and retry policy of the request
        setShouldCache(false);
        setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 3, 1.0F));
        // The queue is rebuilt if the holder's public field was set to null after the holder was
        // created.
        if (queueHolder.requestQueue == null)
            queueHolder.requestQueue = AppData.newRequestQueue(queueHolder.context.getApplicationContext());
        queueHolder.requestQueue.add(this);
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.IMMEDIATE;
    }
}
