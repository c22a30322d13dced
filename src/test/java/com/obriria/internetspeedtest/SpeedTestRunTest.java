/*
 * Drives whole speed-test runs in SpeedTestActivity under Robolectric against the local servers of
 * ReplacementServers, then checks the on-screen readouts, the saved row and the server's request
 * log. Each test starts from open(), which restarts the servers, turns throttling off, clears the
 * log, sets the Wi-Fi state and launches the activity. runToEnd() then clicks start and waits for
 * testRunning to drop. As the assertions use them, saved rows are string arrays of id, network
 * name, link speed, mode, ping text, download, upload and creation time.
 */
package com.obriria.internetspeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.DecimalFormat;
import java.util.List;

import objects.SpeedTestObject;
import servers.ReplacementServers;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestRunTest extends AppTestBase {

    SpeedTestActivity activity;
    SpeedTestActivity.SpeedTestFragment page;

    @AfterClass
    public static void stopServers() {
        ReplacementServers.stop();
    }

    @Before
    public void open() throws Exception {
        // Started before each test, as one of them stops it.
        ReplacementServers.start();
        // Zero turns throttling off in ReplacementServers, undoing any limit an earlier test set.
        ReplacementServers.rateLimit = 0;
        // Cleared so that positions such as log.get(0) count only this test's requests.
        ReplacementServers.log.clear();
        // The network name and link speed given here come back as the saved row's second and third
        // columns.
        setWifi(true, "HomeNet", 433);
        activity = launch();
        // The fragment is reached through its static activeInstance, so this has to follow
        // launch().
        page = SpeedTestActivity.SpeedTestFragment.activeInstance;
    }

    void runToEnd() {
        page.startButton.performClick();
        // Checked right after the click, so a run that never starts fails here instead of passing
        // the wait at once.
        assertTrue(page.testRunning);
        runUntil(() -> !page.testRunning);
    }

    /**
     * Gives the colour the tests expect for a rate: 30000 and up is indigo, 5000 up to 30000 is
     * green, above 0 is red, and 0 or less is grey. So 4999 gives red and 5000 gives green.
     */
    int bandColor(float kbps) {
        int color = kbps >= 30000 ? R.color.indigo_status_bar : kbps >= 5000 ? R.color.green_status_bar
                : kbps > 0 ? R.color.red_status_bar : R.color.grey;
        return ContextCompat.getColor(activity, color);
    }

    @Test
    public void fullRunFillsReadoutsSavesTheRunAndPutsItOnTopOfRecents() {
        runToEnd();

        assertEquals("Press to test", page.startButton.getText().toString());
        assertTrue(page.pingView.getText().toString().matches("\\d+ ms"));
        List<String[]> rows = savedRows();
        assertEquals(1, rows.size());
        String[] row = rows.get(0);
        assertEquals("HomeNet", row[1]);
        assertEquals("433", row[2]);
        assertEquals("1", row[3]);
        assertEquals(page.pingView.getText().toString(), row[4]);
        float download = Float.parseFloat(row[5]);
        float upload = Float.parseFloat(row[6]);
        assertTrue(download > 0 && upload > 0);
        assertEquals(SpeedTestActivity.SpeedTestFragment.formatSpeed(download, 0) + " Mb/s",
                page.downloadView.getText().toString());
        // The upload readout is the saved value divided by 1000 with at most two decimals, so
        // 1234.5 shows as 1.23.
        assertEquals(new DecimalFormat("####.##").format(upload / 1000) + " Mbps",
                page.uploadMbpsView.getText().toString());
        assertEquals(bandColor(download), page.downloadView.getCurrentTextColor());
        assertEquals(bandColor(download), page.downloadMbpsView.getCurrentTextColor());
        assertEquals(bandColor(upload), page.uploadView.getCurrentTextColor());

        // The new run must be first in the shared recents adapter, with fields equal to the saved
        // row.
        SpeedTestObject top = SpeedTestActivity.recentsAdapter.items.get(0);
        assertEquals(Long.parseLong(row[0]), top.id);
        assertEquals(row[1], top.sid);
        assertEquals(row[2], top.linkSpeed);
        assertEquals(row[3], top.type);
        assertEquals(row[5], top.download);
        assertEquals(row[7], top.createdAt);
    }

    @Test
    public void speedModesPickTheFileSizesAndAreStoredAsTheType() {
        View[] modes = {activity.findViewById(R.id.rbSlow), activity.findViewById(R.id.rbNormal),
                activity.findViewById(R.id.rbFast)};
        // The entries are in slow, normal, fast order, each the file name and the byte size that
        // the server logs; the fast upload is 20 MiB, not the 80 MiB of its download.
        String[] downloads = {"test_64kb.zip 65536", "test_8mb.zip 8388608", "test_80mb.zip 83886080"};
        long[] uploads = {65536, 8388608, 20971520};
        for (int mode = 0; mode < 3; mode++) {
            modes[mode].performClick();
            // Cleared after the mode click so that get(0) below is this run's download request.
            ReplacementServers.log.clear();
            runToEnd();
            String upload = "POST /speed-test/Upload_test.php " + uploads[mode];
            // The server logs an upload only once it has read the whole body, which can happen
            // after runToEnd returns, hence the wait.
            runUntil(() -> ReplacementServers.log.contains(upload));
            assertEquals("POST /speed-test/" + downloads[mode], ReplacementServers.log.get(0));
            // The newest saved row stores the mode's index, 0 to 2, as its type.
            assertEquals(String.valueOf(mode), savedRows().get(0)[3]);
        }
    }

    @Test
    public void downloadColourFollowsTheRateBand() {
        // The result is the fastest sample from 18% on, timed from the client's first read, so a
        // late client adds the bytes the server sent before: each first sample takes half a second or more.
        activity.findViewById(R.id.rbSlow).performClick();
        // 32 KiB/s is 262,144 bits a second, about 262 kb/s, which falls in the red band; the 64
        // KiB slow file takes about two seconds.
        ReplacementServers.rateLimit = 32 * 1024;
        runToEnd();
        assertEquals(ContextCompat.getColor(activity, R.color.red_status_bar), page.downloadView.getCurrentTextColor());
        activity.findViewById(R.id.rbNormal).performClick();
        // 1.5 MiB/s is 12,582,912 bits a second, about 12,583 kb/s, inside the green band from
        // 5000 to 30000.
        ReplacementServers.rateLimit = 1536 * 1024;
        runToEnd();
        assertEquals(ContextCompat.getColor(activity, R.color.green_status_bar), page.downloadView.getCurrentTextColor());
    }

    @Test
    public void stopEndsTheRunWithoutSaving() {
        // Throttled to 1 MiB/s so the run is still downloading when stop is pressed.
        ReplacementServers.rateLimit = 1024 * 1024;
        page.startButton.performClick();
        // A logged request shows that the download has reached the server.
        runUntil(() -> !ReplacementServers.log.isEmpty());
        page.startButton.performClick();

        // Straight after stop, the button stays hidden until the run winds down.
        assertEquals(View.INVISIBLE, page.startButton.getVisibility());
        runUntil(() -> page.startButton.getVisibility() == View.VISIBLE);
        assertEquals("Press to test", page.startButton.getText().toString());
        assertFalse(page.testRunning);
        assertTrue(savedRows().isEmpty());
    }

    @Test
    public void withoutWifiStartAsksFirst() {
        setWifi(false, "HomeNet", 433);

        page.startButton.performClick();
        // Without Wi-Fi, the click opens a dialog instead of starting a run.
        runUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnCancel).performClick();
        runUntil(() -> !dialog.isShowing());
        assertFalse(page.testRunning);
        // Cancel starts nothing, so no request reaches the server.
        assertTrue(ReplacementServers.log.isEmpty());

        page.startButton.performClick();
        // Waits for a new dialog, since the old one stays the latest until another is shown.
        runUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertTrue(page.testRunning);
        runUntil(() -> !page.testRunning);
        assertEquals(1, savedRows().size());
    }

    @Test
    public void failedPingShowsZeroAndTheRunGoesOn() {
        // The ping reads this property as its host; the .invalid domain is reserved and never
        // resolves, so the ping gives no result.
        System.setProperty("ping.host", "ping.invalid");
        runToEnd();
        assertEquals("0 ms", page.pingView.getText().toString());
        assertEquals("0 ms", savedRows().get(0)[4]);
        // A download value is still saved, so a failed ping does not stop the later stages.
        assertNotEquals("", savedRows().get(0)[5]);
    }

    @Test
    public void withTheServerDownTheRunEndsWithZeroReadoutsAndNoSpeedsOfTheRunBefore() {
        // A first full run puts speeds on screen, so the second run shows whether they are
        // cleared.
        runToEnd();
        // open() starts the servers again for the next test.
        ReplacementServers.stop();
        runToEnd();
        // With no server, the speeds are saved as empty strings, but the row is still saved.
        assertEquals("", savedRows().get(0)[5]);
        assertEquals("", savedRows().get(0)[6]);
        assertEquals(View.VISIBLE, page.startButton.getVisibility());
        assertEquals("Press to test", page.startButton.getText().toString());
        for (TextView view : new TextView[]{page.downloadView, page.uploadView})
            assertEquals("0,00 Mb/s", view.getText().toString());
        assertEquals("0,00 Mbps", page.downloadMbpsView.getText().toString());
    }
}
