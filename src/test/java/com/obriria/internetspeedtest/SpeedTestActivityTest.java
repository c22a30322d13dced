/*
 * Launches SpeedTestActivity under Robolectric. It checks the toolbar, tabs and start button, how
 * often an interstitial is asked for, back and up navigation, the location permission request, and
 * the location-off dialog that follows a grant. Interstitial requests are counted through
 * AdsPlatform.interstitialRequests, which the base class resets before each test.
 */
package com.obriria.internetspeedtest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.adsplatform.AdsPlatform;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest extends AppTestBase {

    @Test
    public void opensWithTitleTwoTabsAndTheSpeedTestPage() {
        SpeedTestActivity activity = launch();

        assertEquals("Speed test", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Speed test", tabs.getTabAt(0).getText());
        assertEquals("Recents", tabs.getTabAt(1).getText());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        Button start = activity.findViewById(R.id.btnSpeedTest);
        assertNotNull(start);
        assertEquals("Press to test", start.getText().toString());
    }

    @Test
    public void interstitialIsAskedOnceInTwoMinutesAndNeverAfterPurchase() {
        SpeedTestActivity activity = launch();
        // Launching asks for one interstitial, and an immediate second call does not ask again.
        assertEquals(1, AdsPlatform.interstitialRequests);

        activity.showInterstitialAd();
        assertEquals(1, AdsPlatform.interstitialRequests);

        // After two minutes of main looper time a new request is allowed. Once the purchase flag
        // is set, none is made.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
        activity.showInterstitialAd();
        assertEquals(2, AdsPlatform.interstitialRequests);

        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .edit().putBoolean("purchase", true).commit();
        activity.showInterstitialAd();
        assertEquals(2, AdsPlatform.interstitialRequests);
    }

    @Test
    public void backOnRecentsSelectsSpeedTestThenFinishes() {
        SpeedTestActivity activity = launch();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());

        // The first back press on Recents returns to the first tab without finishing; a second
        // press finishes the activity.
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toolbarUpFinishes() {
        SpeedTestActivity activity = launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The up arrow is the toolbar's ImageButton child, and clicking it finishes the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksForLocationWhenItIsMissing() {
        SpeedTestActivity activity = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With fine location not granted, the launch requests it with request code 1001.
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
    }

    /**
     * Grants the permission, switches the GPS provider off and clears earlier dialogs, then
     * delivers the result. The returned dialog is therefore one shown by this answer, or null.
     */
    static Dialog answerLocationRequest(SpeedTestActivity activity, int... grantResults) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowDialog.reset();
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, grantResults);
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void grantedWithGpsOffShowsTheGpsDialog() {
        SpeedTestActivity activity = launch();
        Dialog dialog = answerLocationRequest(activity, PackageManager.PERMISSION_GRANTED);
        // OK opens the location source settings and closes the dialog.
        dialog.findViewById(R.id.btnOk).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());
        shadowOf(activity).clearNextStartedActivities();

        // A second grant shows the dialog again, and Cancel only closes it, starting nothing.
        dialog = answerLocationRequest(activity, PackageManager.PERMISSION_GRANTED);
        dialog.findViewById(R.id.btnCancel).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noGpsDialogWhenSwitchedOffOrTheRequestIsCancelled() {
        SpeedTestActivity activity = launch();
        // An empty result array, as when the request is cancelled, shows no dialog.
        assertNull(answerLocationRequest(activity));

        // With location_message set to false in the preferences, a grant shows no dialog either.
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .edit().putBoolean("location_message", false).commit();
        assertNull(answerLocationRequest(activity, PackageManager.PERMISSION_GRANTED));
    }
}
