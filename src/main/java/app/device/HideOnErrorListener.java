package app.device;

import android.view.View;
import android.widget.TextView;

import f.a.c.q;
import f.a.c.u;

/**
 * Hides the given text view when a request fails, so no empty label remains.
 */
public final class HideOnErrorListener implements q.a_2 {
    private final TextView textView;

    @Override
    public final void onErrorResponse(u error) {
        textView.setVisibility(View.GONE);
    }

    public HideOnErrorListener(TextView textView) { this.textView = textView; }
}
