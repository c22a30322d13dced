/*
 * Base for the Robolectric tests. Before each test it clears statics that would otherwise carry
 * over within the process and points the ping host at loopback. It also offers helpers to launch
 * the activity, drive the main looper until a condition holds, set the Wi-Fi state and read back
 * saved speed test rows. JUnit runs this @Before ahead of a subclass's own @Before methods.
 */
package com.obriria.internetspeedtest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.adsplatform.AdsPlatform;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.database.SpeedTestDbHelper;
import app.util.AdGlobals;

/** Resets the app's process-wide state, which Robolectric keeps between tests, and drives the main looper. */
public abstract class AppTestBase {

    @Before
    public void resetProcessState() {
        AdGlobals.adsLoaded = false;
        AdGlobals.macsByIp = null;
        AdsPlatform.interstitialRequests = 0;
        SpeedTestDbHelper.instance = null;
        SpeedTestActivity.recentsAdapter = null;
        SpeedTestActivity.recentsList = null;
        // The ping host system property is set to the loopback address before each test.
        System.setProperty("ping.host", "127.0.0.1");
    }

    /**
     * Drives the activity through create, start, resume and visible, then idles the main looper so
     * work posted during those steps has run.
     */
    public static SpeedTestActivity launch() {
        SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class)
                .create().start().resume().visible().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper, with real time for the background threads, until the condition holds. */
    public static void runUntil(BooleanSupplier condition) {
        // At most one minute of wall time is allowed before the test fails.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // Each pass advances the paused main looper's clock by 100 ms and runs what is due. It
            // then sleeps 10 ms of real time so background threads can make progress and post
            // their results.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Sets whether Wi-Fi is enabled and installs connection info with the given SSID and link
     * speed as what WifiManager returns.
     */
    static void setWifi(boolean enabled, String ssid, int linkSpeed) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(enabled);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setLinkSpeed(linkSpeed);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The saved rows, newest first, as id, sid, link_speed, type, ping, download, upload, created_at. */
    static List<String[]> savedRows() {
        List<String[]> rows = new ArrayList<>();
        // Reads through the app's shared database helper.
        SQLiteDatabase db = SpeedTestDbHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT id, sid, link_speed, type, ping, download, upload, created_at"
                + " FROM internet_speed_test ORDER BY id DESC", null)) {
            while (c.moveToNext()) {
                String[] row = new String[8];
                for (int i = 0; i < 8; i++)
                    row[i] = c.getString(i);
                rows.add(row);
            }
        }
        // The database is closed once the cursor has been read.
        db.close();
        return rows;
    }
}
