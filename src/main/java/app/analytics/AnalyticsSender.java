/*
 * Posts the given parameter map to a fixed remote endpoint by building a ParamsRequest with the
 * stored Context. Both the success listener and the error listener have empty bodies, so the
 * response and any failure are discarded, and nothing is returned to the caller.
 */
package app.analytics;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

import app.net.ParamsRequest;

public class AnalyticsSender {
    public Context context;

    public AnalyticsSender(Context context) {
        this.context = context;
    }

    public final void sendAnalytics(Map<String, String> params) {
        new ParamsRequest(context, Request.Method.POST, "https://vendor.example:1337/putAnalytics", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }
}
