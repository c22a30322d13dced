/*
 * Static helpers for the in-app ad system, plus a few resource, locale, permission and store
 * tasks. Ad images are looked up first as Base64 text in the BitmapStore preferences and put into
 * AppData's bitmap map. Otherwise they are requested from a server folder chosen by network speed,
 * with a BitmapResponseHandler given the store and the key. getAd rotates through
 * AppData.adObjects, skipping apps that are already installed, and remembers its place under the
 * "gap_last_ad" preference. Many methods swallow every Throwable and return a default value
 * instead of failing.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.data.AppData;

import app.dialog.GpsDialogFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.device.NoOpErrorListener;
import app.ads.BitmapResponseHandler;
import app.device.SaveLastAdTask;
import app.net.ImageRequest;

import objects.AdObject;

public class AdHelper {
    /**
     * Created lazily by getPackageAdTheme, which only reads from it.
     */
    public static HashMap<String, String> packageAdThemes;

    /**
     * Returns "1" for any item with no stored theme. This includes a null item, because HashMap
     * accepts null keys.
     */
    public static String getPackageAdTheme(String item) {
        if (packageAdThemes == null)
            packageAdThemes = new HashMap<>();
        String adTheme = packageAdThemes.get(item);
        if (adTheme == null)
            return "1";
        return adTheme;
    }

    /**
     * Tries the cached Base64 copy first. On a hit, the decoded bitmap goes into the shared map.
     * On a miss, an ImageRequest is built for the quality-dependent folder plus fileName, so
     * fileName serves both as the preference key and as the remote file name.
     */
    public static void loadAdImage(Context context, String fileName) {
        BitmapStore bitmapStore = new BitmapStore(context);
        String bitmapBase64String = bitmapStore.prefs.getString(fileName, "");
        Bitmap bitmap = null;

        // Bad Base64 text or a failed decode is swallowed and leaves bitmap null, which sends
        // control to the network path.
        try {
            // An empty string, the default for a missing key, skips decoding.
            if (bitmapBase64String == null || !bitmapBase64String.isEmpty()) {
                byte[] decodedBytes = Base64.decode(bitmapBase64String, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            }
        } catch (Throwable ignored) {
        }

        if (bitmap == null) {
            String imageUrl = getUrlAdQuality(context) + fileName;

            // Width and height of 0 are passed with CENTER_INSIDE and RGB_565, which stores two
            // bytes per pixel and drops alpha.
            new ImageRequest(context, imageUrl,
                    new BitmapResponseHandler(bitmapStore, fileName), 0, 0,
                    ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565,
                    NoOpErrorListener.instance);
        } else {
            // Stored under the same file name that serves as the preference key.
            AppData.getBitmapHashMap().put(fileName, bitmap);
        }
    }

    /**
     * Picks the high-quality folder on Wi-Fi and on the mobile subtypes UMTS, LTE, HSPA+, EVDO 0,
     * A and B, HSDPA, HSPA, HSUPA and eHRPD. Every other case gets the low-quality folder: no
     * active network, another network type, an unlisted subtype, or a thrown exception. For
     * example, an EDGE connection yields the low-quality path.
     */
    public static String getUrlAdQuality(Context context) {
        String imageUrl;
        boolean highQuality = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    int netType = activeNetwork.getType();
                    int netSubType = activeNetwork.getSubtype();
                    if (netType == ConnectivityManager.TYPE_WIFI) {
                        highQuality = true;
                    } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                        if (netSubType == TelephonyManager.NETWORK_TYPE_UMTS ||
                                netSubType == TelephonyManager.NETWORK_TYPE_LTE ||
                                netSubType == TelephonyManager.NETWORK_TYPE_HSPAP) {
                            highQuality = true;
                        } else if (netSubType == TelephonyManager.NETWORK_TYPE_GPRS ||
                                netSubType == TelephonyManager.NETWORK_TYPE_EDGE ||
                                netSubType == TelephonyManager.NETWORK_TYPE_1xRTT ||
                                netSubType == TelephonyManager.NETWORK_TYPE_CDMA) {
                            // The false assignments here and for IDEN only restate the default.
                            highQuality = false;
                        } else if (netSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
                                || netSubType == TelephonyManager.NETWORK_TYPE_EVDO_A
                                || netSubType == TelephonyManager.NETWORK_TYPE_HSDPA
                                || netSubType == TelephonyManager.NETWORK_TYPE_HSPA
                                || netSubType == TelephonyManager.NETWORK_TYPE_HSUPA) {
                            highQuality = true;
                        } else if (netSubType == TelephonyManager.NETWORK_TYPE_EHRPD
                                || netSubType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                            highQuality = true;
                        } else if (netSubType == TelephonyManager.NETWORK_TYPE_IDEN) {
                            highQuality = false;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        if (highQuality)
            imageUrl = "https://vendor.example/platform/sails-server/assets/images/icon-hq/"; // high quality for high speed
        else
            imageUrl = "https://vendor.example/platform/sails-server/assets/images/icon-lq/"; // low quality
        return imageUrl;
    }

    /**
     * Uses the system display density, so no Context is needed. For example, 10 dp at density
     * 2.625 gives 26.25, which is truncated to 26.
     */
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Falls back to black when context is null or the lookup throws, for example on an unknown
     * resource id.
     */
    public static int getColor(Context context, int id) {
        int returnColor = Color.BLACK;
        if (context != null) {
            try {
                returnColor = ContextCompat.getColor(context, id);
            } catch (Throwable ignored) {
            }
        }
        return returnColor;
    }

    /**
     * Returns null when context is null or the resource cannot be loaded, so callers must check
     * the result.
     */
    public static Drawable getDrawable(Context context, int id) {
        Drawable drawable = null;
        if (context != null) {
            try {
                drawable = ContextCompat.getDrawable(context, id);
            } catch (Throwable ignored) {
            }
        }
        return drawable;
    }

    /**
     * Prefers the SIM country, then the default locale's country, then the configuration locale's
     * country. The SIM and default-locale values are upper-cased; the last fallback is returned
     * with its case unchanged.
     */
    public static String getCountryCode(Context context) {

        String code = "";

        // Unlike the resource helpers above, this assumes context is non-null.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null) {
            String simCountry = manager.getSimCountryIso();
            // firstLongToken maps null to an empty string, so a missing SIM value falls through to
            // the locale branch.
            code = firstLongToken(simCountry);
        }

       if (code.isEmpty()) {
            String localeCountry = Locale.getDefault().getCountry().toUpperCase();
            localeCountry = firstLongToken(localeCountry);
            if (localeCountry.isEmpty())
                localeCountry = context.getResources().getConfiguration().locale.getCountry();
            code = localeCountry;
        } else {
            code = code.toUpperCase();
        }

        return code;
    }

    /**
     * Returns "" for null or empty input, and a string with no comma unchanged. For "a,us,de" the
     * first part of length two or more is "us". For "x,y" no part qualifies, so the whole "x,y" is
     * returned.
     */
    public static String firstLongToken(String value) {
        String token = "";
        if (value != null && !value.isEmpty()) {
            token = value;
            if (value.contains(",")) {
                // first comma-separated part with at least two characters, else the whole string
                String[] parts = value.split(",");
                boolean found = false;
                int i = 0;
                while (i < parts.length && !found) {
                    if (parts[i].length() >= 2) {
                        token = parts[i];
                        found = true;
                    }

                    i++;
                }
            }
        }

        return token;
    }

    public static boolean isLocationPermissionEnabled(AppCompatActivity activity) {
        // returns false only when the fine location permission is missing on Android O and above
        try {
            // A null activity, an Android version below O, or any thrown exception all lead to
            // true.
            if (activity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return true;
    }

    /**
     * Shows GpsDialogFragment only when all of these hold: the activity is not finishing, the
     * device runs Android O or later, the GPS provider is off, and "location_message" is not
     * false. That preference defaults to true, so the dialog keeps appearing until false is
     * stored.
     */
    public static void showGpsPermission(AppCompatActivity activity) {
        try {
            if (activity != null) {
                if (!activity.isFinishing()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

                        if (locationManager != null) {
                            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                            if (!gpsEnabled) {
                                SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                                boolean showMessage = prefs.getBoolean("location_message", true);
                                if (showMessage) {
                                    GpsDialogFragment alertFragment = new GpsDialogFragment();
                                    alertFragment.show(activity.getSupportFragmentManager(), "");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Opens the store app through a market: URI when some activity resolves it. The web page is
     * tried only if building or starting that intent throws, so a market intent that nothing
     * resolves does nothing.
     */
    public static void rateApp(AppCompatActivity activity) {
        if (activity != null) {
            try {
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                goToMarket.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                if (goToMarket.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(goToMarket);
                }
            } catch (Throwable ignored) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    }
                } catch (Throwable ignored1) {
                }
            }
        }
    }

    /**
     * Scans every installed package and compares names ignoring case, stopping at the first match.
     * A null argument or a failing package query gives false.
     */
    public static boolean appIsInstalled(Context context, String packageName) {
        boolean isInstalled = false;
        if (context != null && packageName != null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                List<PackageInfo> appList = packageManager.getInstalledPackages(0);
                if (appList.size() > 0) {
                    int i = 0;
                    while (i < appList.size() && !isInstalled) {
                        PackageInfo packageInfo = appList.get(i);
                        if (packageName.equalsIgnoreCase(packageInfo.packageName))
                            isInstalled = true;
                        i++;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return isInstalled;
    }

    /**
     * Returns the next ad whose app is not installed, rotating from the saved "gap_last_ad" index.
     * The first loop only checks that at least one such ad exists. Without it, the recursive retry
     * below would never end when every app is installed.
     */
    public static AdObject getAd(Context context) {
        if (context != null) {
            try {
                if (AppData.adObjects != null && AppData.adObjects.size() > 0) {
                    boolean hasUninstalledAd = false;
                    int k = 0;
                    while (k < AppData.adObjects.size() && !hasUninstalledAd) {
                        if (!appIsInstalled(context, AppData.adObjects.get(k).packageName))
                            hasUninstalledAd = true;
                        k++;
                    }

                    if (hasUninstalledAd) {
                        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                        int nextAdIndex = pref.getInt("gap_last_ad", 0);

                        // A saved index past the end wraps to 0. This includes the size + 1 that
                        // is written after a scan that ran off the end.
                        if (nextAdIndex >= AppData.adObjects.size())
                            nextAdIndex = 0;

                        boolean found = false;
                        while (nextAdIndex < AppData.adObjects.size() && !found) {

                            if (!appIsInstalled(context, AppData.adObjects.get(nextAdIndex).packageName)) {
                                found = true;
                            } else {
                                nextAdIndex++;
                            }
                        }

                        // Saves the position after the chosen ad, so the next call starts with the
                        // ad that follows.
                        pref.edit().putInt("gap_last_ad", nextAdIndex + 1).apply();

                        // Example with three ads, a saved index of 2, ad 2 installed and ad 0 not:
                        // the scan runs off the end and 4 is saved. The recursive call then wraps
                        // to 0, returns ad 0 and saves 1.
                        if (found)
                            return AppData.adObjects.get(nextAdIndex);
                        else
                            return getAd(context);
                    } else {
                        // Reached when every listed app is installed; this branch and the empty or
                        // null list branch below both start a SaveLastAdTask with 0 and return
                        // null.
                        new SaveLastAdTask(context, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    new SaveLastAdTask(context, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }
}
