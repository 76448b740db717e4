/*
 * Shows a track's properties in an editable dialog and reports the user's choice back through
 * TrackChangeListener. The caller passes the track through setParams before showing;
 * onCreateDialog then reads it, fills the read-only statistics and wires the controls so width,
 * color, folder and track type are written into that same Track as soon as they change, while name
 * and color style are only applied in okClick. The OK, cancel, resume, confirmed delete, focus and
 * graph paths each end in a listener callback or activity start followed by a dismiss, and
 * onDismiss restores orientation. The isNew flag switches to a stricter mode: the back key and
 * outside touches do not close the dialog, the share box is shown, and the graph and focus icons
 * are hidden.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.Folder;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackColorAdapter;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.TrackTypeAdapter;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.text.NumberFormat;

public class DialogTrack extends DialogFragment implements DialogColor.ColorDialogListener {

	/**
	 * Callbacks fired by the dialog's action methods, each of which calls its callback and then
	 * dismisses. onAttach adopts the host activity as this listener when it implements the
	 * interface and none was set.
	 */
	public interface TrackChangeListener {
		boolean supportsTrackEdit();
		void onTrackChange(Track track, boolean share);
		void onTrackEdit(Track track);
		void onCancel(Track track);
		void onResume(Track track);
		void onTrackDelete(Track track);
		void onTrackFocus(Track track);
		void onTrackGeneralize(Track track);
	}
	
	/**
	 * Edited in place: the width, color, folder and type controls write straight into this object,
	 * so the caller's reference carries those changes even when the dialog is cancelled.
	 */
	private Track track;
	private boolean isNew;
	private boolean showStopped;
	private boolean resumed;
	/**
	 * Both buttons are shown unless setButtons turns them off before the dialog is built.
	 */
	private boolean resumeButton = true;
	private boolean deleteButton = true;
	private TextView txtName;
	private ImageView colors;
	private FrameLayout layoutRangeColors;
	private FrameLayout layoutRangeType;
	private Spinner spinColor;
	private TextView txtFolder;
	private TextView txtWidth;
	private FragmentActivity activity;
	private CheckBox chkShare;
	private TrackChangeListener listener;
	private TrackTypeAdapter trackTypeAdapter;

	/**
	 * Must be called before the dialog is shown, because onCreateDialog dereferences track; this
	 * overload leaves the stopped notice hidden.
	 */
	public void setParams(Track track, boolean isNew) {
		setParams(track, isNew, false);
	}

	public void setParams(Track track, boolean isNew, boolean showStopped) {
		this.track = track;
		this.isNew = isNew;
		this.showStopped = showStopped;
	}

	/**
	 * When true, a new track gets no Resume button at all, as onCreateDialog only adds it while
	 * resumed is false.
	 */
	public void setResumed(boolean resumed) {
		this.resumed = resumed;
	}

	public void setButtons(boolean resume, boolean delete) {
		resumeButton = resume;
		deleteButton = delete;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		activity = super.getActivity();
		// Locks orientation while the dialog is up. onDismiss releases it.
		Shared.orientationPreserve(activity);
		
		// Whole numbers for distance and altitude, e.g. 1234.6 is shown as 1235 plus any grouping
		// of the default locale; the same formatter switches to one decimal further down for
		// speed.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(0);
		
		final LayoutInflater inflater = LayoutInflater.from(activity);
		final View view = inflater.inflate(R.layout.dialog_track, null);

		
		txtName = (TextView)view.findViewById(R.id.txtName);

		// A new track shows its name only as a hint, so okClick can fall back to it when the field
		// is left empty.
		if (isNew) {
			txtName.setHint(track.getName());
		} else {
			txtName.setText(track.getName());
		}
		
		if (showStopped) {
			view.findViewById(R.id.txtTrackIsStopped).setVisibility(View.VISIBLE);
		}
		//
		// size of track
		//
		final SeekBar size = (SeekBar)view.findViewById(R.id.progSize);
		// The seek bar is offset by 5 so its zero means width 5: width 8 is progress 3, and
		// dragging to 10 gives setWidth(15).
		size.setProgress(track.getWidth() - 5);
		size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags update the track, so the initial setProgress above does not
				// write back.
				if (fromUser) {
					setWidth(progress + 5);				
				}
			}
		});
		txtWidth = (TextView)view.findViewById(R.id.txtSize);
		// Fills the label from the stored width; this also writes the same value back to the
		// track.
		setWidth(track.getWidth());
		//
		// colors list of categories and activities 
		//
		spinColor = (Spinner)view.findViewById(R.id.spinnerColor);
		final TrackColorAdapter adapter = new TrackColorAdapter(activity);
		spinColor.setAdapter(adapter);
		spinColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Position 0 shows the custom color swatch range, any other position shows the
				// type range instead.
				adapter.setSelected(position);
				setColorVisibility(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		// The spinner position is the color style's id, which okClick converts back with
		// TrackColor.fromId.
		spinColor.setSelection(track.getColorStyle().getId());
		//
		// track type
		//
		final Spinner spinType = (Spinner)view.findViewById(R.id.spinTrackType);
		// Track types are offered only when the configuration supports signs; otherwise the
		// spinner is hidden and trackTypeAdapter stays null, and setTrackType is only reached from
		// this spinner's listener.
		if (Shared.getConfig().supportsSigns()) {
			trackTypeAdapter = new TrackTypeAdapter(activity);
			spinType.setAdapter(trackTypeAdapter);
			spinType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
					setTrackType(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}
			});
			// New tracks start from the default type rather than what the track holds; the adapter
			// maps between type ids and spinner positions both ways.
			int type = isNew ? TrackType.defaultIntType() : track.getTrackType();
			spinType.setSelection(trackTypeAdapter.getSelectionIndex(type));
		} else {
			spinType.setVisibility(View.GONE);
		}
		//
		// track color
		//
		colors = (ImageView)view.findViewById(R.id.imgColor);
		// Applies the track's color to the swatch; tapping the color range opens DialogColor,
		// whose result arrives in onColorDialogReturn.
		setColor(track.getColor());

		layoutRangeColors = (FrameLayout)view.findViewById(R.id.rangeColors);
		layoutRangeColors.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectColor();
			}
		});
		layoutRangeType = (FrameLayout)view.findViewById(R.id.rangeType);
		//
		// folder and its path
		//
		final String dist = activity.getString(R.string.label_distance);
		txtFolder = (TextView)view.findViewById(R.id.txtFolder);
		// Runs setFolder, which for a new track in folder 0 first loads the last used folder.
		setFolder(track.getFolder());
		ImageView folder = (ImageView)view.findViewById(R.id.imgFolder);
		folder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectFolder();
			}
		});
		//
		// distance and point count
		//
		((TextView)view.findViewById(R.id.txtDist2d)).setText(String.format(dist, nf.format(track.getDistance())));
		((TextView)view.findViewById(R.id.txtPoints)).setText(Integer.toString(track.getPointCount()));
		//
		// altitude
		//
		((TextView)view.findViewById(R.id.txtAltMax)).setText(String.format(dist, nf.format(track.getAltitudeMax())));
		((TextView)view.findViewById(R.id.txtAltMin)).setText(String.format(dist, nf.format(track.getAltitudeMin())));
		((TextView)view.findViewById(R.id.txtAltAsc)).setText(String.format(dist, nf.format(track.getAltitudeAscent())));
		((TextView)view.findViewById(R.id.txtAltDiff)).setText(String.format(dist, nf.format(track.getAltitudeAscent() + track.getAltitudeDescent())));
		((TextView)view.findViewById(R.id.txtAltDesc)).setText(String.format(dist, nf.format(track.getAltitudeDescent())));
		//
		// speed
		//
		nf.setMinimumFractionDigits(1);
		nf.setMaximumFractionDigits(1);
		// Speeds are multiplied by 3.6 and shown with one decimal, e.g. 2.5 becomes 9.0.
		String speed = activity.getString(R.string.label_speed);
		((TextView)view.findViewById(R.id.txtSpeedMin)).setText(String.format(speed, nf.format(track.getSpeedMin() * 3.6)));
		((TextView)view.findViewById(R.id.txtSpeedAvg)).setText(String.format(speed, nf.format(track.getSpeed() * 3.6)));
		((TextView)view.findViewById(R.id.txtSpeedMax)).setText(String.format(speed, nf.format(track.getSpeedMax() * 3.6)));
		//
		// time and date (cannot be set)
		//
		((TextView)view.findViewById(R.id.txtTimeStart)).setText(new DateTime(track.getTime()).toShortDateTimeFormat(activity));
		// getTime splits the duration into hours, minutes and seconds and formats them with this
		// pattern.
		String duration = activity.getString(R.string.label_duration_time);
		((TextView)view.findViewById(R.id.txtTimeDur)).setText(getTime(track.getDuration(), duration));
		//
		// track selection
		//
		ImageView select = (ImageView)view.findViewById(R.id.imgSelectTrack);
		// Focus and graph icons need a saved track, so both are hidden for a new one.
		if (isNew) {
			select.setVisibility(View.GONE);
		} else {
			select.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					setFocus();
				} 
			});
		}
		//
		// gragh button
		//
		ImageView imgGragh = (ImageView)view.findViewById(R.id.imgGragh);
		if (isNew) {
			imgGragh.setVisibility(View.GONE);
		} else {
			imgGragh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showGragh();
				}
			});
		}
		//
		// generalize button
		//
		Button btnGeneralize = (Button)view.findViewById(R.id.btnGeneralize);
		// The generalize button is always hidden in this dialog.
		btnGeneralize.setVisibility(View.GONE);
		//
		// sharing
		//
		chkShare = (CheckBox)view.findViewById(R.id.chkShare);
		// Sharing is offered only for a new track; okClick passes the box state to onTrackChange.
		if (isNew) {
			chkShare.setVisibility(View.VISIBLE);
		} else {
			chkShare.setVisibility(View.GONE);
		}
		//
		// dialog builder
		//
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setCancelable(false);

		//
		// setnavigation buttons
		//
		Button btnOk = (Button)view.findViewById(R.id.button_ok);
		Button btnCancel = (Button)view.findViewById(R.id.button_cancel);
		Button btnDelete = (Button)view.findViewById(R.id.button_delete);
		// Cancel starts hidden and delete starts INVISIBLE, which keeps its space in the layout;
		// the branches below decide what is shown.
		btnCancel.setVisibility(View.GONE);
		btnDelete.setVisibility(View.INVISIBLE);

		//
		// disable back key for new
		// 
		if (isNew) {
			// For a new track the back key's ACTION_UP is consumed so it cannot close the dialog;
			// together with setCancelable(!isNew) below this forces an explicit button choice.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			        if ( (keyCode ==  android.view.KeyEvent.KEYCODE_BACK)) { 
			            if (event.getAction() == KeyEvent.ACTION_UP) {
			                return true;
			            } else {
			                return false;
			            }
			        }
					return false;
				}
			});
		}

	    btnOk.setText(android.R.string.ok);
	    btnOk.setOnClickListener(new View.OnClickListener() {
	       public void onClick(View v) {
	    	   okClick();
	       }
	    });
		// The title icon is a drawable named from the adventure type, or the activity type when
		// that is 0, plus difficulty: adventure 0, activity 3, difficulty 1 gives
		// activity_3_1_adv_loc; getIdentifier returns 0 when no such drawable exists.
		int activityType = track.getAdventureType();
		activityType = activityType == 0 ? track.getActivityType() : activityType;
	    String resIdentifier = "activity_" + activityType + "_" + 
	    		track.getTypeDifficulty() + "_adv_loc";
	    int imageResource = activity.getResources().getIdentifier(resIdentifier, "drawable", 
	    		activity.getPackageName());
	    int iconName = imageResource;
	    
	    builder.setCustomTitle(DialogHelper.setDialogTitle(inflater, iconName, track.getName()));

		final AlertDialog dialog = builder.create();

		// New track with resume allowed: a Resume button appears only if not yet resumed,
		// otherwise the second button stays hidden; in every other case it becomes Cancel.
		if (isNew && resumeButton) {
		    if (!resumed) {
			    btnCancel.setText(R.string.label_resume);
			    btnCancel.setVisibility(View.VISIBLE);
			    btnCancel.setOnClickListener(new View.OnClickListener() {
			       public void onClick(View v) {
			    	   resume();
			    	   dialog.dismiss();
			       }
			    });
		    }
		} else {
		    btnCancel.setText(R.string.label_cancel);
		    btnCancel.setVisibility(View.VISIBLE);
		    btnCancel.setOnClickListener(new View.OnClickListener() {
		       public void onClick(View v) {
		    	   cancel();
		    	   dialog.dismiss();
		       }
		    });
		}

		// Delete only asks for confirmation; delete() returns false so this dialog stays open
		// until the user answers Yes.
		if (deleteButton) {
		    btnDelete.setText(R.string.label_delete);
			btnDelete.setVisibility(View.VISIBLE);
			btnDelete.setOnClickListener(new View.OnClickListener() {
			      @Override
			      public void onClick(View v) {
			    	  if (delete()) {
			    		  dialog.dismiss();
			    	  }
			      }
			});
		}
		// These override the builder's setting, so only an existing track can be dismissed by back
		// key or outside touch.
		dialog.setCancelable(!isNew);
		dialog.setCanceledOnTouchOutside(!isNew); 
		Window dialogWindow = dialog.getWindow();
		if (dialogWindow != null) {
			dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		return dialog;
	}

	/**
	 * The folder chooser reports through the callback, which stores the choice on the track and
	 * updates the path text.
	 */
	private void selectFolder() {
		DialogFolder folder = new DialogFolder();
		folder.setParams(
			track.getFolder(), 
			new DialogFolder.FolderSelectedListener() {
				@Override public void onFolderSelected(Folder selected) {
					setFolder(selected);
				}
		});
		folder.show(activity.getSupportFragmentManager(), "SelectFolder");
	}

	/**
	 * Folder id 0 on a new track is replaced by the last saved folder, which okClick saves again
	 * via savelastFolder, so new tracks start in the previously chosen folder.
	 */
	private void setFolder(Folder folder) {
		if (isNew && folder.getId() == 0)
		{
			folder.loadLastFolder();
		}
		track.setFolder(folder);
		txtFolder.setText(track.getFolder().getFullPath());
	}

	private void setTrackType(int position) {
		int type = trackTypeAdapter.getSelectionId(position);
		track.setTrackType(type);
	}

	/**
	 * Position 0 shows the color range and hides the type range; any other position does the
	 * reverse.
	 */
	private void setColorVisibility(int position) {
		boolean category = position == 0;
		layoutRangeColors.setVisibility(category ? View.VISIBLE : View.GONE);
		layoutRangeType.setVisibility(category ? View.GONE : View.VISIBLE);
	}
	/**
	 * Reports the resume choice and closes; edits already made on the track stay on the object.
	 */
	private void resume() {
		if (listener != null) {
			listener.onResume(track);
		}
		super.dismiss();
	}
	private void cancel() {
		if (listener != null) {
			listener.onCancel(track);
		}
		super.dismiss();
	}

	/**
	 * Opens a Yes/No confirmation and returns at once; the deletion itself runs in deleteInner
	 * only after Yes.
	 */
	private boolean delete() {
		View title = DialogHelper.setDialogTitle(activity.getLayoutInflater(), R.drawable.ic_launcher, activity.getString(R.string.app_name));
		new AlertDialog.Builder(activity)
		.setCustomTitle(title)
		.setMessage(activity.getString(R.string.msg_delete_track, track.getName()))
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteInner();
			}
		})
		.setNegativeButton(android.R.string.no, null)
		.show();
		return false;
	}

	/**
	 * Any exception from the listener is caught, so the dialog is still dismissed.
	 */
	private void deleteInner() {
		if (listener != null) {
			try {
				listener.onTrackDelete(track);
			} catch (Exception ex) {				
			}
		}
		super.dismiss();
	}
	/**
	 * DialogColor reports back through this fragment's onColorDialogReturn, which calls setColor.
	 */
	private void selectColor() {
		DialogColor dlg = new DialogColor();
		dlg.setOnColorChangeListener(this);
		dlg.setParameters(activity, track.getColor());
		dlg.show(activity.getFragmentManager(), "ColorChange");
	}

	/**
	 * Stores the width on the track first, then formats the label from the stored value.
	 */
	private void setWidth(int width) {
		track.setWidth(width);
		txtWidth.setText(String.format(activity.getString(R.string.label_width), track.getWidth()));
	}

	private void setColor(int color) {
		track.setColor(color);
		colors.setImageDrawable(new ColorDrawable(color));
		colors.invalidate();
	}
	
	/**
	 * Only a saved track with a non-zero id opens the graph; its id and name go as the track_id
	 * and track_name extras, and the dialog closes after the activity starts.
	 */
	private void showGragh() {
		if (track != null && track.getId() != 0) {
			Intent intent = new Intent(activity, ActivityTrackGragh.class);
			intent.putExtra("track_id", track.getId());
			intent.putExtra("track_name", track.getName());
			super.startActivity(intent);
			super.dismiss();
		}
	}

	/**
	 * A hidden track is made visible both in memory and in the tracks table before the listener
	 * focuses it; a new track then keeps the dialog open, an existing one closes it.
	 */
	private void setFocus() {
		if (!track.isVisible()){
			track.invertVisibility();
			SqlDatabase adb = Database.openAdventuresWriteble();
			adb.execSQL("update tracks set visible = 1 where _id = " + track.getId());
			adb.close();
		}

        if (listener != null) {
        	listener.onTrackFocus(track);
        }

        if (isNew) {
        	return;
        }
		super.dismiss();
	}

	/**
	 * The value is split as seconds. For example, 3725 gives 1 h, 2
	 * min, 5 s, which are passed to msg in the order hr, min, sec.
	 */
	private String getTime(long seconds, String msg) {
		int sec = (int)(seconds % 60);
		seconds /= 60;
		int min = (int)(seconds % 60);
		seconds /= 60;
		int hr = (int)seconds; 
		// hr is not wrapped at 24, so 90000 seconds gives 25 h, 0 min, 0 s.
		return String.format(msg, hr, min, sec);
	}

	/**
	 * Validates the name, applies name and color style to the track, remembers its folder for the
	 * next new track, then reports the result and closes.
	 */
	private void okClick() {
		String name = txtName.getText().toString();
		if (isNew && name.length() == 0) {
			name = txtName.getHint().toString();
		}
		// An empty name, also after the hint fallback, shows an alert and leaves the dialog open.
		if (name.length() == 0) {
			View title = DialogHelper.setDialogTitle(activity.getLayoutInflater(), R.drawable.ic_launcher, activity.getString(R.string.app_name));
			new AlertDialog.Builder(activity)
			.setCustomTitle(title)
			.setMessage(R.string.alert_name)
			.setPositiveButton(android.R.string.ok, null)
			.show();

			return;
		}

		track.setName(name);
		// The spinner position is turned back into a color style, matching the setSelection in
		// onCreateDialog.
		track.setColorStyle(Shared.TrackColor.fromId(spinColor.getSelectedItemPosition()));
		track.getFolder().savelastFolder();
		
		if (listener != null) {
	       	listener.onTrackChange(track, chkShare.isChecked());
		}
		super.dismiss();
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Releases the orientation lock taken in onCreateDialog on every dismiss path.
		Shared.orientationReset(activity);
		super.onDismiss(dialog);
	}

	@Override
	public void onColorDialogReset() {
	}
	/**
	 * Receives the color chosen in DialogColor and applies it to both track and swatch.
	 */
	@Override
	public void onColorDialogReturn(int color) {
		setColor(color);
	}
	/**
	 * A listener set here wins over the host activity, because onAttach only fills listener while
	 * it is still null.
	 */
	public void setOnTrackChangeListener(TrackChangeListener listener) {
		this.listener = listener;
	}
	private void raiseTrackEdit() {
		if (listener != null) {
			listener.onTrackEdit(track);
		}
		super.dismiss();
	}
	/**
	 * Package-private so GeneralizeClickListener can trigger it; notifies the listener, then
	 * closes.
	 */
	final void raiseTrackGeneralize() {
		if (listener != null) {
			listener.onTrackGeneralize(track);
		}
		super.dismiss();
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	    try {
	    	if (context instanceof TrackChangeListener) {
		    	if (listener == null) {
		    		listener = (TrackChangeListener)context;
		    	}
	    	}
	    } catch (ClassCastException e) {
	    }
	}
}
