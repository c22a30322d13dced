/*
 * Lazily created, process-wide holder of one Volley RequestQueue built from the application
 * context; ImageRequest enqueues through it. getInstance is synchronized, so concurrent first
 * calls still create a single holder, and later context arguments are ignored. Its public
 * getRequestQueue rebuilds the queue if the field was cleared.
 */
package app.net;

import android.annotation.SuppressLint;
import android.content.Context;

import app.data.AppData;

import com.android.volley.RequestQueue;

public class RequestQueueHolder {

    @SuppressLint("StaticFieldLeak")
    public static RequestQueueHolder instance;
    public Context context;
    public RequestQueue requestQueue;

    public RequestQueueHolder(Context context) {
        this.context = context;
        this.requestQueue = getRequestQueue();
    }

    public final RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = AppData.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    public static synchronized RequestQueueHolder getInstance(Context context) {
        if (instance == null)
            instance = new RequestQueueHolder(context);
        return instance;
    }
}
