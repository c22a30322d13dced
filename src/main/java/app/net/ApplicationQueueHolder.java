/*
 * Lazily created, process-wide holder of one Volley RequestQueue, built from the application
 * context by AppData.newRequestQueue; ParamsRequest enqueues through it. getInstance is
 * synchronized, so concurrent first calls still create a single holder. Later calls ignore their
 * context argument and return the existing holder.
 */
package app.net;

import android.annotation.SuppressLint;
import android.content.Context;

import app.data.AppData;

import com.android.volley.RequestQueue;

public class ApplicationQueueHolder {

    @SuppressLint("StaticFieldLeak")
    public static ApplicationQueueHolder instance;
    public Context context;
    public RequestQueue requestQueue;

    public ApplicationQueueHolder(Context context) {
        this.context = context;
        this.requestQueue = getRequestQueue();
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = AppData.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    public static synchronized ApplicationQueueHolder getInstance(Context context) {
        if (instance == null)
            instance = new ApplicationQueueHolder(context);
        return instance;
    }
}
