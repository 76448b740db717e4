/*
 * Shows a one-off rating prompt when the shared preferences say it is due, offering later, no and
 * yes choices. showRate is the entry point: it checks Preferences and adds the fragment, and
 * onCreateDialog inflates the layout and wires each text view to one private handler. Later only
 * closes the dialog, while no and yes also call resetRate so the prompt is turned off. Yes then
 * opens the store page, first through the Play Store app and otherwise in a browser.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.settings.Preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

/**
 * Rate Dialog to ask user to rate application on Play Store
 */
public class DialogRate extends DialogFragment {

    /**
     * Host activity captured in onCreateDialog; yes() still needs it after dismissing, for the
     * package name, the package manager and starting the store activity.
     */
    private FragmentActivity activity;

    //======================================================================================
    //  Manage Activity Events
    //======================================================================================

    /**
     * Show the Rate Dialog (only if required by the preferences)
     * @param activity Current activity
     */
    public static void showRate(FragmentActivity activity) {

        // The preference check decides everything; when it returns false no fragment is created at
        // all.
        if (!Preferences.instance().mustShowReate())
            return;

        // Any exception thrown while adding the fragment is swallowed, so callers never see a
        // failure and the prompt is simply skipped.
        try {
            DialogRate dialog = new DialogRate();
            dialog.show(activity.getSupportFragmentManager(), "ShowRate");
        } catch (Exception ex) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflate the custom
        activity = super.getActivity();
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.dialog_rate, null);

        // Create and return the AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogRate);
        builder.setView(dialogView);
        dialogView.findViewById(R.id.txtLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                later();
            }
        });
        dialogView.findViewById(R.id.txtNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                no();
            }
        });
        dialogView.findViewById(R.id.txtYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yes();
            }
        });
        builder.setTitle(null);
        AlertDialog dialog = builder.create();
        // Cancelling is turned off on the fragment and outside touches are ignored, so only the
        // three text choices close the dialog.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Return the dialog
        dialog.show();
        return dialog;
    }

    private void later() {
        // Close the dialog
        super.dismiss();
    }

    private void no() {

        // Disable the rate
        Preferences.instance().resetRate();

        // Close the dialog
        super.dismiss();
    }

    private void yes() {

        // Disable the rate
        Preferences.instance().resetRate();

        // Close the dialog
        super.dismiss();

        // Open Play store in this app if available
        String packageName = activity.getPackageName();
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        final PackageManager packageManager = activity.getPackageManager();
        // Lists every activity that can handle the market URI; only one owned by the
        // com.android.vending package is used, and it is targeted by explicit component so no
        // chooser appears.
        List<ResolveInfo> list = packageManager.queryIntentActivities(appIntent, 0);
        for (ResolveInfo ri : list) {
            if (ri.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ComponentName componentName = new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                appIntent.setComponent(componentName);
                activity.startActivity(appIntent);
                return;
            }
        }

        // Open in browser if Play Store app is not available
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        // Reached only when no matching Play Store activity was found, including when the list is
        // empty; the https URL goes to whatever handles web links.
        activity.startActivity(intent);
    }
}
