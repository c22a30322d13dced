package app.ping.callback;

import android.os.Handler;
import android.os.Looper;

import com.obriria.internetspeedtest.SpeedTestActivity;

import f.e.a.b_2;

/**
 * Receives the ping's result on the ping's own thread and hands it to the fragment's PingTask on
 * the main thread, which goes on to the download.
 */
public class PingCallback implements b_2.Listener {
    public final SpeedTestActivity.SpeedTestFragment fragment;

    public PingCallback(SpeedTestActivity.SpeedTestFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The round trip in microseconds, or null when the ping failed.
     */
    @Override
    public void onResult(Long roundTrip) {
        new Handler(Looper.getMainLooper()).post(() -> fragment.new PingTask().execute(roundTrip));
    }
}
