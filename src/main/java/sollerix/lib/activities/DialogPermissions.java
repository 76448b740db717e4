/*
 * Asks the user to grant the permissions in a Permissions set that are not yet granted, listing
 * critical and non-critical ones in two separate sections. The grant button reports onOk. The
 * cancel button or a cancel event goes through execCancel, which may mark the set as asked and
 * reports onCancel with a flag. The listener comes from setParams, from setOnTrackChangeListener,
 * or from the host activity in onAttach when it implements PermissionRequestListener. Orientation
 * is held from creation until onDismiss.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.permissions.Permission;
import sollerix.lib.permissions.Permissions;
import sollerix.lib.utils.DialogHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Diálogo que solicita al usuario el permiso para una determinada acción.
 */
public class DialogPermissions extends DialogFragment
{
	private Permissions permissions;
	private Activity activity;
	private PermissionRequestListener listener;

	/**
	 * The flag passed to onCancel is true when the set is not valid after the user declines.
	 */
	static public interface PermissionRequestListener
	{
		void onOk();
		void onCancel(boolean sendException);
	}

	public void setParams(Permissions permissions)
	{
		setParams(permissions, null);
	}

	public void setParams(Permissions permissions, PermissionRequestListener listener)
	{
		this.permissions = permissions;
		this.listener = listener;
	}

	@SuppressLint("InflateParams")
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		activity = super.getActivity();
		Shared.orientationPreserve(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_permissions, null);

		StringBuilder messageCritical = new StringBuilder();
		StringBuilder messageNotCritical = new StringBuilder();

		// Granted permissions are skipped, and each remaining one adds its description to one of
		// two newline-separated lists. For example, two critical ones give "A\nB" with no trailing
		// newline.
		for (Permission permission : permissions)
		{
			if (permission.isGranted())
				continue;
			if (permission.isCritical())
			{
				if (messageCritical.length() > 0)
					messageCritical.append("\n"); //$NON-NLS-1$
				messageCritical.append(super.getString(permission.getDescriptionId()));
			}
			else
			{
				if (messageNotCritical.length() > 0)
					messageNotCritical.append("\n"); //$NON-NLS-1$
				messageNotCritical.append(super.getString(permission.getDescriptionId()));
			}
		}

		TextView lblMsgCritical = view.findViewById(R.id.lblPermissions1);
		// An empty list hides both its text and its heading, so a section appears only when it has
		// something to show.
		if (messageCritical.length() == 0)
		{
			lblMsgCritical.setVisibility(View.GONE);
			TextView lblCritical = view.findViewById(R.id.lblMessage1);
			lblCritical.setVisibility(View.GONE);
		}
		else
			lblMsgCritical.setText(messageCritical.toString());

		TextView lblMsgNotCritical = view.findViewById(R.id.lblPermissions2);
		if (messageNotCritical.length() == 0)
		{
			lblMsgNotCritical.setVisibility(View.GONE);
			TextView lblNotCritical = view.findViewById(R.id.lblMessage2);
			lblNotCritical.setVisibility(View.GONE);
		}
		else
			lblMsgNotCritical.setText(messageNotCritical.toString());


		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setView(view);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton(R.string.permission_btn, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				okClick();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				cancel();
			}
		});

		// Returns true for the back key's release, consuming it; other keys are left to the
		// dialog.
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() // Desactivar teclas
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				return ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP));
			}
		});
		alertDialogBuilder.setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, activity.getString(R.string.app_name)));

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		// Cancel events share the cancel path with the negative button, so execCancel runs for
		// both.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				cancel();
			}
		});
		return alertDialog;
	}

	protected void okClick()
	{
		if (listener != null)
			listener.onOk();
		super.dismiss();
	}

	private void execCancel()
	{
		// setAsked is recorded only when the set is valid, but the listener is called either way.
		if (permissions.isValid())
			permissions.setAsked();
		if (listener != null)
			listener.onCancel(!permissions.isValid()); // Excepcion solo si quedan permisos criticos
	}

	/**
	 * A fragment-level cancel runs execCancel and then the default handling.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		execCancel();
		super.onCancel(dialog);
	}

	private void cancel()
	{
		execCancel();
		super.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		Shared.orientationReset(activity);
		super.onDismiss(dialog);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// Runs when the fragment attaches, after setParams, so an activity implementing
			// PermissionRequestListener replaces any listener passed there.
			if (activity instanceof PermissionRequestListener)
				this.listener = (PermissionRequestListener)activity;
		}
		catch (ClassCastException ignored)
		{
		}
	}

	public void setOnTrackChangeListener(PermissionRequestListener listener)
	{
		this.listener = listener;
	}
}
