/*
 * Parses a JSON array of ad entries on a background thread and keeps only those whose packageName
 * is not installed on the device. It publishes them as AdObject items in the shared
 * AppData.adObjects list and asks AdHelper.loadAdImage to fetch each kept icon. After the loop it
 * writes how many ads were kept under "gap_ad_size" in the app's private preferences file, which
 * is named after the package. All inputs come in through the constructor and are read only in
 * doInBackground.
 */
package app.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.data.AppData;

import app.util.AdHelper;

import java.util.ArrayList;

import objects.AdObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdLoadTask extends AsyncTask<Void, Void, Void> {

    @SuppressLint("StaticFieldLeak")
    public Context context;
    public String category;
    public String baseUrl;
    public String jsonData;

    @Override
    public Void doInBackground(Void... params) {
        try {
            if (context != null) {
                // A new list replaces the old one before parsing starts. A JSONException partway
                // through leaves AppData.adObjects with only the entries parsed so far and skips
                // writing the size.
                AppData.adObjects = new ArrayList<>();
                JSONArray ads = new JSONArray(jsonData);
                for (int i = 0; i < ads.length(); i++) {
                    JSONObject ad = ads.getJSONObject(i);
                    // Installed packages are skipped entirely, so the stored count can be lower
                    // than the array length; five entries with two installed gives a size of 3.
                    if (!AdHelper.appIsInstalled(context, ad.getString("packageName"))) {
                        String name = ad.getString("name");
                        String iconName = ad.getString("iconName");
                        String packageName = ad.getString("packageName");
                        String description = ad.getString("description");
                        String type = ad.getString("type");
                        String theme = ad.getString("theme");
                        AppData.adObjects.add(new AdObject(baseUrl, category, name, packageName, iconName, description, type, theme));
                        AdHelper.loadAdImage(context, iconName);
                    }
                }
                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                int size = AppData.adObjects.size();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("gap_ad_size", size);
                editor.apply();
            }
        } catch (JSONException ignore) {}
        return null;
    }

    public AdLoadTask(Context context, String category, String baseUrl, String input) {
        this.context = context;
        this.category = category;
        this.baseUrl = baseUrl;
        jsonData = input;
    }
}
