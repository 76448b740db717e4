/*
 * Builds and shows an AlertDialog that is either owned by the current activity or, when none is
 * available, shown as a system overlay window. The constructor decides which mode applies and sets
 * valid only when a usable context exists; otherwise show() does nothing. Callers set the title,
 * message and button texts as resource ids or strings, in any order, before show(). show()
 * resolves them in validateParams, attaches only buttons that have text, and starts an optional
 * auto-close timer. Each button first closes the dialog and then forwards to the listener if one
 * is set.
 */
package sollerix.lib.utils;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityStart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class SystemDialog {

	//region Fields
	private Context context;
	/**
	 * Null when no activity could be found; the dialog is then shown as an overlay window, which
	 * needs the overlay permission.
	 */
	private Activity activity;
	private boolean valid, isMessage;
	/**
	 * When nonzero, these resource ids override the matching string fields at show().
	 */
	private int titleId, messageId, positiveMessageId, negativeMessageId, neutralMessageId;
	/**
	 * Zero means the dialog stays open until a button is pressed or close() is called.
	 */
	private int milliSeconds;
	private String message, title;
	private String positiveMessage, negativeMessage, neutralMessage;
	private Handler timer;
	private DialogMessageInterface listener;
	private LayoutInflater inflater;
	private AlertDialog dialog;
	private ContextThemeWrapper wrapper;
	private View view;
	private Runnable timerAction;
	//endregion

	//region Constructors
	public SystemDialog(){
		this(AppBase.context(), 0);
	}

	public SystemDialog(Context context){
		this(context, 0);
	}

	public SystemDialog(int layoutId){
		this(AppBase.context(), layoutId);
	}

	public SystemDialog(Context context, int layoutId){
		if(context == null){
			context = AppBase.context();
		}

		Shared.AppActivityType activityType = AppBase.getAppActivityType();
		activity = AppBase.getActivity();
		// With no current activity, the activity type picks which screen's instance owns the
		// dialog; type None leaves activity null.
		if(activity == null && activityType != Shared.AppActivityType.None){
			activity = activityType == Shared.AppActivityType.Start ?
					ActivityStart.instance() :
					ActivityMap.instance()
			;
		}

		if(activity == null){
			if(context == null){
				return;
			}else{
				this.context = context;
			}
			// Above Android 5.1 an overlay needs the draw-over-other-apps permission; without it
			// the constructor returns early and valid stays false.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
				if(!Settings.canDrawOverlays(context)){
					return;
				}
			}
		} else {
			this.context = activity;
		}

		wrapper = new ContextThemeWrapper(context, R.style.AppTheme);
		inflater = (LayoutInflater) wrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A layout id of 0, or an inflation that yields null, means a plain text message instead
		// of a custom view.
		if(layoutId == 0){
			isMessage = true;
		}else{
			view = inflater.inflate(layoutId, null);
			if(view == null){
				isMessage = true;
			}
		}

		valid = true;
	}

	//endregion

	//region Methods
	public void setTimeOut(int seconds){
		// For example, 5 seconds becomes 5000 ms; 0 turns the timeout off.
		milliSeconds = seconds * 1000;
	}

	public void show(){
		if(!valid){
			return;
		}

		AlertDialog.Builder builder = null;
		this.validateParams();
		if(activity == null){
			builder = new AlertDialog.Builder(wrapper);
		}else{
			builder = new AlertDialog.Builder(activity);
		}

		// validateParams sets isMessage whenever the message is non-empty, so a message replaces
		// the custom view even if a layout was inflated.
		if(isMessage){
			builder.setMessage(message);
		}else{
			if(view != null) {
				builder.setView(view);
			}
		}
		boolean hasButton = false;
		if(positiveMessage.length() > 0){
			builder.setPositiveButton(positiveMessage, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					raisePositive();
				}
			});
			hasButton = true;
		}

		if(negativeMessage.length() > 0){
			builder.setNegativeButton(negativeMessage, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					raiseNegative();
				}
			});
			hasButton = true;
		}

		if(neutralMessage.length() > 0){
			builder.setNeutralButton(neutralMessage, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					raiseNeutral();
				}
			});
			hasButton = true;
		}

		builder.setCustomTitle(DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, title));
		builder.setCancelable(false);

		try {
			dialog = builder.create();
		} catch (Exception e) {
			return;
		}

		if(hasButton){
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
		}

		// Without an owner activity, the window is given the overlay type from
		// getModalLayoutParam.
		if(activity == null){
			dialog.getWindow().setType(getModalLayoutParam());
		}else{
			dialog.setOwnerActivity(activity);
		}

		dialog.show();
		this.setTimeout();
	}

	private void setTimeout(){
		if(milliSeconds == 0){
			return;
		}

		timerAction = new Runnable() {
			@Override
			public void run() {
				close();
			}
		};
		// The main looper is used so that close() runs on the UI thread, whichever thread called
		// show().
		timer = new Handler(Looper.getMainLooper());
		timer.postDelayed(timerAction, milliSeconds);
	}
	//endregion

	//region Messages
	public void setTitle(int id){
		titleId = id;
	}

	public void setTitle(String message){
		title = message;
	}

	public void setMessage(int id){
		messageId = id;
	}

	public void setMessage(String message){
		this.message = message;
	}

	public void setButtons(int positiveId){
		this.setButtons(positiveId, 0, 0);
	}

	public void setButtons(int positiveId, int negativeId){
		this.setButtons(positiveId, negativeId, 0);
	}

	public void setButtons(int positiveId, int negativeId, int neutralId){
		positiveMessageId = positiveId;
		negativeMessageId = negativeId;
		neutralMessageId = neutralId;
	}

	public void setButtons(String positive){
		this.setButtons(positive, "", "");
	}

	public void setButtons(String positive, String negative){
		this.setButtons(positive, negative, "");
	}

	public void setButtons(String positive, String negative, String neutral){
		positiveMessage = validateString(positive);
		negativeMessage = validateString(negative);
		neutralMessage = validateString(neutral);
	}

	private String validateString(String message){
		return message == null ?  "" : message;
	}

	/**
	 * Button texts are resolved before the message check, so a non-empty message with no positive
	 * text gets the default OK label. For example, setting only a message yields a single OK
	 * button. A null title falls back to the app name.
	 */
	private void validateParams(){
		if(positiveMessageId != 0){
			positiveMessage = context.getString(positiveMessageId);
		}
		if(positiveMessage == null){
			positiveMessage = "";
		}
		if(negativeMessageId != 0){
			negativeMessage = context.getString(negativeMessageId);
		}
		if(negativeMessage == null){
			negativeMessage = "";
		}
		if(neutralMessageId != 0){
			neutralMessage = context.getString(neutralMessageId);
		}
		if(neutralMessage == null){
			neutralMessage = "";
		}
		if(messageId != 0){
			message = context.getString(messageId);
		}
		if(message == null){
			message = "";
		}
		if(message.length() > 0){
			isMessage = true;
			if(positiveMessage.length() == 0){
				positiveMessage = context.getString(R.string.label_ok);
			}
		}
		if(titleId != 0){
			title = context.getString(titleId);
		}
		if(title == null){
			title = context.getString(R.string.app_name);
		}
	}
	//endregion

	//region Close
	public void close(){
	    // Cancels any pending timeout so it does not call close() later; a second call finds both
	    // timer and dialog null and does nothing.
	    if(timer != null){
	    	try {
				timer.removeCallbacks(timerAction);
			} catch (Exception e) {

			}
	    	timer = null;
	    	timerAction = null;
	    }
		if(dialog == null){
			return;
		}
		dialog.dismiss();
		dialog = null;
	}
	//endregion

	//region Utils
	public boolean isValid() {
		return valid;
	}

	public View getView(){
		return view;
	}
	//endregion

	//region Interface
	private void raisePositive(){
		// The dialog is closed before the listener is notified; the other two raise methods follow
		// the same order.
		this.close();
		if(listener == null){
			return;
		}
		listener.onPositive();
	}

	private void raiseNegative(){
		this.close();
		if(listener == null){
		    return;
		}
		listener.onNegative();
    }

	private void raiseNeutral(){
		this.close();
		if(listener == null){
			return;
		}
		listener.onNeutral();
	}

	public void setOnDialogMessageListener(DialogMessageInterface listener) {
		this.listener = listener;
	}

	private int getModalLayoutParam(){
		// TYPE_APPLICATION_OVERLAY from Android 8.0 on, and TYPE_PHONE before it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}else{
			return WindowManager.LayoutParams.TYPE_PHONE;
		}
	}

	public interface DialogMessageInterface {
		public abstract void onPositive();

		public abstract void onNegative();

		public abstract void onNeutral();
	}
	//endregion
}
