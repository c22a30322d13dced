package com.obriria.internetspeedtest;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host and prints what the first screen shows. Its name
 * keeps it out of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestLauncher {

    @Test
    public void start() {
        SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class)
                .create().start().resume().visible().get();
        shadowOf(getMainLooper()).idle();
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println("Tab " + (i + 1) + ": " + tabs.getTabAt(i).getText());
        System.out.println("Button: " + ((Button) activity.findViewById(R.id.btnSpeedTest)).getText());
    }
}
