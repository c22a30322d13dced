/*
 * Shows saved speed test results as a RecyclerView list and lets the user copy, share or delete
 * each one. The constructor starts a background load of the "internet_speed_test" table, highest
 * id first, and the results replace the shared items list on the main thread. Each bound row
 * formats the date, network name, link speed, ping and two speeds, and its menu button opens a
 * popup menu. Delete opens a DeleteDialogFragment whose OK button uses the static instance to
 * reach this adapter, deletes the row by id in SQLite and removes the matching item from the list.
 */
package app.history;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.obriria.internetspeedtest.R;

import app.util.AdHelper;
import app.database.SpeedTestDbHelper;
import app.database.SpeedTestMapper;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import objects.SpeedTestObject;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    // Lets the delete dialog reach the adapter that opened it.
    @SuppressLint("StaticFieldLeak")
    public static HistoryAdapter instance;
    /**
     * Supplies the strings, colors, system services and fragment manager used by binding, the
     * popup menu and the delete dialog.
     */
    public AppCompatActivity activity;
    /**
     * Backing list for the RecyclerView, read by binding and the menu and changed only by the load
     * task's onPostExecute and the delete dialog's OK button.
     */
    public ArrayList<SpeedTestObject> items;

    /**
     * The list starts empty, so getItemCount is 0 until the background load delivers its rows.
     */
    public HistoryAdapter(AppCompatActivity activity) {

        this.items = new ArrayList<>();
        this.activity = activity;

        // The last adapter constructed replaces any earlier one as the one the delete dialog
        // finds.
        instance = this;

        // THREAD_POOL_EXECUTOR lets the load run in parallel with other AsyncTasks instead of
        // waiting on the default serial executor.
        new LoadHistoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Looks up every child view once when a row is inflated, so each later bind reuses the cached
     * references instead of searching the tree again.
     */
    public static class HistoryViewHolder extends RecyclerView.ViewHolder {

        public TextView dateView;
        public TextView sidView;
        public TextView linkSpeedView;
        public TextView pingView;
        public TextView downloadView;
        public TextView downloadMbpsView;
        public TextView uploadView;
        public TextView uploadMbpsView;
        public ImageButton menuButton;
        public LinearLayout downloadLayout;
        public LinearLayout pingLayout;
        public LinearLayout uploadLayout;


        public HistoryViewHolder(View itemView) {

            super(itemView);

            dateView = itemView.findViewById(R.id.tvDate);
            sidView = itemView.findViewById(R.id.tvSid);
            linkSpeedView = itemView.findViewById(R.id.tvLinkSpeed);
            pingView = itemView.findViewById(R.id.tvPing);
            downloadView = itemView.findViewById(R.id.tvDownload);
            downloadMbpsView = itemView.findViewById(R.id.tvDownloadMbps);
            uploadView = itemView.findViewById(R.id.tvUpload);
            uploadMbpsView = itemView.findViewById(R.id.tvUploadMbps);
            menuButton = itemView.findViewById(R.id.popUpMenu);
            downloadLayout = itemView.findViewById(R.id.llDownload);
            pingLayout = itemView.findViewById(R.id.llPing);
            uploadLayout = itemView.findViewById(R.id.llUpload);

        }
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself, while passing the parent
     * still applies the root's layout params.
     */
    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HistoryViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_speed_test, parent, false));
    }

    /**
     * Fills one row from items at the given position and attaches a new menu listener each time,
     * since holders are recycled for other rows.
     */
    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        SpeedTestObject tsObj = items.get(position);
        holder.dateView.setText(formatDate(tsObj.createdAt));
        String network;
        // getConnectionType maps 0, 1 and 2 to labels and anything else to ""; a non-numeric type
        // also gives "", so a row with sid "X" then shows " / X".
        try {
            network = getConnectionType(Integer.parseInt(tsObj.type));
        } catch (NumberFormatException e) {
            network = "";
        }
        // As in buildSummary, an "unknown ssid" leaves the network name out.
        if (!tsObj.sid.isEmpty() && !tsObj.sid.equalsIgnoreCase("unknown ssid")) {
            network += " / " + tsObj.sid;
        }
        holder.sidView.setText(network);
        // An empty link speed blanks the view, so a recycled row does not keep the previous row's
        // text.
        holder.linkSpeedView.setText(tsObj.linkSpeed.isEmpty() ? ""
                : activity.getString(R.string.link_speed) + " " + tsObj.linkSpeed + " Mb/s");
        holder.pingView.setText(tsObj.ping);
        bindSpeed(tsObj.download, holder.downloadView, holder.downloadMbpsView);
        bindSpeed(tsObj.upload, holder.uploadView, holder.uploadMbpsView);
        // The listener keeps the holder rather than the position, so the menu reads the current
        // position at click time after earlier rows have been deleted.
        holder.menuButton.setOnClickListener(v -> showPopupMenu(holder, v));
    }

    /**
     * Shows the speed in both units, coloured by band. An empty or non-numeric speed, left by a
     * run whose transfer failed, leaves both views empty.
     */
    private void bindSpeed(String speed, TextView view, TextView mbpsView) {
        try {
            float value = parseSpeed(speed);
            // A stored value of 51200 shows "50 Mb/s" here (divided by 1024) and "51.2 Mbps" below
            // (divided by 1000).
            view.setText(formatSpeed(value, 0) + getSpeedUnit(0));
            mbpsView.setText(formatSpeed(value, 1) + getSpeedUnit(1));
            // Unit 1 makes getSpeedColor divide by 1024, so the band follows the Mb/s figure:
            // 51200 gives 50 and the indigo band.
            int color = getSpeedColor(value, 1);
            view.setTextColor(color);
            mbpsView.setTextColor(color);
        } catch (NumberFormatException e) {
            view.setText("");
            mbpsView.setText("");
        }
    }

    /**
     * Returns 0 when items is null, so RecyclerView sees an empty list instead of failing.
     */
    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Accepts a decimal comma as well as a dot, so "12,5" parses to 12.5; an empty or non-numeric
     * string throws NumberFormatException.
     */
    public final float parseSpeed(String speed) {
        return Float.parseFloat(speed.replace(",", "."));
    }

    /**
     * Colors by band after optional division: above 0 and below 5 red, 5 up to 30 green, 30 or
     * more indigo, and 0 or below black. For example, 4096 with unit 1 becomes 4 and is red.
     */
    public final int getSpeedColor(float speed, int unit) {

        if (unit == 1) {
            speed = speed / 1024;
        }

        return (speed > 0 && speed < 5) ? AdHelper.getColor(activity, R.color.red_status_bar) :
                (speed >= 5 && speed < 30) ? AdHelper.getColor(activity, R.color.green_status_bar) :
                        speed >= 30 ? AdHelper.getColor(activity, R.color.indigo_status_bar) : AdHelper.getColor(activity, R.color.black);
    }

    /**
     * Codes 0, 1 and 2 give fixed labels, the first and third built from string resources; any
     * other code gives "".
     */
    public final String getConnectionType(int connectionType) {

        return connectionType == 0 ? activity.getString(R.string.dsl) + " - 2G" :
                connectionType == 1 ? "ADSL - 3G / 4G" : connectionType == 2 ? activity.getString(R.string.cable) + " - 5G" : "";

    }

    /**
     * Does nothing when activity is null, because the popup, clipboard and dialogs all need it.
     */
    public void showPopupMenu(HistoryViewHolder holder, View view) {

        if (activity != null) {

            PopupMenu popup = new PopupMenu(activity, view);
            popup.inflate(R.menu.menu_item);

            popup.setOnMenuItemClickListener(item -> {

                // NO_POSITION means the holder is no longer tied to an adapter row, for example
                // while it is being removed, so the click is ignored.
                if (items == null || holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return false;
                }
                SpeedTestObject tsObj = items.get(holder.getAdapterPosition());
                if(tsObj == null) {
                    return false;
                }

                switch (item.getItemId()) {
                    case R.id.action_copy: {
                        // Copy and share both use the same multi-line summary text from
                        // buildSummary.
                        String summary = buildSummary(tsObj);
                        try {
                            if(activity != null) {
                                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("data", summary);
                                if(clipboard != null) {
                                    clipboard.setPrimaryClip(clip);
                                }
                                Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content),
                                        R.string.copied_info, Snackbar.LENGTH_SHORT);
                                // Reaches into the Snackbar's content layout to color its action
                                // view white; any failure here is swallowed, and the clip may
                                // already have been set.
                                int textColor = AdHelper.getColor(activity, R.color.white);
                                ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView()
                                        .setTextColor(textColor);
                                snackbar.show();
                            }
                        } catch (Throwable th) {
                            // nothing
                        }
                        return true;
                    }
                    case R.id.action_share: {
                        String summary = buildSummary(tsObj);
                        try {
                            Intent share = new Intent();
                            share.setType("text/plain");
                            share.setAction(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_TEXT, summary);
                            // Starting the chooser only when some app can handle ACTION_SEND
                            // avoids ActivityNotFoundException.
                            if(share.resolveActivity(activity.getPackageManager()) != null) {
                                activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_app)));
                            }
                        } catch (Throwable th) {
                            // nothing
                        }
                        return true;
                    }
                    case R.id.action_delete: {

                        long id = tsObj.id;

                        // The id travels in the fragment arguments because the FragmentManager can
                        // recreate the dialog, and arguments are restored with it while
                        // constructor values are not.
                        Bundle args = new Bundle();
                        args.putLong("id", id);

                        FragmentManager fManager = activity.getSupportFragmentManager();
                        DeleteDialogFragment newFragment = new DeleteDialogFragment();
                        newFragment.setArguments(args);
                        newFragment.show(fManager, "");

                        return true;
                    }
                    default:
                        return false;
                }
            });

            popup.show();
        }
    }

    /**
     * Static and public because the framework re-instantiates fragments with a no-argument
     * constructor; it therefore reaches the adapter only through the static instance.
     */
    public static class DeleteDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Activity activity = getActivity();

            if (activity != null) {

                // Stays null if inflation fails, and then the method falls through to the default
                // dialog from super.onCreateDialog.
                View v = null;

                try {
                    ViewGroup parent = activity.findViewById(android.R.id.content);
                    v = activity.getLayoutInflater().inflate(R.layout.alert_dialog_delete_speed_test, parent, false);
                } catch (Throwable th) {
                    try {
                        dismiss();
                    } catch (Throwable th2) {
                        // nothing
                    }
                }

                if (v != null) {

                    Button btnOk = v.findViewById(R.id.btnOk);
                    btnOk.setOnClickListener(v2 -> {

                        Bundle args = getArguments();

                        // Without arguments or a live adapter, OK only dismisses the dialog.
                        if (args != null && instance != null) {

                            long id = args.getLong("id");

                            HistoryAdapter adapter = instance;

                            AppCompatActivity ac = adapter.activity;
                            if (ac != null) {

                                SQLiteDatabase db = null;
                                try {
                                    String whereClause = "id= ?";
                                    String[] whereArgs = new String[]{String.valueOf(id)};
                                    // Deletes by primary key with a bound argument; the database
                                    // is closed on both the success and the failure path.
                                    db = SpeedTestDbHelper.getInstance(ac).getWritableDatabase();
                                    db.delete("internet_speed_test", whereClause, whereArgs);
                                    db.close();
                                } catch (Throwable th) {
                                    if (db != null) {
                                        db.close();
                                    }
                                }

                                if (adapter.items != null) {
                                    // Find the position of the deleted row in the list
                                    int position = 0;
                                    boolean itemInList = false;
                                    // Linear scan that stops at the first item whose id matches,
                                    // since the loop condition tests itemInList.
                                    for (int i = 0; i < adapter.getItemCount() && !itemInList; i++) {
                                        if (id == adapter.items.get(i).id) {
                                            itemInList = true;
                                            position = i;
                                        }
                                    }

                                    if (itemInList) {

                                        adapter.items.remove(position);

                                        // Animates the removal, then rebinds the rows from that
                                        // position on, since their positions have shifted down by
                                        // one.
                                        adapter.notifyItemRangeRemoved(position, 1);
                                        adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                                    }
                                }
                            }
                        }

                        try {
                            dismiss();
                        } catch (Throwable th) {
                            // nothing
                        }
                    });

                    Button btnCancel = v.findViewById(R.id.btnCancel);
                    btnCancel.setOnClickListener(v2 -> {

                        try {
                            dismiss();
                        } catch (Throwable th) {
                            // nothing
                        }
                    });

                    // Both paths give the dialog window the dialog_bg drawable and a width from
                    // AdHelper.dpToPx(300), with height wrapping the content.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(v);

                    try {
                        AlertDialog alertDialog = builder.show();
                        if(alertDialog.getWindow() != null) {
                            alertDialog.getWindow().setBackgroundDrawable(AdHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                            alertDialog.getWindow().setLayout(AdHelper.dpToPx(300), WindowManager.LayoutParams.WRAP_CONTENT);
                        }
                        return alertDialog;
                    } catch (Throwable th) {
                        // If show() throws, an unshown dialog is created and returned instead, and
                        // the DialogFragment shows it.
                        AlertDialog alertDialog = builder.create();
                        if(alertDialog.getWindow() != null) {
                            alertDialog.getWindow().setBackgroundDrawable(AdHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                            alertDialog.getWindow().setLayout(AdHelper.dpToPx(300), WindowManager.LayoutParams.WRAP_CONTENT);
                        }
                        return alertDialog;
                    }
                }
            }

            // Reached when there is no activity or the custom layout could not be inflated.
            return super.onCreateDialog(savedInstanceState);
        }

    }

    public final String formatSpeed(float speed, int unit) {

        // Mode 0 divides by 1024 and any other mode divides by 1000. For example, 5120 gives "5" in
        // mode 0 and "5.12" in mode 1.
        float divisor = unit == 0 ? 1024 : 1000;
        float actualSpeed = speed / divisor;

        // Prints at most two decimals and no trailing zeros, so 50.0 prints "50".
        DecimalFormat format = new DecimalFormat("####.##");
        return format.format(actualSpeed);
    }

    /**
     * Unit 0, which divides by 1024, is labelled " Mb/s" and any other unit, which divides by
     * 1000, is labelled " Mbps".
     */
    public final String getSpeedUnit(int unit) {
        return unit == 0 ? " Mb/s" : " Mbps";
    }

    /**
     * Reformats a stored timestamp for display; if parsing fails the input is returned unchanged.
     */
    public final String formatDate(String date) {

        String formatted = date;

        try {

            // Expects "yyyy-MM-dd HH:mm"; parse(String) reads only a leading match, so text after
            // the minutes, such as seconds, is ignored.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

            Date parsed = simpleDateFormat.parse(formatted);
            if (parsed != null) {

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(parsed);

                String hour;
                String minute;
                String dateString;

                // Pads the 24-hour hour and the minute to two digits, so 7 and 5 become "07:05",
                // and appends them to the locale's medium date.
                hour = calendar.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + calendar.get(Calendar.HOUR_OF_DAY) : "" + calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE) < 10 ? "0" + calendar.get(Calendar.MINUTE) : "" + calendar.get(Calendar.MINUTE);
                dateString = DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.getTime());
                formatted = dateString + " " + (hour + ":" + minute);
            }

        } catch (Throwable th) {
            // nothing
        }

        return formatted;
    }

    /**
     * Returns the text before the first space; an input with no space is returned whole.
     */
    public final String getDatePart(String date) {

        String[] dateSplit = date.split(" ");
        return dateSplit[0];
    }

    /**
     * Builds the text for copy and share: network line, optional link speed line, formatted date,
     * a dashed separator, then ping, download and upload, with each speed in Mbps and then Mb/s.
     */
    public final String buildSummary(SpeedTestObject tsObj) {

        StringBuilder builder = new StringBuilder();
        // Any exception, such as a non-numeric type or an unparsable speed, stops the text where
        // it is; an empty download returns the text up to and including the ping line.
        try {
            //
            // type network
            //
            if (!tsObj.sid.equalsIgnoreCase("unknown ssid")) {

                // Unlike the row binding, an empty sid is not checked here, so the line can end in
                // " / ".
                builder
                        .append(this.getConnectionType(Integer.parseInt(tsObj.type)))
                        .append(" / ")
                        .append(tsObj.sid);
            } else {

                builder.append(this.getConnectionType(Integer.parseInt(tsObj.type)));
            }
            builder.append("\n");

            //
            // link speed
            //
            if (!tsObj.linkSpeed.isEmpty()) {
                builder
                        .append(activity.getString(R.string.link_speed) + " " + tsObj.linkSpeed + " Mb/s");
                builder.append("\n");
            }

            //
            // date
            //
            String date = this.formatDate(tsObj.createdAt);

            builder.append(date);

            builder.append("\n-----------------------------------------------------------------\n");

            //
            // ping
            //
            String ping = activity.getString(R.string.ping) + ":  " + tsObj.ping;

            builder.append(ping);

            builder.append("\n");


            //
            // download
            //
            float downloadSpeed = this.parseSpeed(tsObj.download);

            // The summary lists the divide-by-1000 figure first and the divide-by-1024 figure
            // second, the reverse of the row layout.
            String downloadMbps = this.formatSpeed(downloadSpeed, 1) + this.getSpeedUnit(1);
            String downloadMibps = this.formatSpeed(downloadSpeed, 0) + this.getSpeedUnit(0);
            String download = activity.getString(R.string.download) + ":  " + downloadMbps + "  /  " + downloadMibps;

            builder.append(download);

            builder.append("\n");


            //
            // upload
            //
            float uploadSpeed = this.parseSpeed(tsObj.upload);

            String uploadMibps = this.formatSpeed(uploadSpeed, 0) + this.getSpeedUnit(0);
            String uploadMbps = this.formatSpeed(uploadSpeed, 1) + this.getSpeedUnit(1);
            String upload = activity.getString(R.string.upload) + ":  " + uploadMbps + "  /  " + uploadMibps;

            builder.append(upload);

        } catch (Throwable th) {
            // nothing
        }
        return builder.toString();
    }

    /**
     * Inner, not static, so onPostExecute can refill the enclosing adapter's items and notify it.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadHistoryTask extends AsyncTask<Void, Void, ArrayList<SpeedTestObject>> {

        LoadHistoryTask() {
        }

        @Override
        public ArrayList<SpeedTestObject> doInBackground(Void... voids) {

            // Stays empty unless cursorToList returns, so any failure in the query delivers an
            // empty list.
            ArrayList<SpeedTestObject> results = new ArrayList<>();

            SpeedTestMapper mapper = new SpeedTestMapper(activity);

            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {

                String order;

                String[] colsToSelect;

                order = "id DESC";

                colsToSelect = new String[]{
                        "id",
                        "sid",
                        "link_speed",
                        "type",
                        "ping",
                        "download",
                        "upload",
                        "created_at"
                };

                // Reads the listed columns of every row, sorted by id in descending order.
                db = SpeedTestDbHelper.getInstance(mapper.context).getReadableDatabase();
                cursor = db.query(
                        "internet_speed_test",
                        colsToSelect,
                        null,
                        null,
                        null,
                        null,
                        order
                );

                results = mapper.cursorToList(cursor);

                db.close();

            } catch (Throwable throwable) {

                // Only the failure path closes the cursor and database here, since the success
                // path has already closed the database.
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }

            return results;
        }


        @Override
        public void onPostExecute(ArrayList<SpeedTestObject> results) {

            // Runs on the main thread, so replacing the list's contents does not race with binding
            // or deletion.
            if(items != null) {

                items.clear();
                items.addAll(results);

                // Replaces the whole data set at once, so every visible row is rebound without
                // item animations.
                HistoryAdapter.this.notifyDataSetChanged();

            }
        }
    }
}
