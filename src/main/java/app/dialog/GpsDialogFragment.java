/*
 * Shows a custom-layout dialog saying location is off. OK opens the system location settings and
 * Cancel only closes. Both buttons dismiss the dialog from their own click listeners.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obriria.internetspeedtest.R;

import app.util.AdHelper;

/**
 * Says that location is off. OK opens the system's location settings, Cancel closes.
 */
public class GpsDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without an attached activity there is no inflater or content view to use, so the default
        // DialogFragment dialog is returned.
        if (getActivity() != null) {
            ViewGroup parent = getActivity().findViewById(android.R.id.content);
            // Inflating against the content view with attachToRoot false applies the layout's root
            // parameters while leaving the view for the AlertDialog to hold.
            View v = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_gps, parent, false);
            v.findViewById(R.id.btnOk).setOnClickListener(v2 -> {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dismiss();
            });
            v.findViewById(R.id.btnCancel).setOnClickListener(v2 -> dismiss());

            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(v).create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(AdHelper.getDrawable(getActivity(), R.drawable.dialog_bg));
                // The width is fixed at 300 dp converted to pixels, and the height wraps the
                // content.
                dialog.getWindow().setLayout(AdHelper.dpToPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }
        return super.onCreateDialog(savedInstanceState);
    }
}
