/*
 * Gathers Wi-Fi details for this device and its gateway into DeviceObject records and looks up
 * vendor names for MAC addresses. getMyDevice and getMyRouter read WifiManager connection and DHCP
 * data, turning packed int addresses into dotted strings with intToIpAddress and deriving a
 * classful mask with getSubnetMask. A gateway MAC is taken first from AdGlobals.macsByIp, which
 * scanMacsFromNetwork fills from "ip neigh" output, and otherwise from AppData. Vendor names are
 * fetched over HTTPS and cached in PurchaseStore preferences keyed by MAC, a cache that
 * fetchDeviceName and getVendorFromMacAsync share. Most methods catch every Throwable and return
 * defaults.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;

import app.data.AppData;

import app.util.AdGlobals;
import app.util.PurchaseStore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.net.DeviceNameRequest;
import app.net.TrustAllLambdaManager;

import objects.DeviceObject;

public class NetworkInfoHelper {

    public WifiManager wifiManager;
    public Context context;

    public final String intToIpAddress(int i) {
        try {
            byte[] bytes = ByteBuffer.allocate(4)
                    .putInt(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(i) : i)
                    .array();
            return String.valueOf(InetAddress.getByAddress(bytes)).substring(1);
        } catch (Throwable ignore) {
            return "";
        }
    }

    public final String getSubnetMask(String ipAddress) {
        String subnetMask = "0.0.0.0";
        try {
            if (ipAddress != null && !ipAddress.isEmpty()) {
                // classful mask from the first octet
                int ipVal = Integer.parseInt(ipAddress.substring(0, ipAddress.indexOf('.')));
                if (ipVal > 0 && ipVal < 224) {
                    if (ipVal < 128)
                        subnetMask = "255.0.0.0";
                    else if (ipVal < 192)
                        subnetMask = "255.255.0.0";
                    else
                        subnetMask = "255.255.255.0";
                }
            }
        } catch (Throwable ignore) {}
        return subnetMask;
    }

    /**
     * Formats the hardware address of the interface named wlan0 as upper-case hex pairs joined by
     * colons. The default string comes back when no wlan0 exists or enumeration throws, but a
     * wlan0 that reports no hardware address yields "".
     */
    public final String getWlanMacAddress() {
        String macAddress = "02:00:00:00:00:00";
        try {
            ArrayList<NetworkInterface> nifs = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : nifs) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) return "";
                StringBuilder res = new StringBuilder();
                for (byte b : macBytes)
                    res.append(String.format("%02X", b & 0xFF)).append(":");
                // Removes the colon left after the last pair.
                if (res.length() > 0)
                    res.deleteCharAt(res.length() - 1);
                macAddress = res.toString().toUpperCase();
                break;
            }
        } catch (Throwable ignore) {}
        return macAddress;
    }

    /**
     * Starts a lookup only when no name is cached for this MAC. The name is stored later by the
     * response callback, nothing is returned to the caller, and errors are dropped by the shared
     * no-op listener.
     */
    public final void fetchDeviceName(final String mac) {
        final PurchaseStore purchaseStore = new PurchaseStore(context);
        if (purchaseStore.prefs.getString(mac, "").isEmpty()) {
            // Installs the process-wide default HTTPS socket factory built by
            // TrustAllLambdaManager before the request goes out.
            TrustAllLambdaManager.sslConnection();
            String url = "https://www.vendor-lookup.example/vendors/Get_device_name.php?mac=" + mac;
            // Constructing the request also enqueues it, so the object is not kept.
            new DeviceNameRequest(context, Request.Method.GET, url,
                    name -> {
                        // The cache is checked again here because another lookup for the same MAC
                        // may have stored a name while this one was in flight, and the first
                        // stored name is kept.
                        if (!purchaseStore.prefs.getString(mac, "").isEmpty())
                            return;
                        SharedPreferences.Editor edit = purchaseStore.prefs.edit();
                        edit.putString(mac, name);
                        edit.apply();
                    },
                    NoOpErrorListener.instance
            );
        }
    }

    /**
     * If wifiManager is null or any step throws, the object is returned with only the fields set
     * so far.
     */
    public DeviceObject getMyDevice() {
        DeviceObject d = new DeviceObject();
        try {
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                d.isMyDevice = true;
                d.ipAddress = intToIpAddress(wifiInfo.getIpAddress());
                d.subnetMask = getSubnetMask(d.ipAddress);
                d.gateway = intToIpAddress(wifiManager.getDhcpInfo().gateway);
                d.dns1 = intToIpAddress(wifiManager.getDhcpInfo().dns1);
                d.dns2 = intToIpAddress(wifiManager.getDhcpInfo().dns2);
                // The three tests split the screen size class into disjoint ranges: XLARGE and
                // above gives type 2, LARGE gives 1, and anything smaller, including an undefined
                // size of 0, gives 0.
                boolean tablet = ((context.getResources().getConfiguration().screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
                boolean tv = (context.getResources().getConfiguration().screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK)
                        >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
                boolean phone = ((context.getResources().getConfiguration().screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE);
                if (tv) {
                    d.deviceType = 2;
                } else if (tablet) {
                    d.deviceType = 1;
                } else if (phone) {
                    d.deviceType = 0;
                }
                d.model = Build.MODEL;
                d.macAddress = getWlanMacAddress();
            }
        } catch (Throwable ignore) {}
        return d;
    }

    /**
     * Describes the gateway as deviceType 3 with an empty gateway field, and starts a background
     * vendor lookup for its MAC.
     */
    public DeviceObject getMyRouter(String gatewayIP) {
        DeviceObject d = new DeviceObject();
        try {
            if (wifiManager != null) {
                String gatewayMac = "02:00:00:00:00:00";
                try {
                    // A MAC found by the neighbour scan is used in the lower case it was stored
                    // in, while the AppData result is upper-cased. If both miss, the default
                    // address is kept and is still passed to fetchDeviceName.
                    if (AdGlobals.macsByIp != null && AdGlobals.macsByIp.get(gatewayIP) != null)
                        gatewayMac = AdGlobals.macsByIp.get(gatewayIP);
                    else {
                        String mac = AppData.getMACFromIPAddress(gatewayIP);
                        if (mac != null && !mac.isEmpty())
                            gatewayMac = mac.toUpperCase();
                    }
                } catch (Throwable ignore) {}
                d.isMyDevice = false;
                d.ipAddress = gatewayIP;
                d.subnetMask = getSubnetMask(gatewayIP);
                d.gateway = "";
                d.dns1 = intToIpAddress(wifiManager.getDhcpInfo().dns1);
                d.dns2 = intToIpAddress(wifiManager.getDhcpInfo().dns2);
                d.deviceType = 3;
                d.macAddress = gatewayMac;
                fetchDeviceName(gatewayMac);
            }
        } catch (Throwable ignore) {}
        return d;
    }

    /**
     * A cached vendor is shown at once. Otherwise a network lookup shows and caches the name, or
     * hides the view on failure. Unlike fetchDeviceName, this callback overwrites any name stored
     * in the meantime.
     */
    public void getVendorFromMacAsync(final String mac, final TextView vendorView) {
        final PurchaseStore purchaseStore = new PurchaseStore(context);
        String vendor = purchaseStore.prefs.getString(mac, "");
        if (!vendor.isEmpty()) {
            vendorView.setText(vendor);
            vendorView.setVisibility(View.VISIBLE);
        } else {
            TrustAllLambdaManager.sslConnection();
            String url = "https://www.vendor-lookup.example/vendors/Get_device_name.php?mac=" + mac;
            new DeviceNameRequest(context, Request.Method.GET, url,
                    name -> {
                        vendorView.setText(name);
                        vendorView.setVisibility(View.VISIBLE);
                        SharedPreferences.Editor edit = purchaseStore.prefs.edit();
                        edit.putString(mac, name);
                        edit.apply();
                    },
                    new HideOnErrorListener(vendorView)
            );
        }
    }

    /**
     * Runs "ip neigh" and records one IP-to-MAC pair from each output line that contains both,
     * creating the shared AdGlobals.macsByIp map on first use.
     */
    public void scanMacsFromNetwork() {
        try {
            Process process = Runtime.getRuntime().exec("ip neigh");
            InputStream in = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            if (AdGlobals.macsByIp == null)
                AdGlobals.macsByIp = new HashMap<>();
            String line;
            while ((line = reader.readLine()) != null) {
                // The IP pattern matches four dotted octets of 0–255. The MAC pattern accepts any
                // six two-character groups separated by colons. Only the first match of each is
                // taken per line.
                String ipPtn = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
                String macPtn = "..:..:..:..:..:..";
                Pattern ipPattern = Pattern.compile(ipPtn);
                Pattern macPattern = Pattern.compile(macPtn);
                Matcher ipMatcher = ipPattern.matcher(line);
                Matcher macMatcher = macPattern.matcher(line);
                if (ipMatcher.find() && macMatcher.find()) {
                    MatchResult ip = ipMatcher.toMatchResult();
                    MatchResult mac = macMatcher.toMatchResult();
                    String key = ip.group().toLowerCase();
                    String value = mac.group().toLowerCase();
                    // A pair is added only if neither its IP nor its MAC is already present, so
                    // earlier entries are never replaced and a MAC seen for two IPs keeps only the
                    // first.
                    if (!AdGlobals.macsByIp.containsKey(key) && !AdGlobals.macsByIp.containsValue(value)) {
                        AdGlobals.macsByIp.put(key, value);
                    }
                }
            }
            reader.close();
            process.destroy();
        } catch (Throwable ignore) {}
    }

    /**
     * If the Wi-Fi service is unavailable, wifiManager stays null and getMyDevice and getMyRouter
     * return empty objects.
     */
    public NetworkInfoHelper(Context context) {
        this.context = context;
        wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
