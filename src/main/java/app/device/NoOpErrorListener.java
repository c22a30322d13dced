/*
 * Shared Volley error listener that ignores every failure; the constructor is private, so callers
 * use the single instance.
 */
package app.device;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class NoOpErrorListener implements Response.ErrorListener {
    public final static NoOpErrorListener instance = new NoOpErrorListener();

    private NoOpErrorListener() {}

    @Override
    public final void onErrorResponse(VolleyError error) { }
}
