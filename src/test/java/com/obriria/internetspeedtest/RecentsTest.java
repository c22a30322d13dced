/*
 * Tests the Recents tab. Two runs are inserted directly into the database, the activity is
 * launched with the second tab selected, and each test waits until both rows have view holders.
 * The tests check row texts and colors, the row menu's copy, share and delete actions, and
 * HistoryAdapter's summary and date formats.
 */
package com.obriria.internetspeedtest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.DateFormat;
import java.util.GregorianCalendar;

import app.database.SpeedTestDbHelper;
import app.history.HistoryAdapter;
import objects.SpeedTestObject;

@RunWith(RobolectricTestRunner.class)
public class RecentsTest extends AppTestBase {

    SpeedTestActivity activity;
    HistoryAdapter adapter;

    /** Saves a run the way the upload task's closing step does. */
    static void save(String sid, String linkSpeed, String type, String ping, String download, String upload) {
        // id and created_at are not given, so the table supplies them.
        ContentValues values = new ContentValues();
        values.put("sid", sid);
        values.put("link_speed", linkSpeed);
        values.put("type", type);
        values.put("ping", ping);
        values.put("download", download);
        values.put("upload", upload);
        SpeedTestDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .insert("internet_speed_test", null, values);
    }

    @Before
    public void openRecents() {
        // Office is inserted last and so gets the higher id, which puts it at position 0 in the
        // newest-first list.
        save("HomeNet", "433", "1", "12 ms", "5000.0", "40960.0");
        save("Office", "", "2", "0 ms", "", "");
        activity = launch();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        adapter = SpeedTestActivity.recentsAdapter;
        // Waits for both the data and the second row's view holder, since the list binds its rows
        // after layout.
        runUntil(() -> adapter.getItemCount() == 2
                && SpeedTestActivity.recentsList.findViewHolderForAdapterPosition(1) != null);
    }

    HistoryAdapter.HistoryViewHolder row(int position) {
        return (HistoryAdapter.HistoryViewHolder) SpeedTestActivity.recentsList.findViewHolderForAdapterPosition(position);
    }

    /**
     * Clicks the row's menu button, calls the popup's listener with the chosen item, then idles
     * the main looper so posted work runs.
     */
    PopupMenu openMenu(int position, int item) {
        row(position).menuButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(getMainLooper()).idle();
        return popup;
    }

    @Test
    public void listShowsSavedRunsNewestFirst() {
        // Type 2 shows as Cable - 5G, an empty download shows empty and the ping text is shown as
        // stored.
        HistoryAdapter.HistoryViewHolder failed = row(0);
        assertEquals("Cable - 5G / Office", failed.sidView.getText().toString());
        assertEquals("", failed.downloadView.getText().toString());
        assertEquals("0 ms", failed.pingView.getText().toString());

        // Type 1 shows as ADSL - 3G / 4G, joined to the SSID by a slash, and the stored date is
        // shown with hours and minutes.
        HistoryAdapter.HistoryViewHolder run = row(1);
        assertEquals(adapter.formatDate(adapter.items.get(1).createdAt), run.dateView.getText().toString());
        assertTrue(run.dateView.getText().toString().matches(".* \\d\\d:\\d\\d"));
        assertEquals("ADSL - 3G / 4G / HomeNet", run.sidView.getText().toString());
        assertEquals("Link speed: 433 Mb/s", run.linkSpeedView.getText().toString());
        assertEquals("12 ms", run.pingView.getText().toString());
        // The download of 5000.0 shows as 4.88 Mb/s, which is 5000 / 1024, and as 5 Mbps, which is
        // 5000 / 1000. The upload of 40960.0 gives 40 Mb/s and 40.96 Mbps the same way.
        assertEquals("4.88 Mb/s", run.downloadView.getText().toString());
        assertEquals("5 Mbps", run.downloadMbpsView.getText().toString());
        assertEquals("40 Mb/s", run.uploadView.getText().toString());
        assertEquals("40.96 Mbps", run.uploadMbpsView.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.red_status_bar), run.downloadView.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.indigo_status_bar), run.uploadMbpsView.getCurrentTextColor());
    }

    @Test
    public void copyPutsTheSummaryOnTheClipboardAndSaysSo() {
        openMenu(1, R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(adapter.buildSummary(adapter.items.get(1)),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The confirmation is looked for as a text view anywhere in the activity's view tree.
        assertNotNull(findText(activity.getWindow().getDecorView(), "Copied to the clipboard"));
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given text, or
     * null.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void shareStartsATextChooserWithTheSummary() throws Exception {
        // Registers one activity that accepts plain-text sends, so the share intent has a target.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.example.mail", "Send"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.example.mail", "Send"), filter);

        openMenu(1, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing starts a chooser that wraps an ACTION_SEND of type text/plain carrying the
        // summary.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(adapter.buildSummary(adapter.items.get(1)), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheRow() {
        // Position 1 holds the HomeNet run; its id is kept to prove that the right row goes.
        long id = adapter.items.get(1).id;

        openMenu(1, R.id.action_delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog and keeps both the list entry and the table row.
        dialog.findViewById(R.id.btnCancel).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(2, adapter.getItemCount());
        assertEquals(2, savedRows().size());

        openMenu(1, R.id.action_delete);
        // OK removes the run from the adapter and from the table, and the id of the remaining row
        // differs from the deleted one.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, adapter.getItemCount());
        assertEquals(1, savedRows().size());
        assertTrue(savedRows().get(0)[0] != null && Long.parseLong(savedRows().get(0)[0]) != id);
    }

    @Test
    public void summaryLeavesOutWhatIsMissingAndStopsAtABadSpeed() {
        // The full summary has the header, the link speed, the date, then the ping, download and
        // upload lines, each speed as Mbps and Mb/s.
        SpeedTestObject run = adapter.items.get(1);
        String summary = adapter.buildSummary(run);
        assertTrue(summary.startsWith("ADSL - 3G / 4G / HomeNet\nLink speed: 433 Mb/s\n"));
        assertTrue(summary.endsWith("Ping:  12 ms\nDownload:  5 Mbps  /  4.88 Mb/s\nUpload:  40.96 Mbps  /  40 Mb/s"));

        // Unknown SSID drops the SSID from the header and an empty link speed drops that line, so
        // the date follows the header. The non-numeric upload ends the summary after the download
        // line.
        run.sid = "Unknown SSID";
        run.linkSpeed = "";
        run.upload = "fast";
        summary = adapter.buildSummary(run);
        assertTrue(summary.startsWith("ADSL - 3G / 4G\n" + adapter.formatDate(run.createdAt)));
        assertTrue(summary.endsWith("Download:  5 Mbps  /  4.88 Mb/s\n"));
    }

    @Test
    public void formatDateReadsOnlyTheStoredForm() {
        // The stored form is year-month-day then hours:minutes, shown as a medium locale date plus
        // the time. The month index 11 is the twelfth month, since Calendar months count from 0.
        String expected = DateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(new GregorianCalendar(2026, 11, 16).getTime()) + " 07:05";
        assertEquals(expected, adapter.formatDate("2026-12-16 07:05"));
        // A string in any other form comes back unchanged.
        assertEquals("16/12/2026", adapter.formatDate("16/12/2026"));
    }
}
