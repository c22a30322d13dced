/*
 * Background task that writes lastAdIndex under "gap_last_ad" in the same private preferences file
 * AdLoadTask uses for "gap_ad_size". apply() queues the disk write, so the task finishes before
 * the write is guaranteed to be on disk.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

public class SaveLastAdTask extends AsyncTask<Void, Void, Void> {

    public int lastAdIndex;
    @SuppressLint("StaticFieldLeak")
    public Context context;

    @Override
    public Void doInBackground(Void... params) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("gap_last_ad", lastAdIndex);
        editor.apply();
        return null;
    }

    public SaveLastAdTask(Context context, int lastAd) {
        lastAdIndex = lastAd;
        this.context = context;
    }
}
