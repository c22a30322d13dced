package f.e.a;

/**
 * Stand-in, in stubs/, for the settings of a ping library that is not served. Only the fields
 * that the app sets: a the host, e the number of pings, c.a the timeout of each in milliseconds.
 */
public class c_2 {
    public String a;
    public int e = 1;
    public final Timeout c = new Timeout();

    public static class Timeout {
        public int a = 1000;
    }
}
