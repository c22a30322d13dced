/*
 * Exercises the app's helper classes under Robolectric, with ReplacementServers started once for
 * the class and its request log and analytics list cleared before each test. The tests cover
 * loading and rotating ads, posting analytics, and describing the phone and router from Wi-Fi,
 * DHCP and ARP data. They also cover caching MAC vendors, choosing the country code and icon
 * quality, opening the store page and a few small rules. Each test starts from emptied static
 * holders and a package manager in which one package counts as installed.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.obriria.internetspeedtest.AppTestBase;
import com.obriria.internetspeedtest.SpeedTestActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.ads.AdLoadTask;
import app.analytics.AnalyticsSender;
import app.data.AppData;
import app.device.NetworkInfoHelper;
import app.net.ApplicationQueueHolder;
import app.net.NetworkQueueHolder;
import app.net.RequestQueueHolder;
import app.util.AdGlobals;
import app.util.AdHelper;
import app.util.PurchaseStore;
import objects.AdObject;
import objects.DeviceObject;
import servers.ReplacementServers;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest extends AppTestBase {

    /**
     * Path the icon URLs share; the expected URLs add icon-hq/ or icon-lq/ and the icon file name
     * after it.
     */
    static final String ICONS = "/platform/sails-server/assets/images/";
    Application app;
    SharedPreferences prefs;

    @BeforeClass
    public static void startServers() throws Exception {
        ReplacementServers.start();
    }

    @AfterClass
    public static void stopServers() {
        ReplacementServers.stop();
    }

    @Before
    public void reset() {
        // The helpers keep their state in statics that outlive a test in the same process. So the
        // ad list, icon cache, theme map and queue holders are nulled or emptied here, and
        // org.example.installed is installed so the ad filters have a package to skip.
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        ReplacementServers.log.clear();
        ReplacementServers.analytics.clear();
        AppData.adObjects = null;
        AppData.getBitmapHashMap().clear();
        AdHelper.packageAdThemes = null;
        RequestQueueHolder.instance = null;
        NetworkQueueHolder.instance = null;
        ApplicationQueueHolder.instance = null;
        install("org.example.installed");
    }

    /**
     * Registering a PackageInfo with the shadow package manager makes the package look installed
     * to the code under test.
     */
    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Builds one ad's JSON, with the icon named after the ad plus .png and fixed description, type
     * and theme. For example, ad("x", "p") has iconName x.png and packageName p.
     */
    static String ad(String name, String packageName) {
        return "{\"name\":\"" + name + "\",\"iconName\":\"" + name + ".png\",\"packageName\":\"" + packageName
                + "\",\"description\":\"d\",\"type\":\"app\",\"theme\":\"2\"}";
    }

    @Test
    public void adLoadTaskKeepsAdsNotInstalledAndLoadsTheirIcons() throws Exception {
        // The icon is stored in preferences as Base64 under its file name, so cached.png needs no
        // request and only fetched.png should be fetched.
        byte[] png = Files.readAllBytes(Paths.get("stubs/icon.png"));
        prefs.edit().putString("cached.png", Base64.encodeToString(png, 0)).commit();
        String json = "[" + ad("cached", "org.example.one") + "," + ad("skipped", "org.example.installed") + ","
                + ad("fetched", "org.example.two") + "]";

        // get() waits for the task's own work, but the icon download it starts finishes later,
        // hence the runUntil below.
        new AdLoadTask(app, "tools", "https://vendor.example/", json).execute().get();

        // Of the three ads, the one whose package is installed is dropped and the order is kept,
        // so the count saved under gap_ad_size is 2.
        assertEquals(2, AppData.adObjects.size());
        assertEquals("org.example.one", AppData.adObjects.get(0).packageName);
        assertEquals("org.example.two", AppData.adObjects.get(1).packageName);
        assertEquals(2, prefs.getInt("gap_ad_size", -1));
        assertTrue(AppData.getBitmapHashMap().containsKey("cached.png"));
        runUntil(() -> AppData.getBitmapHashMap().containsKey("fetched.png"));
        assertFalse(prefs.getString("fetched.png", "").isEmpty());
        // Exactly one request goes out, for the icon not yet cached, in either quality folder
        // because the folder depends on the network type.
        assertEquals(1, ReplacementServers.log.size());
        assertTrue(ReplacementServers.log.get(0).matches("GET " + ICONS + "icon-[hl]q/fetched.png"));
    }

    @Test
    public void adLoadTaskStopsAtAMalformedEntryWithoutSavingACount() throws Exception {
        // The count is set to 7 first so the test can show it is left untouched.
        prefs.edit().putInt("gap_ad_size", 7).commit();
        // The middle entry has only a name, so parsing stops there. The first ad is kept, the
        // third is never reached and no count is written.
        new AdLoadTask(app, "tools", "https://vendor.example/", "[" + ad("first", "org.example.one") + ",{\"name\":\"x\"},"
                + ad("third", "org.example.three") + "]").execute().get();
        assertEquals(1, AppData.adObjects.size());
        assertEquals(7, prefs.getInt("gap_ad_size", -1));
    }

    /**
     * Only the package name matters to getAd here, so the other fields stay empty.
     */
    static AdObject adObject(String packageName) {
        return new AdObject("", "", packageName, packageName, "", "", "", "");
    }

    @Test
    public void getAdRotatesPastInstalledPackagesAndSavesTheNextIndex() {
        // Trace: the list is a, installed, c with gap_last_ad at 1. Index 1 is installed, so getAd
        // moves to index 2, returns c and saves 3 in the background. From 3, past the end, it
        // wraps to 0, returns a and saves 1.
        AppData.adObjects = new ArrayList<>();
        for (String p : new String[]{"org.example.a", "org.example.installed", "org.example.c"})
            AppData.adObjects.add(adObject(p));
        prefs.edit().putInt("gap_last_ad", 1).commit();

        assertSame(AppData.adObjects.get(2), AdHelper.getAd(app));
        runUntil(() -> prefs.getInt("gap_last_ad", -1) == 3);
        assertSame(AppData.adObjects.get(0), AdHelper.getAd(app));
        runUntil(() -> prefs.getInt("gap_last_ad", -1) == 1);

        // With c removed and the index back at 1, the only entry from index 1 on is installed, so
        // getAd starts over from the beginning and returns a.
        AppData.adObjects.remove(2);
        prefs.edit().putInt("gap_last_ad", 1).commit();
        // Background saves are held back here: the retry from the start must not wait for one.
        ShadowPausedAsyncTask.overrideExecutor(task -> {});
        assertSame(AppData.adObjects.get(0), AdHelper.getAd(app));
        // Because the overridden executor drops every background task, the index still reads 1,
        // which shows the retry returned without waiting on a save.
        assertEquals(1, prefs.getInt("gap_last_ad", -1));
        ShadowPausedAsyncTask.overrideExecutor(null);

        // With only the installed package left, nothing can be shown, so getAd returns null and
        // the index is saved as 0.
        AppData.adObjects.remove(0);
        assertNull(AdHelper.getAd(app));
        runUntil(() -> prefs.getInt("gap_last_ad", -1) == 0);
    }

    @Test
    public void analyticsArePostedAsFormParameters() {
        Map<String, String> params = new HashMap<>();
        params.put("event", "speed test");
        params.put("country", "US");
        // The received form parameters must equal the map that was sent.
        new AnalyticsSender(app).sendAnalytics(params);
        runUntil(() -> !ReplacementServers.analytics.isEmpty());
        assertEquals(params, ReplacementServers.analytics.get(0));
    }

    /**
     * Packs four octets into an int with the first octet in the lowest byte, the order DhcpInfo
     * fields use. For example, ip(192, 168, 1, 1) puts 192 in bits 0 to 7 and 1 in bits 24 to 31.
     */
    static int ip(int a, int b, int c, int d) {
        return a | b << 8 | c << 16 | d << 24;
    }

    NetworkInfoHelper connectedHelper() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 23}));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = ip(192, 168, 1, 1);
        dhcp.dns1 = ip(192, 168, 1, 2);
        dhcp.dns2 = ip(10, 0, 0, 2);
        shadowOf(wifi).setDhcpInfo(dhcp);
        return new NetworkInfoHelper(app);
    }

    @Test
    public void myDeviceComesFromTheWifiConnectionAndDhcp() throws Exception {
        DeviceObject device = connectedHelper().getMyDevice();
        assertTrue(device.isMyDevice);
        assertEquals("192.168.1.23", device.ipAddress);
        assertEquals("255.255.255.0", device.subnetMask);
        assertEquals("192.168.1.1", device.gateway);
        assertEquals("192.168.1.2", device.dns1);
        assertEquals("10.0.0.2", device.dns2);
        // Type 0 is the phone value in DeviceObject.
        assertEquals(0, device.deviceType);
        assertEquals(Build.MODEL, device.model);
    }

    @Test
    public void routerMacComesFromTheScanTableElseArpElseTheDefault() throws Exception {
        NetworkInfoHelper helper = connectedHelper();
        // The router's MAC is taken from AdGlobals.macsByIp when the IP is listed there. Its
        // vendor is then fetched and kept in preferences under that MAC.
        AdGlobals.macsByIp = new HashMap<>();
        AdGlobals.macsByIp.put("192.168.1.1", "00:1a:11:00:00:01");
        DeviceObject router = helper.getMyRouter("192.168.1.1");
        assertFalse(router.isMyDevice);
        assertEquals(3, router.deviceType);
        assertEquals("00:1a:11:00:00:01", router.macAddress);
        assertEquals("192.168.1.2", router.dns1);
        // Waits for the vendor lookup to store its answer under the MAC key.
        runUntil(() -> "Google, Inc.".equals(prefs.getString("00:1a:11:00:00:01", "")));

        // An address with no entry in the scan table and no ARP line gets the default MAC.
        assertEquals("02:00:00:00:00:00", helper.getMyRouter("127.0.0.9").macAddress);
        // Every complete ARP entry of the host must come back from getMyRouter in upper case. The
        // numeric check on the first column skips the header row.
        for (String line : Files.readAllLines(Paths.get("/proc/net/arp"))) {
            String[] columns = line.trim().split("\\s+");
            if (columns[0].matches("[0-9.]+") && !columns[3].equals("00:00:00:00:00:00"))
                assertEquals(columns[3].toUpperCase(), helper.getMyRouter(columns[0]).macAddress);
        }
    }

    @Test
    public void fetchDeviceNameKeepsTheFirstAnswer() throws Exception {
        NetworkInfoHelper helper = connectedHelper();
        // Counts each request event by its value as index; REQUEST_FINISHED is the largest index
        // used.
        int[] events = new int[RequestQueue.RequestEvent.REQUEST_FINISHED + 1];
        NetworkQueueHolder.getInstance(app).requestQueue.addRequestEventListener((request, event) -> events[event]++);
        helper.fetchDeviceName("00:50:56:00:00:01");
        // Another answer for the same MAC is kept before this one arrives.
        prefs.edit().putString("00:50:56:00:00:01", "Earlier").commit();
        runUntil(() -> events[RequestQueue.RequestEvent.REQUEST_FINISHED] == 1);
        // The earlier value survives, so the fetched name is written only when nothing is stored
        // yet for that MAC.
        assertEquals("Earlier", prefs.getString("00:50:56:00:00:01", ""));

        helper.fetchDeviceName("00:50:56:00:00:01");
        // With a value now cached, the second call queues no request, so REQUEST_QUEUED stays at
        // 1.
        assertEquals(1, events[RequestQueue.RequestEvent.REQUEST_QUEUED]);
    }

    @Test
    public void vendorIsShownFromTheCacheOrTheLookupAndHiddenOnError() throws Exception {
        NetworkInfoHelper helper = connectedHelper();
        TextView cached = new TextView(app);
        // A cached vendor is shown at once, with no request.
        prefs.edit().putString("00:1B:63:00:00:01", "Cached Co").commit();
        helper.getVendorFromMacAsync("00:1B:63:00:00:01", cached);
        assertEquals("Cached Co", cached.getText().toString());

        TextView looked = new TextView(app);
        // The view starts hidden, so its becoming visible marks the arrival of the lookup's
        // answer, which is also cached under the MAC.
        looked.setVisibility(View.GONE);
        helper.getVendorFromMacAsync("B8:27:EB:00:00:01", looked);
        runUntil(() -> looked.getVisibility() == View.VISIBLE);
        assertEquals("Raspberry Pi Foundation", looked.getText().toString());
        assertEquals("Raspberry Pi Foundation", prefs.getString("B8:27:EB:00:00:01", ""));

        TextView unknown = new TextView(app);
        // A lookup that fails leaves the view hidden.
        helper.getVendorFromMacAsync("02:00:00:00:00:00", unknown);
        runUntil(() -> unknown.getVisibility() == View.GONE);
        // The lookup for the B8:27:EB prefix was requested only once across the test.
        assertEquals(1, ReplacementServers.log.stream().filter(l -> l.contains("B8:27:EB")).count());
    }

    @Test
    public void countryCodeTakesTheSimFirstThenTheLocale() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM value holds comma-separated tokens. The first token longer than one letter, fr,
        // is taken and upper-cased.
        shadowOf(telephony).setSimCountryIso("a,fr,de");
        assertEquals("FR", AdHelper.getCountryCode(app));
        // With an empty SIM country, the default locale decides. The locale is swapped and then
        // restored in finally so other tests keep theirs.
        shadowOf(telephony).setSimCountryIso("");
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.CANADA);
        try {
            assertEquals("CA", AdHelper.getCountryCode(app));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void adQualityIsHighOnWifiAndFastMobileOnly() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each row is a connection type and subtype: Wi-Fi, LTE and EVDO_B expect high quality and
        // EDGE expects low.
        int[][] networks = {{ConnectivityManager.TYPE_WIFI, 0}, {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EVDO_B}, {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE}};
        String[] expected = {"icon-hq/", "icon-hq/", "icon-hq/", "icon-lq/"};
        for (int i = 0; i < networks.length; i++) {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    networks[i][0], networks[i][1], true, NetworkInfo.State.CONNECTED));
            assertEquals("https://vendor.example" + ICONS + expected[i], AdHelper.getUrlAdQuality(app));
        }
        // Having no active network also gives low quality.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("https://vendor.example" + ICONS + "icon-lq/", AdHelper.getUrlAdQuality(app));
    }

    @Test
    public void rateAppOpensTheMarketOnlyWhenSomethingHandlesIt() throws Exception {
        SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).create().get();
        // Clears what creating the activity started, so the next check sees only what rateApp
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        AdHelper.rateApp(activity);
        // With nothing registered for market links, rateApp starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registers an activity that answers ACTION_VIEW for the market scheme; after that,
        // rateApp opens the details link for this app's own package.
        ComponentName market = new ComponentName("org.example.market", "Details");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(market);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(market, filter);
        AdHelper.rateApp(activity);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void smallRules() {
        // "a,us,fr" yields us, the first token longer than one character. "a,b" has no such token
        // and comes back whole, and null gives an empty string.
        assertEquals("us", AdHelper.firstLongToken("a,us,fr"));
        assertEquals("a,b", AdHelper.firstLongToken("a,b"));
        assertEquals("", AdHelper.firstLongToken(null));

        // An unknown package gets theme 1. The call leaves packageAdThemes non-null after reset
        // cleared it, so the put on the next line works and the stored theme then wins.
        assertEquals("1", AdHelper.getPackageAdTheme("org.example.a"));
        AdHelper.packageAdThemes.put("org.example.a", "3");
        assertEquals("3", AdHelper.getPackageAdTheme("org.example.a"));

        // The purchase flag is read from the preferences named after the package and is false
        // until it is set.
        assertFalse(new PurchaseStore(app).isProductPurchase());
        prefs.edit().putBoolean("purchase", true).commit();
        assertTrue(new PurchaseStore(app).isProductPurchase());
    }
}
