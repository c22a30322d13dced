package com.obriria.internetspeedtest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.adsplatform.AdsPlatform;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(1, AdsPlatform.interstitialRequests);

        activity.showInterstitialAd();
        assertEquals(1, AdsPlatform.interstitialRequests);

        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
        activity.showInterstitialAd();
        assertEquals(2, AdsPlatform.interstitialRequests);

        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .edit().putBoolean("purchase", true).commit();
        activity.showInterstitialAd();
        assertEquals(2, AdsPlatform.interstitialRequests);
    }
}
