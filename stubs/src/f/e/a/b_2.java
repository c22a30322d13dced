package f.e.a;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Stand-in, in stubs/, for the ping of a ping library that is not served. It measures real round
 * trips with InetAddress.isReachable and reports their mean in microseconds, or null when the host
 * can't be resolved or a ping goes unanswered. The system property ping.host, when set, names the
 * host instead of the one given.
 */
public class b_2 implements Runnable {

    public interface Listener {
        void onResult(Long roundTrip);
    }

    private final c_2 config;
    private final Listener listener;

    public b_2(c_2 config, Listener listener) {
        this.config = config;
        this.listener = listener;
    }

    @Override
    public void run() {
        Long result = null;
        try {
            InetAddress address = InetAddress.getByName(System.getProperty("ping.host", config.a));
            int count = Math.max(1, config.e);
            long total = 0;
            int i = 0;
            while (i < count) {
                long start = System.nanoTime();
                if (!address.isReachable(config.c.a))
                    break;
                total += (System.nanoTime() - start) / 1000;
                i++;
            }
            if (i == count)
                result = total / count;
        } catch (IOException ignore) {}
        listener.onResult(result);
    }
}
