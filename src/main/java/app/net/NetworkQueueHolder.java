/*
 * Lazily created, process-wide holder of one Volley RequestQueue built from the application
 * context; DeviceNameRequest enqueues through it. getInstance is synchronized, so concurrent first
 * calls still create a single holder. After the first call the context argument is ignored.
 */
package app.net;

import android.annotation.SuppressLint;
import android.content.Context;

import app.data.AppData;

import com.android.volley.RequestQueue;

public class NetworkQueueHolder {

    @SuppressLint("StaticFieldLeak")
    public static NetworkQueueHolder instance;
    public Context context;
    public RequestQueue requestQueue;

    public NetworkQueueHolder(Context context) {
        this.context = context;
        this.requestQueue = getRequestQueue();
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = AppData.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    public static synchronized NetworkQueueHolder getInstance(Context context) {
        if (instance == null)
            instance = new NetworkQueueHolder(context);
        return instance;
    }
}
