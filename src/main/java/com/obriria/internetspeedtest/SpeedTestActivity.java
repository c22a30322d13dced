/*
 * Runs a two-tab network speed test screen: one tab measures ping, download and upload in turn,
 * the other lists stored results. Pressing start calls toggleTest, which resets the readouts and
 * starts a ping job on its own thread; PingTask's result handler then starts DownloadTask, whose
 * handler starts UploadTask, whose last step saves the combined SpeedTestObject to the database
 * and puts it at the top of the recents list. The shared boolean testRunning drives every step:
 * clearing it ends the transfer loops early, removes the one-second waits between steps and skips
 * saving. Static fields connect the fragments: activeInstance lets the no-WiFi dialog start a run,
 * and recentsList and recentsAdapter, set by the recents tab, receive the new row.
 */
package com.obriria.internetspeedtest;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.adsplatform.AdsPlatform;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.material.tabs.TabLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import ads.InterstitialAdHolder;
import app.ping.callback.PingCallback;
import app.database.SpeedTestDbHelper;
import app.history.HistoryAdapter;

import app.util.AdGlobals;
import app.util.AdHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import objects.SpeedTestObject;

/**
 * Hosts the toolbar, the tab strip and the pager. A tab listener and a page listener keep the tab
 * strip and the pager in step in both directions.
 */
public class SpeedTestActivity extends AppCompatActivity {

    /**
     * Tab at position 0, saved by onCreate so that back navigation can return to the test tab.
     * onBackPressed reads it without a null check, so it relies on onCreate getting this far.
     */
    public TabLayout.Tab firstTab;

    /**
     * Shows at most one interstitial per cooldown window, and none once the "purchase" preference
     * is true. The global adsLoaded flag is set before any attempt, so a show that throws still
     * starts the cooldown. A preloaded interstitial that reports isLoaded is preferred; otherwise
     * the ad SDK's static showInterstitial is tried. The delayed reset runs on the Handler of the
     * calling thread, which is the main thread when called from onCreate.
     */
    public final void showInterstitialAd() {
        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        if (prefs.getBoolean("purchase", false)) {
            return;
        }

        if (!AdGlobals.adsLoaded) {
            AdGlobals.adsLoaded = true;

            try {
                if (InterstitialAdHolder.interstitial != null && InterstitialAdHolder.interstitial.isLoaded()) {
                    InterstitialAdHolder.interstitial.show();
                } else {
                    AdsPlatform.showInterstitial();
                }
            } catch (Throwable ignored) {}

            // Allow the next interstitial after two minutes
            new Handler().postDelayed(() -> AdGlobals.adsLoaded = false, 120000);
        }
    }

