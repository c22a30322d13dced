package app.util;

import java.util.HashMap;

/**
 * Process-wide static state. macsByIp is null until something assigns it.
 */
public class AdGlobals {
    public static boolean adsLoaded;
    public static HashMap<String, String> macsByIp;
}
