/*
 * Shows and edits one Route: its name, line width and colour, plus elevation and distance
 * statistics computed from its points. setParams must run before the dialog is created, since it
 * loads the points and fills the statistic fields that onCreateDialog formats. Width and colour
 * changes are written to the route at once, while the name is only applied by the OK handler.
 * Focus, delete, cancel and OK report back through RouteChangeListener, which onAttach takes from
 * the host activity when it implements it; colour picking goes through DialogColor with this
 * fragment as its callback.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPoints;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.NumberFormat;

public class DialogRoute extends DialogFragment implements DialogColor.ColorDialogListener {

    /**
     * Callbacks for the four ways out: OK with the name applied, focus, confirmed delete, and
     * cancel.
     */
    public interface RouteChangeListener {
        void onTrackChange(Route route, boolean focus);
        void onTrackFocus(Route route);
        void onTrackDelete(Route route);
        void onCancel(Route route);
    }

    private RouteChangeListener listener;
    private Route route;
    private Activity activity;
    private TextView txtName;
    private TextView txtWidth;
    private ImageView colors;
    /**
     * Totals filled once by calculate and zero when the route has no points; the dialog shows
     * eleAsc plus eleDesc as the total altitude change, so 120 up and 80 down gives 200.
     */
    private double eleMax, eleMin, eleAsc, eleDesc, distance3D;
    private boolean isValid = true;

    /**
     * Set the route shown in the dialog
     *
     * @param route Route to show
     */
    public void setParams(Route route) {
        // A null route is stored without loading anything, but onCreateDialog reads the route
        // without a check, so a route must be set before the dialog is shown.
        this.route = route;
        if (route == null)
            return;
        route.loadPoints();
        calculate(route.getPoints());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Disable Rotation
        activity = super.getActivity();
        Shared.orientationPreserve(activity);

        // Init Data
        NumberFormat format = NumberFormat.getInstance();
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(0);
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.dialog_route, null);

        // Set name
        txtName = (TextView) dialogView.findViewById(R.id.txtName);
        txtName.setText(route.getName());

        // Set size
        SeekBar progress = (SeekBar) dialogView.findViewById(R.id.progSize);
        // The seek bar starts at zero for width 5, so progress is width minus 5: width 8 sets
        // progress 3, and dragging to 10 sets width 15.
        int width = route.getWidth() - 5;
        progress.setProgress(width);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write back; the setProgress call above does not change the
                // route.
                if (fromUser) {
                    setWidth(progress + 5);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        txtWidth = (TextView) dialogView.findViewById(R.id.txtSize);
        // Fills the width label from the current width, writing the same value back to the route.
        setWidth(route.getWidth());

        // Set color
        colors = (ImageView) dialogView.findViewById(R.id.imgColor);
        setColor(route.getColor());
        FrameLayout rangeColors = (FrameLayout) dialogView.findViewById(R.id.rangeColors);
        rangeColors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColor();
            }
        });

        // Set statistics
        String distance = activity.getString(R.string.label_distance);
        ((TextView) dialogView.findViewById(R.id.txtDist2d)).setText(String.format(distance, format.format(route.getLength())));
        ((TextView) dialogView.findViewById(R.id.txtDist3d)).setText(String.format(distance, format.format(distance3D)));
        ((TextView) dialogView.findViewById(R.id.txtAltMax)).setText(String.format(distance, format.format(eleMax)));
        ((TextView) dialogView.findViewById(R.id.txtAltMin)).setText(String.format(distance, format.format(eleMin)));
        ((TextView) dialogView.findViewById(R.id.txtAltAsc)).setText(String.format(distance, format.format(eleAsc)));
        ((TextView) dialogView.findViewById(R.id.txtAltDiff)).setText(String.format(distance, format.format(eleAsc + eleDesc)));
        ((TextView) dialogView.findViewById(R.id.txtAltDesc)).setText(String.format(distance, format.format(eleDesc)));
        // The duration row uses its own label, filled by getTime with minutes and seconds.
        String mnAsc = activity.getString(R.string.label_ascent_time);
        ((TextView) dialogView.findViewById(R.id.txtTimeDur)).setText(getTime(route.getTime(), mnAsc));

        // Select the track
        ImageView showRoute = (ImageView) dialogView.findViewById(R.id.imgSelectTrack);
        showRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFocus();
            }
        });

        // Create the dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);

        // Add action buttons
        builder.setPositiveButton(R.string.label_ok, null);
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cancel();
            }
        });
        builder.setNeutralButton(R.string.label_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                delete();
            }
        });
        builder.setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, route.getName()));

        // Create and return the dialog
        AlertDialog dialog = builder.create();
        // Keeps the soft keyboard hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The dialog buttons exist only once it is shown, so OK and Delete get their own click
        // handlers here, replacing the defaults that would dismiss on any click.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                final Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        okClick();
                    }
                });

                Button n = (((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL));
                n.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // delete() only opens the confirmation and returns false, so this dialog
                        // stays open; deleteInner closes it once the user confirms.
                        if (delete())
                            ((AlertDialog) dialog).dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Walks consecutive point pairs once, tracking minimum and maximum altitude, adding rises to
     * eleAsc and the size of drops to eleDesc, and summing the 3D length of each segment. A
     * segment 30 across and 40 up adds 40 to eleAsc and 50 to distance3D.
     */
    private void calculate(TrackPoints points) {
        if (points == null || points.size() == 0)
            return;
        TrackPoint point = points.get(0);
        eleMax  = point.getAltitude();
        eleMin = point.getAltitude();
        for (int n = 1; n < points.size(); n++) {
            TrackPoint next = points.get(n);
            double ele = next.getAltitude();
            // The else-if is enough, since a value above the maximum can never also be below the
            // minimum.
            if (ele > eleMax) {
                eleMax = ele;
            } else if (ele < eleMin) {
                eleMin = ele;
            }
            double diff = ele - point.getAltitude();
            if (diff > 0) {
                eleAsc += diff;
            } else if (diff < 0) {
                eleDesc -= diff;
            }
            float distance2D = point.distanceTo(next);
            // Flat segments add the 2D distance directly; otherwise the hypotenuse of horizontal
            // distance and altitude change is added.
            if (diff == 0) {
                distance3D += distance2D;
            } else {
                distance3D += (float) Math.sqrt(Math.pow(distance2D, 2.0) + Math.pow(Math.abs(diff), 2.0));
            }
            point = next;
        }
    }

    private void cancel() {
        if (listener != null)
            listener.onCancel(route);
        super.dismiss();
    }

    private boolean delete() {

        // Show message and ask for delete
        View view = DialogHelper.setDialogTitle(activity.getLayoutInflater(),
                R.drawable.ic_launcher, activity.getString(R.string.app_name));
        new AlertDialog.Builder(activity).setCustomTitle(view)
                .setMessage(String.format(activity.getString(R.string.msg_delete_route), route.getName()))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteInner();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
        return false;
    }

    private void deleteInner() {
        // Without a listener the confirmed delete does nothing and the dialog stays open.
        if (listener == null)
            return;
        listener.onTrackDelete(route);
        super.dismiss();
    }

    private void selectColor() {
        DialogColor dialog = new DialogColor();
        dialog.setOnColorChangeListener(this);
        dialog.setParameters(activity, route.getColor());
        // DialogColor is shown through the activity's platform fragment manager, not the support
        // manager that hosts this fragment.
        dialog.show(activity.getFragmentManager(), "ColorChange");
    }

    private void setWidth(int width) {
        // Writes through to the route immediately, so a width change stays on the route even if
        // the user then cancels.
        route.setWidth(width);
        txtWidth.setText(String.format(activity.getString(R.string.label_width), route.getWidth()));
    }

    private void setColor(int color) {
        // Also written to the route at once; invalidate redraws the colour swatch.
        route.setColor(color);
        colors.setImageDrawable(new ColorDrawable(color));
        colors.invalidate();
    }

    private void setFocus() {

        // Set visible if not
        if (!route.isVisible()) {
            // invertVisibility is called only when the route is hidden, so a visible route is
            // never hidden here.
            route.invertVisibility();
        }

        // Select the point
        if (listener != null)
            listener.onTrackFocus(route);

        // Close the dialog
        super.dismiss();
    }

    private String getTime(long time, String srt) {
        // Splits time into whole sixties and the remainder: 125 gives 2 and 5, passed to the label
        // as minutes then seconds.
        int s = (int)(time % 60);
        int m = (int)(time / 60);
        return String.format(srt, m, s);
    }

    private void okClick() {

        // Get the name
        String name = txtName.getText().toString();
        // An empty name shows an alert and keeps the dialog open, leaving the route's name
        // unchanged.
        if (name.length() == 0) {
            // Name is mandatory
            View view = DialogHelper.setDialogTitle(activity.getLayoutInflater(),
                    R.drawable.ic_launcher, activity.getString(R.string.app_name));
            new AlertDialog.Builder(activity).setCustomTitle(view)
                    .setMessage(R.string.alert_name)
                    .setPositiveButton(android.R.string.ok, null).show();
            return;
        } else {
            route.setName(name);
            isValid = true;
            // The name is already stored on the route at this point; without a listener the dialog
            // is not dismissed.
            if (listener == null)
                return;

            // Update the description
            super.dismiss();
            listener.onTrackChange(route, false);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // When isValid is false, both the orientation reset and the base dismissal handling are
        // skipped; the field starts true and okClick sets it true.
        if (!isValid)
            return;
        Shared.orientationReset(activity);
        super.onDismiss(dialog);
    }

    @Override
    public void onColorDialogReturn(int color) {
        setColor(color);
    }

    /**
     * A reset from the colour dialog is ignored, so the route keeps its current colour.
     */
    @Override
    public void onColorDialogReset() {

    }

    /**
     * Define the current activity as listener
     *
     * @param trackChangeListener Activity to notify user clicks
     */
    public void setOnTrackChangeListener(RouteChangeListener trackChangeListener) {
        this.listener = trackChangeListener;
    }

    //======================================================================================
    //  Attach / detach
    //======================================================================================

    @Override
    public void onAttach(Activity ac) {
        super.onAttach(ac);
        try {
            // A host activity that implements the interface replaces any listener set earlier;
            // other hosts keep the one set through setOnTrackChangeListener.
            if (ac instanceof RouteChangeListener)
                listener = (RouteChangeListener) ac;
        } catch (ClassCastException ex) {
        }
    }
}
