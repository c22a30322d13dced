package app.device;

import f.a.c.q;
import f.a.c.u;

/**
 * Stateless listener that ignores request errors; share the single instance.
 */
public final class NoOpErrorListener implements q.a_2 {
    public final static NoOpErrorListener instance = new NoOpErrorListener();

    private NoOpErrorListener() {}

    @Override
    public final void onErrorResponse(u error) { }
}
