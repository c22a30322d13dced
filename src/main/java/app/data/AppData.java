package app.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import objects.AdObject;

/**
 * Process-wide data: the ads list, the ad icons by file name, and the shared network helpers.
 */
public class AppData {
    public static ArrayList<AdObject> adObjects;
    private static HashMap<String, Bitmap> bitmapHashMap;

    public static synchronized HashMap<String, Bitmap> getBitmapHashMap() {
        if (bitmapHashMap == null)
            bitmapHashMap = new HashMap<>();
        return bitmapHashMap;
    }

    public static RequestQueue newRequestQueue(Context context) {
        return Volley.newRequestQueue(context);
    }

    /**
     * Looks the IP up in the system's ARP table. Returns null when it has no complete entry.
     */
    public static String getMACFromIPAddress(String ipAddress) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // IP address, HW type, Flags, HW address, Mask, Device
                String[] columns = line.trim().split("\\s+");
                if (columns.length >= 4 && columns[0].equals(ipAddress)
                        && !columns[3].equals("00:00:00:00:00:00"))
                    return columns[3];
            }
        } catch (IOException ignore) {}
        return null;
    }
}