    /**
     * All setup sits in one catch-all, so a failure at any step leaves the rest of the screen
     * unbuilt while the activity stays open.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_speed_test);
            // Runs on every creation, including recreation after a configuration change; the
            // shared cooldown flag limits how often an ad actually appears.
            showInterstitialAd();
            // The location request, answered in onRequestPermissionsResult.
            if (!AdHelper.isLocationPermissionEnabled(this)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
            }

            // Status and navigation bar colours can only be set from Lollipop on, so older devices
            // keep the theme's colours.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(AdHelper.getColor(this, R.color.blue_status_bar));
                getWindow().setNavigationBarColor(AdHelper.getColor(this, R.color.black));
            }

            Toolbar toolbar = findViewById(R.id.toolbar);
            // Only the toolbar is null-checked; the tab layout and pager below are used directly
            // and must exist in the layout.
            if (toolbar != null) {
                toolbar.setBackgroundColor(AdHelper.getColor(this, R.color.blue));
                toolbar.setTitle(getString(R.string.speed_test));

                setSupportActionBar(toolbar);
                toolbar.setTitleTextColor(AdHelper.getColor(this, R.color.white));
                // The back icon fires android.R.id.home, which onOptionsItemSelected answers by
                // finishing the activity.
                toolbar.setNavigationIcon(R.drawable.ic_back);
            }

            TabLayout tabLayout = findViewById(R.id.tabLayout);
            tabLayout.setTabTextColors(AdHelper.getColor(this, R.color.blue_text_tab),
                    AdHelper.getColor(this, R.color.white));
            tabLayout.setSelectedTabIndicatorColor(AdHelper.getColor(this, R.color.white));
            tabLayout.setBackgroundColor(AdHelper.getColor(this, R.color.blue));

            TabLayout.Tab speedTestTab = tabLayout.newTab();
            speedTestTab.setIcon(R.drawable.ic_speed_test);
            speedTestTab.setText(R.string.speed_test);
            tabLayout.addTab(speedTestTab);

            TabLayout.Tab recentsTab = tabLayout.newTab();
            recentsTab.setIcon(R.drawable.ic_recents);
            recentsTab.setText(R.string.recents);
            tabLayout.addTab(recentsTab);
            // Tab order must match SpeedTestPagerAdapter.getItem: position 0 is the speed test,
            // any other position is the recents list.
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            firstTab = tabLayout.getTabAt(0);
            if (firstTab != null) {
                firstTab.select();
            }

            final ViewPager viewPager = findViewById(R.id.viewPager);
            // The page count is taken from the tab count, 2 here, so the tabs and pages line up
            // one to one.
            final SpeedTestPagerAdapter adapter = new SpeedTestPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(0);
            // A limit equal to the page count keeps both pages created, so the static recents list
            // and adapter built by RecentsFragment stay set while the user is on the test page and
            // the upload step can add to them.
            viewPager.setOffscreenPageLimit(tabLayout.getTabCount());
            // Swiping pages moves the tab selection, and the listener below moves the pager when a
            // tab is tapped; unselect and reselect need no action.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        } catch (Throwable ignored){}
    }

    /**
     * Back first returns to the test tab and closes the screen only when that tab is already
     * selected.
     */
    @Override
    public void onBackPressed() {
        if (!firstTab.isSelected()) {
            firstTab.select();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up icon closes the screen; other items go to the default handling.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only request code 1001, the one used in onCreate, is handled. grantResults[0] throws on an
     * empty array, which the platform delivers when the request is interrupted; the catch-all
     * absorbs that.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (1001 == requestCode) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The helper's own permission check is repeated after the grant before
                    // showGpsPermission is called.
                    if (AdHelper.isLocationPermissionEnabled(this)) {
                        AdHelper.showGpsPermission(this);
                    }
                }
            }
        } catch (Throwable ignored){}
    }

    /**
     * Maps pager positions to the two fragments; tabCount is fixed at construction.
     */
    public class SpeedTestPagerAdapter extends FragmentPagerAdapter {

        public int tabCount;

        public SpeedTestPagerAdapter(FragmentManager fm, int tabCount) {
            super(fm);
            this.tabCount = tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a new fragment each time the pager asks; FragmentPagerAdapter asks only when
            // no fragment exists yet for that position.
            return position == 0 ? new SpeedTestFragment() : new RecentsFragment();
        }

        @Override
        public int getCount() {
            return tabCount;
        }

    }

    /**
     * Static so the upload step of SpeedTestFragment can scroll it after inserting a row; set only
     * when RecentsFragment builds its view, and null before that.
     */
    @SuppressLint("StaticFieldLeak")
    public static RecyclerView recentsList;

    /**
     * Receives each saved result at index 0; UploadTask changes its items list directly and then
     * notifies the insert.
     */
    @SuppressLint("StaticFieldLeak")
    public static HistoryAdapter recentsAdapter;

    public static class RecentsFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // When the fragment is not attached the view is not built and the static list fields
            // keep their previous values.
            if (getActivity() != null) {
                View v = inflater.inflate(R.layout.fragment_recents, container, false);
                recentsList = v.findViewById(R.id.rvRecents);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                        RecyclerView.VERTICAL, false);
                recentsList.setLayoutManager(layoutManager);
                // With no item animator, the row inserted by the upload step appears at once.
                recentsList.setItemAnimator(null);

                // The adapter is built from the host activity, which must be an AppCompatActivity.
                recentsAdapter = new HistoryAdapter((AppCompatActivity) getActivity());
                recentsList.setAdapter(recentsAdapter);

                return v;
            }

            return null;
        }

    }

    /**
     * Owns the state of one test run and the views it updates. Result handlers, delayed posts and
     * listeners run on the main thread, while the transfer loops in doInBackground read
     * testRunning and speedMode and fill the sample lists from a worker thread.
     */
    public static class SpeedTestFragment extends Fragment {

        /**
         * Speeds in kbit/s, kept only once a transfer passes 18 percent. Each transfer builds a
         * new list and toggleTest sets both to null at start, so a null or empty list means that
         * step produced no result.
         */
        public ArrayList<Float> downloadSamples;
        public ArrayList<Float> uploadSamples;

        /**
         * Created for each run by toggleTest; the ping, download and upload steps each fill one
         * field, and UploadTask's final step adds network details and saves it.
         */
        public SpeedTestObject currentResult;
        /**
         * The fragment whose view was built last; the no-WiFi dialog calls toggleTest on it.
         */
        @SuppressLint("StaticFieldLeak")
        public static SpeedTestFragment activeInstance;

        /**
         * Set by toggleTest on start and cleared by toggleTest on stop or by the upload step's
         * final handler; the worker loops check it on every pass to stop early.
         */
        public boolean testRunning;
        public TextView pingView;
        public TextView downloadView;
        public TextView downloadMbpsView;
        public TextView uploadView;
        public TextView uploadMbpsView;

        public TextView arcValueView;
        public TextView arcSuffixView;
        public ArcProgress arcProgress;
        public Button startButton;

        /**
         * 0, 1 or 2 from the radio buttons, default 1. It selects the download file and the upload
         * size and is stored as the result's type.
         */
        public int speedMode;

        /**
         * Only a label: type 0 goes with formatSpeed's 1024 divisor, any other type with 1000.
         */
        public static String speedUnit(int unitType) {
            return unitType == 0 ? " Mb/s" : " Mbps";
        }

        /**
         * Converts a kbit/s value to mega units. Example: 4096 with type 0 gives 4096 / 1024 = 4,
         * shown as "4"; with type 1, 4096 / 1000 = 4.096, which the pattern rounds to "4.1". The
         * pattern drops trailing zeros and keeps at most two decimals, and the decimal separator
         * follows the default locale.
         */
        public static String formatSpeed(float value, int unitType) {
            DecimalFormat digitFormat = new DecimalFormat("####.##");
            return digitFormat.format(value / (unitType == 0 ? 1024f : 1000f));
        }

        /**
         * Static entry called from PingTask after its delay. It resets the arc for the download
         * phase and starts DownloadTask on the given fragment. Any exception here, such as
         * getString on a detached fragment, is swallowed, and no later step is started.
         */
        public static void startDownloadTest(SpeedTestFragment instance) {
            try {
                if (instance.arcSuffixView != null) {
                    instance.arcSuffixView.setText("Mb/s");
                }
                if (instance.arcValueView != null) {
                    instance.arcValueView.setText("0,00");
                }
                if (instance.arcProgress != null) {
                    instance.arcProgress.setBottomText(instance.getString(R.string.download));
                }

                instance.new DownloadTask().execute();
            } catch (Throwable ignored) {

            }
        }

        /**
         * Resets the arc for the upload phase, then starts the upload one second later while a run
         * is active, or at once after a stop, so the chain still reaches UploadTask's reset step.
         * DownloadTask's result handler has already waited its own second before calling this.
         */
        public static void startUploadTest(SpeedTestFragment instance) {
            try {
                if (instance.arcProgress != null) {
                    instance.arcProgress.setProgress(0);
                    instance.arcProgress.setBottomText(instance.getString(R.string.upload));
                }
                if (instance.arcValueView != null) {
                    instance.arcValueView.setText("0");
                }

                int delay = 0;
                if (instance.testRunning) {
                    delay = 1000;
                }

                new Handler().postDelayed(() -> instance.runUploadTest(), delay);
            } catch (Throwable ignored){}

        }

        /**
         * Needs an instance because UploadTask is an inner class bound to this fragment.
         */
        public void runUploadTest() {
            new UploadTask().execute();
        }

        /**
         * Builds the view, records this fragment as activeInstance, and binds the views and
         * listeners. testRunning is cleared here, so a recreated view always starts idle.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (getActivity() != null) {
                View v = inflater.inflate(R.layout.fragment_speed_test, container, false);
                activeInstance = this;

                testRunning = false;

                pingView = v.findViewById(R.id.tvPing);
                downloadView = v.findViewById(R.id.tvDownload);
                downloadMbpsView = v.findViewById(R.id.tvDownloadMbps);
                uploadView = v.findViewById(R.id.tvUpload);
                uploadMbpsView = v.findViewById(R.id.tvUploadMbps);

                arcValueView = v.findViewById(R.id.tvArcProgress);
                arcSuffixView = v.findViewById(R.id.tvArcProgressSuffix);
                arcProgress = v.findViewById(R.id.arcProgress);
                arcProgress.setFinishedStrokeColor(AdHelper.getColor(getActivity(), R.color.blue_status_bar));
                arcProgress.setUnfinishedStrokeColor(AdHelper.getColor(getActivity(), R.color.dark_white));
                arcProgress.setBottomText("");
                arcProgress.setBottomTextSize(AdHelper.dpToPx(14));
                // Max 100 matches the percent values the transfer tasks compute.
                arcProgress.setMax(100);
                arcProgress.setProgress(0);

                // Normal mode is the default until a radio button changes it.
                speedMode = 1;

                final RadioButton rbSlow = v.findViewById(R.id.rbSlow);
                final RadioButton rbNormal = v.findViewById(R.id.rbNormal);
                final RadioButton rbFast = v.findViewById(R.id.rbFast);

                // Each checked button sets its mode and unchecks the other two. The unchecked
                // buttons' listeners fire with isChecked false and do nothing, and re-checking the
                // already checked button fires no change, so the calls do not loop.
                rbSlow.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        speedMode = 0;
                        rbSlow.setChecked(true);
                        rbNormal.setChecked(false);
                        rbFast.setChecked(false);
                    }
                });
                rbNormal.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        speedMode = 1;
                        rbNormal.setChecked(true);
                        rbSlow.setChecked(false);
                        rbFast.setChecked(false);
                    }
                });
                rbFast.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        speedMode = 2;
                        rbFast.setChecked(true);
                        rbSlow.setChecked(false);
                        rbNormal.setChecked(false);
                    }
                });

                startButton = v.findViewById(R.id.btnSpeedTest);
                // Starts a run when WiFi is enabled, and stops a running one whatever the WiFi
                // state. With WiFi off and nothing running, a dialog is shown whose OK button
                // starts the run anyway through activeInstance.
                startButton.setOnClickListener(v1 -> {
                    if (getActivity() != null) {
                        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager != null) {
                            wifiManager.getDhcpInfo();
                        }

                        boolean hasWiFi = wifiManager != null && wifiManager.isWifiEnabled();

                        if (hasWiFi || testRunning) {
                            toggleTest();
                        } else {
                            FragmentManager manager = getActivity().getSupportFragmentManager();
                            ConnectedDialogFragment connectedDialogFragment = new ConnectedDialogFragment();
                            connectedDialogFragment.show(manager, "");
                        }
                    }
                });

                return v;
            }

            return null;
        }

        /**
         * Shown when the test is started with WiFi off; its buttons either start the run or just
         * close.
         */
        public static class ConnectedDialogFragment extends DialogFragment {

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                if (getActivity() != null) {
                    View dialogView = null;
                    try {
                        // The content view is passed only so the inflated root gets layout params;
                        // with attachToRoot false it is not added to it.
                        ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        dialogView = inflater.inflate(R.layout.alert_dialog_connected, viewGroup,
                                false);
                    } catch (Throwable e1) {
                        // If inflation fails the fragment dismisses itself, and with dialogView
                        // still null the method falls through to the default dialog.
                        try {
                            dismiss();
                        } catch (Throwable ignored) {}
                    }

                    if (dialogView != null) {
                        final Button btnOk = dialogView.findViewById(R.id.btnOk);
                        // Goes through toggleTest, so it starts a run when none is active.
                        btnOk.setOnClickListener((v) -> {
                            if (activeInstance != null) {
                                activeInstance.toggleTest();
                            }

                            try { dismiss(); } catch (Throwable ignored) {}
                        });
                        final Button btnCancel = dialogView.findViewById(R.id.btnCancel);
                        btnCancel.setOnClickListener((v) -> {
                            try { dismiss(); } catch (Throwable ignored) {}
                        });

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setView(dialogView);

                        try {
                            // builder.show() creates and displays the dialog at once, and the
                            // window is styled after it is shown. If that throws, an unshown
                            // dialog from create() is styled the same way and returned.
                            Dialog dialog = builder.show();
                            if (dialog.getWindow() != null) {
                                dialog.getWindow().setBackgroundDrawable(AdHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                                // Width is 300 dp converted to pixels; height wraps the content.
                                dialog.getWindow().setLayout(AdHelper.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                            }


                            return dialog;
                        } catch (Throwable e) {
                            Dialog dialog = builder.create();

                            if (dialog.getWindow() != null) {
                                dialog.getWindow().setBackgroundDrawable(AdHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                                dialog.getWindow().setLayout(AdHelper.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
                            }

                            return dialog;
                        }
                    }
                }

                // Reached when the fragment is not attached or inflation failed.
                return super.onCreateDialog(savedInstanceState);
            }

        }

        /**
         * Passes its first argument through as the result, or 0 when it is null; the display work
         * happens in onPostExecute on the main thread.
         */
        @SuppressLint("StaticFieldLeak")
        public class PingTask extends AsyncTask<Long, Integer, Long> {

            @Override
            protected Long doInBackground(Long... values) {
                return values[0] != null ? values[0] : 0L;
            }

            /**
             * Divides the result by 1000 before showing it in ms, colours it by band, stores the
             * text on currentResult and schedules the download phase.
             */
            @Override
            protected void onPostExecute(Long result) {
                try {
                    if (getActivity() != null) {
                        if (pingView != null) {
                            long delay = result / 1000;

                            // Bands, after dividing by 1000: 42,000 gives 42 and indigo, 75,000
                            // gives 75 and green, 250,000 gives 250 and red. Values of 500 and
                            // above, or negative ones, keep the grey set by toggleTest.
                            if (delay >= 0 && delay < 50) {
                                pingView.setTextColor(AdHelper.getColor(getActivity(),
                                        R.color.indigo_status_bar));
                            } else if (delay >= 50 && delay < 100) {
                                pingView.setTextColor(AdHelper.getColor(getActivity(),
                                        R.color.green_status_bar));
                            } else if (delay >= 100 && delay < 500) {
                                pingView.setTextColor(AdHelper.getColor(getActivity(),
                                        R.color.red_status_bar));
                            }

                            if (arcValueView != null) {
                                arcValueView.setText(String.valueOf(delay));
                            }

                            String pingText = delay + " ms";
                            pingView.setText(pingText);
                            // The stored ping is the display text with its unit, for example "42
                            // ms".
                            currentResult.setPing(pingText);
                        }

                        // One second between steps during a run; after a stop there is no wait, so
                        // the chain quickly reaches UploadTask's reset step.
                        int nextDelay = 0;
                        if (testRunning) {
                            nextDelay = 1000;
                        }

                        // Runs even after a stop; DownloadTask then skips the network because
                        // testRunning is false.
                        new Handler().postDelayed(() -> startDownloadTest(SpeedTestFragment.this), nextDelay);
                    }
                } catch (Throwable ignored){}
            }

        }

        /**
         * Reads the chosen test file while sampling speed, then reports the highest kept sample as
         * the download result.
         */
        @SuppressLint("StaticFieldLeak")
        private class DownloadTask extends AsyncTask<Void, Long, Void> {

            /**
             * Length from the response headers. When the server sends none it is -1, so the
             * computed percent stays negative and the loop keeps no samples and publishes no
             * intermediate updates.
             */
            public long fileSize;
            /**
             * Latest kbit/s reading, written by the worker loop and read by onProgressUpdate on
             * the main thread.
             */
            public float currentSpeed;

            @Override
            protected Void doInBackground(Void... urls) {
                HttpsURLConnection conn = null;

                try {
                    // After a stop no request is made and the result handler only passes control
                    // on to the upload phase.
                    if (testRunning) {
                        String fileName = "test_8mb.zip";
                        // Mode 0 picks the smallest file, mode 2 the largest, and mode 1 or any
                        // other value the 8 MB file.
                        if (speedMode == 0) {
                            fileName = "test_64kb.zip";
                        } else if (speedMode == 1) {
                            fileName = "test_8mb.zip";
                        } else if (speedMode == 2){
                            fileName = "test_80mb.zip";
                        }

                        URL url = new URL("https://www.speed-files.example/speed-test/" + fileName);
                        conn = (HttpsURLConnection) url.openConnection();
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setUseCaches(false);
                        conn.setRequestMethod("POST");
                        conn.connect();

                        int responseCode = conn.getResponseCode();

                        // Only a 200 response is measured; any other code leaves downloadSamples
                        // null from toggleTest, so the result handler shows nothing new.
                        if (responseCode == 200) {
                            long currentBytes = 0;
                            downloadSamples = new ArrayList<>();

                            // getContentLengthLong exists from Android N; older devices use the
                            // int form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                this.fileSize = conn.getContentLengthLong();
                            } else {
                                this.fileSize = conn.getContentLength();
                            }

                            int bufferSize;
                            byte[] buffer;
                            // 32 KiB reads from Android N on, 1 KiB reads before.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                bufferSize = 1024 * 32;
                                buffer = new byte[bufferSize];
                            } else {
                                bufferSize = 1024;
                                buffer = new byte[bufferSize];
                            }
                            int len;

                            InputStream in = conn.getInputStream();
                            long timeStart = System.currentTimeMillis();
                            // Ends at end of stream or as soon as testRunning is cleared on the
                            // main thread, so a stop cuts the download short.
                            while (testRunning) {
                                if ((len = in.read(buffer)) == -1) {
                                    break;
                                }

                                currentBytes += len;
                                // Example: 1,572,864 bytes of an 8,388,608-byte file gives
                                // round(18.75) = 19 percent.
                                int currentProgress = Math.round(currentBytes * 100f / this.fileSize);
                                long elapsedTime = System.currentTimeMillis() - timeStart;
                                // Speed in kbit/s, rounded to two decimals
                                currentSpeed = currentBytes / 1024f / (elapsedTime / 1000f) * 8f;
                                // Example: 1,048,576 bytes after 2,000 ms gives 1024 KiB / 2 s * 8
                                // = 4096 kbit/s.
                                // For example, 4096.456 becomes 4096.46.
                                currentSpeed = Math.round(currentSpeed * 100) / 100f;

                                // Readings below 18 percent are shown but not kept, so the start
                                // of the transfer does not count toward the result.
                                if (currentProgress >= 18) {
                                    downloadSamples.add(currentSpeed);
                                }

                                // Arc updates start at 3 percent; the final publish below covers
                                // the last state either way.
                                if (currentProgress >= 3) {
                                    publishProgress(currentBytes);
                                }
                            }

                            // Reports the last byte count once more, for example 100 percent after
                            // a full read.
                            publishProgress(currentBytes);
                            in.close();
                            conn.disconnect();
                        }

                        return null;
                    }
                } catch (Throwable ignored) {
                    // On any failure the connection is dropped; samples gathered before it remain
                    // for the result handler.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                return null;
            }

            /**
             * Uses the highest kept sample. Example: a maximum of 12,288 kbit/s is green and shows
             * "12 Mb/s" (12,288 / 1024) and "12.29 Mbps" (12.288 rounded); the raw value is stored
             * as "12288.0".
             */
            @Override
            protected void onPostExecute(Void result) {
                try {
                    super.onPostExecute(result);

                    if (getActivity() != null) {
                        if (downloadView != null) {
                            if (downloadSamples != null && downloadSamples.size() > 0) {
                                if (testRunning) {
                                    float max = Collections.max(downloadSamples);
                                    String speed = formatSpeed(max, 0);
                                    speed += speedUnit(0);
                                    String speedMbps = formatSpeed(max, 1);
                                    speedMbps += speedUnit(1);

                                    // Bands in kbit/s: above 0 and below 5,000 red, below 30,000
                                    // green, otherwise indigo; a maximum of 0 keeps the grey set
                                    // by toggleTest.
                                    if (max > 0 && max < 5000) {
                                        downloadView.setTextColor(AdHelper.getColor(getActivity(),
                                                R.color.red_status_bar));
                                        downloadMbpsView.setTextColor(AdHelper.getColor(getActivity(),
                                                R.color.red_status_bar));
                                    } else if (max >= 5000 && max < 30000) {
                                        downloadView.setTextColor(AdHelper.getColor(getActivity(),
                                                R.color.green_status_bar));
                                        downloadMbpsView.setTextColor(AdHelper.getColor(getActivity(),
                                                R.color.green_status_bar));
                                    } else if (max >= 30000) {
                                        downloadView.setTextColor(AdHelper.getColor(getActivity(),
                                                R.color.indigo_status_bar));
                                        downloadMbpsView.setTextColor(AdHelper.getColor(getActivity(),
                                                R.color.indigo_status_bar));
                                    }

                                    downloadView.setText(speed);
                                    downloadMbpsView.setText(speedMbps);
                                    currentResult.setDownload(String.valueOf(max));
                                }
                            }
                        }

                        // Same spacing rule as the ping step: one second during a run, none after
                        // a stop.
                        int delay = 0;
                        if (testRunning) {
                            delay = 1000;
                        }

                        // The upload phase follows whether or not a download result was shown.
                        new Handler().postDelayed(() -> {
                            startUploadTest(SpeedTestFragment.this);
                        }, delay);
                    }
                } catch (Throwable ignored){}
            }

            /**
             * Runs on the main thread for each publishProgress; the percent is recomputed from the
             * byte count and this task's fileSize, and the arc shows the latest speed.
             */
            @Override
            protected void onProgressUpdate(Long... progress) {
                try {
                    if (arcProgress != null) {
                        int currentProgress = Math.round(progress[0] * 100f / fileSize);
                        arcProgress.setProgress(currentProgress);
                    }
                    if (arcValueView != null) {
                        arcValueView.setText(formatSpeed(currentSpeed, 0));
                    }
                    if (arcSuffixView != null) {
                        arcSuffixView.setText(speedUnit(0));
                    }
                } catch (Throwable ignored){}
            }

        }

        /**
         * Writes a generated payload to a cache file, streams it to the server while sampling
         * speed, and reports the mean of the kept samples as the upload result.
         */
        @SuppressLint("StaticFieldLeak")
        private class UploadTask extends AsyncTask<Void, Long, Void> {

            /**
             * Actual length of the cache file, which is smaller than planned if a stop interrupted
             * its writing.
             */
            public long fileSize;
            public float currentSpeed;

            @Override
            protected Void doInBackground(Void... urls) {
                HttpsURLConnection conn = null;

                try {
                    if (getActivity() != null && testRunning) {
                        // Sizes are in KiB at this point: 64 for mode 0, 8 × 1024 for mode 1 or
                        // any other value, 20 × 1024 for mode 2. After the multiplication below,
                        // mode 1 uploads 8,388,608 bytes.
                        int fileSize = 8 * 1024;
                        if (speedMode == 0) {
                            fileSize = 64;
                        } else if (speedMode == 1) {
                            fileSize = 8 * 1024;
                        } else if (speedMode == 2){
                            fileSize = 20 * 1024;
                        }

                        fileSize *= 1024;

                        // A string of fileSize NUL characters; in the platform's default UTF-8
                        // each encodes to one byte, so the payload is fileSize bytes long.
                        String upTestData = String.copyValueOf(new char[fileSize]);

                        // The payload is staged under a fixed name in the cache directory,
                        // overwritten on each run, and then streamed from there.
                        File testFile = new File(getActivity().getCacheDir(), "test_1mb.zip");
                        InputStream inputStream = new ByteArrayInputStream(upTestData.getBytes());
                        FileOutputStream outputStream = new FileOutputStream(testFile);

                        byte[] buffer = new byte[1024];
                        int len;

                        // Copying also stops as soon as testRunning is cleared.
                        while ((len = inputStream.read(buffer)) > 0 && testRunning) {
                            outputStream.write(buffer, 0, len);
                        }
                        outputStream.flush();

                        outputStream.close();
                        inputStream.close();

                        String urlStr = "https://www.speed-files.example/speed-test/Upload_test.php";

                        // The streamed length and the percent base are both taken from the file as
                        // written, not from the planned size.
                        this.fileSize = testFile.length();

                        URL url = new URL(urlStr);
                        conn = (HttpsURLConnection) url.openConnection();
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setUseCaches(false);
                        conn.setRequestMethod("POST");
                        // The long overload of setFixedLengthStreamingMode exists from KitKat;
                        // older devices use the int form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            conn.setFixedLengthStreamingMode(testFile.length());
                        } else {
                            conn.setFixedLengthStreamingMode((int) testFile.length());
                        }
                        conn.connect();

                        long currentBytes = 0;
                        uploadSamples = new ArrayList<>();
                        byte[] bytes;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            bytes = new byte[1024 * 32];
                        } else { bytes = new byte[1024]; }
                        OutputStream connectionStream = conn.getOutputStream();
                        long timeStart = System.currentTimeMillis();
                        BufferedOutputStream wr = new BufferedOutputStream(connectionStream);
                        FileInputStream in = new FileInputStream(testFile);
                        // Ends at end of file or as soon as testRunning is cleared.
                        while (testRunning) {
                            if ((len = in.read(bytes)) == -1) {
                                break;
                            }

                            currentBytes += len;
                            // Bytes are counted as they are handed to the buffered stream, so the
                            // speed reflects writes accepted on the device rather than bytes
                            // confirmed by the server.
                            wr.write(bytes, 0, len);
                            int currentProgress = Math.round(currentBytes * 100f / this.fileSize);
                            long elapsedTime = System.currentTimeMillis() - timeStart;
                            // Speed in kbit/s, rounded to two decimals
                            currentSpeed = currentBytes / 1024f / (elapsedTime / 1000f) * 8f;

                            currentSpeed = Math.round(currentSpeed * 100) / 100f;

                            // As with the download, readings below 18 percent are shown but not
                            // kept, and arc updates start at 3 percent.
                            if (currentProgress >= 18) {
                                uploadSamples.add(currentSpeed);
                            }

                            if (currentProgress >= 3) {
                                publishProgress(currentBytes);
                            }
                        }

                        // Final update with the last byte count, then the streams are flushed and
                        // closed before disconnecting.
                        publishProgress(currentBytes);
                        wr.flush();
                        wr.close();
                        in.close();

                        conn.disconnect();
                        return null;

                    }
                } catch (Throwable ignored) {
                    // On any failure the connection is dropped; samples gathered before it remain
                    // for the result handler.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                return null;
            }

            /**
             * Uses the mean of the kept samples, where the download uses the highest. Example:
             * samples 4,000 and 6,000 give 5,000, which is green and shows "4.88 Mb/s" and "5
             * Mbps"; "5000.0" is stored.
             */
            @Override
            protected void onPostExecute(Void result) {
                try {
                    if (getActivity() != null) {
                        if (uploadView != null) {
                            if (uploadSamples != null && uploadSamples.size() > 0) {
                                if (testRunning) {
                                    float total = 0;
                                    for (float item : uploadSamples) {
                                        total += item;
                                    }

                                    total /= uploadSamples.size();
                                    String speed = formatSpeed(total, 0);
                                    speed += speedUnit(0);
                                    String speedMbps = formatSpeed(total, 1);
                                    speedMbps += speedUnit(1);

                                    // Same bands as the download, with 5e3 and 3e4 being 5,000 and
                                    // 30,000 kbit/s.
                                    if (total > 0 && total < 5000) {
                                        uploadView.setTextColor(AdHelper.getColor(getActivity(), R.color.red_status_bar));
                                        uploadMbpsView.setTextColor(AdHelper.getColor(getActivity(), R.color.red_status_bar));
                                    } else if (total >= 5e3 && total < 30000) {
                                        uploadView.setTextColor(AdHelper.getColor(getActivity(), R.color.green_status_bar));
                                        uploadMbpsView.setTextColor(AdHelper.getColor(getActivity(), R.color.green_status_bar));
                                    } else if (total >= 3e4) {
                                        uploadView.setTextColor(AdHelper.getColor(getActivity(), R.color.indigo_status_bar));
                                        uploadMbpsView.setTextColor(AdHelper.getColor(getActivity(), R.color.indigo_status_bar));
                                    }

                                    uploadView.setText(speed);
                                    uploadMbpsView.setText(speedMbps);
                                    currentResult.setUpload(String.valueOf(total));

                                }
                            }
                        }

                        // One second during a run, none after a stop.
                        int delay = 0;
                        if (testRunning) {
                            delay = 1000;
                        }

                        // Always resets the button and the arc; the result is saved only if the
                        // run is still active, and testRunning is cleared at the end either way,
                        // ending the run.
                        new Handler().postDelayed(() -> {
                            if (getActivity() != null &&
                                    startButton != null) {
                                startButton.setBackgroundResource(R.drawable.btn_bg_round_blue);
                                startButton.setText(R.string.press_to_test);

                                // Brings back a button that the stop path of toggleTest hid, so
                                // after a stop the button stays hidden until this step runs.
                                if (startButton.getVisibility() == View.INVISIBLE) {
                                    startButton.setVisibility(View.VISIBLE);
                                }
                            }

                            if (arcProgress != null) {
                                arcProgress.setProgress(0);
                                arcProgress.setBottomText("");
                            }
                            if (arcValueView != null) {
                                arcValueView.setText("0");
                            }
                            if (arcSuffixView != null) {
                                arcSuffixView.setText("ms");
                            }

                            // A stop at any point before this step means nothing is saved.
                            if (getActivity() != null && testRunning) {
                                WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                if (wifiManager != null) {
                                    wifiManager.getDhcpInfo();
                                }
                                String linkSpeed = "0";
                                try {
                                    // WifiInfo.getLinkSpeed reports Mbps; if the lookup throws,
                                    // "0" is kept.
                                    linkSpeed = String.valueOf(wifiManager != null
                                            ? wifiManager.getConnectionInfo().getLinkSpeed() : 0);
                                } catch (Throwable ignored){}

                                currentResult.linkSpeed = linkSpeed;

                                String ssidStr = "";
                                if (wifiManager != null) {
                                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                                    // Strip the quotes around the SSID
                                    if (wifiInfo != null && wifiInfo.getSSID() != null
                                            && wifiInfo.getSSID().length() >= 2) {
                                        // A null SSID or one shorter than two characters leaves
                                        // ssidStr empty; otherwise the first and last characters
                                        // are always removed.
                                        ssidStr = wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1);
                                    }
                                }
                                currentResult.sid = ssidStr;

                                // Minute precision in the device's default locale.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

                                currentResult.createdAt = format.format(new Date());

                                SQLiteDatabase database = null;
                                long id;
                                try {
                                    // Six fields go into the row; the id comes back from insert.
                                    ContentValues values = new ContentValues();
                                    values.put("sid", currentResult.sid);
                                    values.put("link_speed", currentResult.linkSpeed);
                                    values.put("type", currentResult.type);
                                    values.put("ping", currentResult.ping);
                                    values.put("download", currentResult.download);
                                    values.put("upload", currentResult.upload);
                                    database = SpeedTestDbHelper.getInstance(getActivity()).getWritableDatabase();
                                    // insert returns -1 when the row cannot be stored, and the
                                    // catch below sets the same value on an exception.
                                    id = database.insert("internet_speed_test", null, values);
                                    database.close();
                                } catch (Throwable e) {
                                    if (database != null) {
                                        database.close();
                                    }
                                    id = -1;
                                }

                                // Only a stored row is shown: it goes to index 0 of the adapter's
                                // items and the list scrolls to the top. If the recents tab has
                                // not built its view yet, the adapter is null and nothing is added
                                // in memory.
                                if (recentsAdapter != null && id != -1) {
                                    currentResult.id = id;
                                    recentsAdapter.items.add(0, currentResult);
                                    recentsAdapter.notifyItemRangeInserted(0, 1);

                                    if (recentsList != null) {
                                        recentsList.scrollToPosition(0);
                                    }
                                }
                            }

                            testRunning = false;
                        }, delay);
                    }
                } catch (Throwable ignored){}
            }

            /**
             * Same as the download's update: percent from the byte count and this task's fileSize,
             * latest speed on the arc.
             */
            @Override
            protected void onProgressUpdate(Long... progress) {
                try {
                    if (arcProgress != null) {
                        int currentProgress = Math.round(progress[0] * 100f / fileSize);
                        arcProgress.setProgress(currentProgress);
                    }
                    if (arcValueView != null) {
                        arcValueView.setText(formatSpeed(currentSpeed, 0));
                    }
                    if (arcSuffixView != null) {
                        arcSuffixView.setText(speedUnit(0));
                    }
                } catch (Throwable ignored){}
            }

        }

        /**
         * Starts a run when idle, otherwise asks for a stop. Stopping only hides the button and
         * clears testRunning; the running step sees the flag, the remaining steps run without
         * waits or network, and UploadTask's final handler shows the button again.
         */
        public final void toggleTest() {
            if (!testRunning) {
                testRunning = true;
                currentResult = new SpeedTestObject();
                // Clearing both lists keeps samples from an earlier run out of this run's results.
                downloadSamples = uploadSamples = null;

                // type holds the chosen speed mode as text, for example "1" for the
                // normal mode.
                currentResult.type = String.valueOf(speedMode);
                startButton.setBackgroundResource(R.drawable.btn_bg_round_red);
                startButton.setText(R.string.stop_test);

                // Readouts go back to grey placeholders, and each step sets its own colour when it
                // has a value.
                pingView.setTextColor(AdHelper.getColor(getActivity(), R.color.grey));
                pingView.setText("0 ms");
                downloadView.setTextColor(AdHelper.getColor(getActivity(), R.color.grey));
                downloadView.setText("0,00 Mb/s");
                downloadMbpsView.setTextColor(AdHelper.getColor(getActivity(), R.color.grey));
                downloadMbpsView.setText("0,00 Mbps");
                uploadView.setTextColor(AdHelper.getColor(getActivity(), R.color.grey));
                uploadView.setText("0,00 Mb/s");
                uploadMbpsView.setTextColor(AdHelper.getColor(getActivity(), R.color.grey));
                uploadMbpsView.setText("0,00 Mbps");

                arcSuffixView.setText("ms");
                arcValueView.setText("0");
                arcProgress.setBottomText(getString(R.string.ping));

                f.e.a.c_2 config = new f.e.a.c_2();
                config.a = "8.8.8.8";
                config.e = 5;
                config.c.a = 1000;
                // The callback is bound to this fragment.
                PingCallback callback = new PingCallback(this);
                // The ping job runs on a new plain thread, so the click handler returns at once.
                new Thread(new f.e.a.b_2(config, callback)).start();
            } else {
                // Hiding the button blocks a new start until the chain of steps has unwound.
                if (startButton.getVisibility() == View.VISIBLE) {
                    startButton.setVisibility(View.INVISIBLE);
                }
                startButton.setBackgroundResource(R.drawable.btn_bg_round_blue);
                startButton.setText(R.string.press_to_test);
                testRunning = false;
            }
        }

    }

}
