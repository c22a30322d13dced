/*
 * Volley error listener that hides its TextView with View.GONE, taking it out of the layout,
 * whenever the request fails; the error itself is not inspected.
 */
package app.device;

import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class HideOnErrorListener implements Response.ErrorListener {
    private final TextView textView;

    @Override
    public final void onErrorResponse(VolleyError error) {
        textView.setVisibility(View.GONE);
    }

    public HideOnErrorListener(TextView textView) { this.textView = textView; }
}
