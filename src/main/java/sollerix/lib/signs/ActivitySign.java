/*
 * Edits one sign post: getArgs either loads an existing sign by id or builds a new one at a GPS or
 * cross point taken from the intent. onCreate then fills the name, English name, comment, height
 * and placement fields and the SignControl from that sign. getArgs must run before any code that
 * reads sign, and the loaded flag, set last in onCreate, stops the setText calls made during setup
 * from marking the form dirty. Direction taps open dialogs that edit the sign's items (Simple) or
 * child signs (Complex). Save may first ask whether to use the projected point, delete removes the
 * sign with its children, and leaving with unsaved edits asks for confirmation.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.controls.SignControl;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.signs.autocomplete.AutoCompleteView;
import sollerix.lib.signs.autocomplete.AutoCompleteWatcher;
import sollerix.lib.signs.autocomplete.SearchData;
import sollerix.lib.signs.work.SignReminder;
import sollerix.lib.signs.work.WorkItemTypes;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

public class ActivitySign extends ActivityWorkPhoto implements SignControl.SignControlOnClickListener {

	/**
	 * Intent extra keys read by getArgs: a tracking flag, the adventure and sign ids, and two
	 * TrackPoint parcelables.
	 */
	public final static String ARGS_TRACKING = "args_tracking";
	public final static String ARGS_ADVENTURE_ID = "args_adventure_id";
	public final static String ARGS_SIGN_ID = "args_sign_id";
	public final static String ARGS_SIGN_POINT_GPS = "args_sign_point_gps";
	public final static String ARGS_SIGN_POINT_CROSS = "args_sign_point_cross";

	private SignControl signControl;

	private TextView txtComment;
	private AutoCompleteView txtName;
	private AutoCompleteView txtNameEn;
	private TextView txtHeight;

	private Sign sign;

	/**
	 * Sentinel that onCreate overwrites at once. currentOrientation is static, so every instance
	 * shares it, and preserveOrientation locks the screen to it.
	 */
	private static final int NO_ORIENTATION = 1000000;
	private static int currentOrientation = NO_ORIENTATION;

	/**
	 * Set by field watchers once loaded is true and directly by child edits; closeWithResult reads
	 * it to decide whether to confirm leaving.
	 */
	private boolean dirty;
	private boolean loaded;
	private Menu menu;

	/**
	 * Both start true and getArgs clears each one whose point extra is missing; they decide which
	 * entries the location spinner offers.
	 */
	private boolean gps = true;
	private boolean cross = true;

	/**
	 * True only when the sign was built from a point rather than loaded by id. It hides the delete
	 * action and drops the keep-current-point choice.
	 */
	private boolean isNew;
	private TrackPoint pointGps;
	private TrackPoint pointCross;

	/**
	 * Entries of the location spinner, separate from the local list used for the placement
	 * spinner.
	 */
	private WorkItemTypes.Items items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);

		super.setContentView(R.layout.activity_sign);

		currentOrientation = Shared.getOrientation(this);
		super.setTitle(R.string.app_name);
		super.setHomeButtonEnabled(true);

		this.signControl = super.findViewById(R.id.signControl);
		this.signControl.setSupportsPhoto(true);
		this.signControl.setOnSignControlOnClickListener(this);

		// A watcher's onChange(text) copies its text into the other name field, so picking either
		// name fills its pair; onChange() with no text only marks the form dirty.
		this.txtName = this.createAutoComplete(R.id.txtName, SearchData.SearchType.Native, new AutoCompleteWatcher.ChangeListener() {
			@Override
			public void onChange(String text) {
				txtNameEn.setText(text);
			}

			@Override
			public void onChange() {
				setDirty();
			}
		});

		this.txtNameEn = this.createAutoComplete(R.id.txtNameEn, SearchData.SearchType.English, new AutoCompleteWatcher.ChangeListener() {
			@Override
			public void onChange(String text) {
				txtName.setText(text);
			}

			@Override
			public void onChange() {
				setDirty();
			}
		});

		this.txtComment = super.findViewById(R.id.txtComment);
		this.txtHeight = super.findViewById(R.id.txtHeight);
		TextWatcher dirtyWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setDirty();
			}
		};
		this.txtComment.addTextChangedListener(dirtyWatcher);
		this.txtHeight.addTextChangedListener(dirtyWatcher);

		Spinner spinnerWhere = super.findViewById(R.id.spinWhere);
		// Placement positions 0 to 3 (tree, pole, power pole, rock) are passed to setPosition and
		// stored with sign.setWhere. setPosition ignores calls while sign is still null.
		WorkItemTypes.Items items = WorkItemTypes.Items.create();
		items.add(0, this.getString(R.string.label_mark_on_tree));
		items.add(1, this.getString(R.string.label_mark_on_pole));
		items.add(2, this.getString(R.string.label_mark_on_pole_power));
		items.add(3, this.getString(R.string.label_mark_on_rock));

		WorkItemTypes tipAdapter = new WorkItemTypes(this, items);
		spinnerWhere.setAdapter(tipAdapter);
		spinnerWhere.setSelection(1);
		spinnerWhere.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setPosition(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// getArgs returns false with no intent, or with neither a sign id nor any point; the form
		// then stays empty and sign stays null.
		if (this.getArgs()) {

			this.signControl.setType(this.sign.getType());
			for (Sign child : this.sign.getSigns()) {
				this.signControl.add(child);
			}

			this.txtName.setText(this.sign.getName());
			this.txtNameEn.setText(this.sign.getNameEn());
			this.txtComment.setText(this.sign.getComment());
			this.txtHeight.setText(Integer.toString(this.sign.getHeight()));
			spinnerWhere.setSelection(this.sign.getWhere());

			this.setPic(this.sign.getPhoto());

			if (this.sign.getType() == Sign.Type.Simple) {
				this.signControl.validate(this.sign);
			}

			// Keys match what setTrackPoint interprets: 0 keeps the stored point and is offered
			// only for an existing sign, 1 is GPS, 2 is cross. Each entry appears only if its
			// point exists.
			this.items = WorkItemTypes.Items.create();

			if (!this.isNew) {
				this.items.add(0, this.getString(R.string.point_stop));
			}
			if (this.gps) {
				this.items.add(1, this.getString(R.string.point_gps));
			}

			if (this.cross) {
				this.items.add(2, this.getString(R.string.point_cross));
			}

			if (this.items.size() == 0) {
				super.findViewById(R.id.framePoint).setVisibility(View.GONE);
			} else {
				WorkItemTypes tipAdapterPoints = new WorkItemTypes(this, this.items);
				Spinner spinnerPoints = super.findViewById(R.id.spinLocationType);
				spinnerPoints.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// This spinner exists only after getArgs succeeded, so sign is set when
						// setTrackPoint runs.
						setTrackPoint(id);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
				spinnerPoints.setAdapter(tipAdapterPoints);
			}
		}

		super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		this.preserveOrientation();

		this.loaded = true;
		this.setupMenu();
	}

	private void setPosition(int where) {

		if (this.sign == null) return;
		this.sign.setWhere(where);
	}

	// id 0 keeps the current point, 1 prefers GPS, 2 prefers the cross; falls back to the other one
	private void setTrackPoint(long id) {

		if (id == 0) return;
		TrackPoint point = null;
		if (id == 1) {
			point = this.pointGps;
		} else {
			point = this.pointCross;
		}
		// Fallback example: id 2 with no cross point but a GPS point assigns the GPS point; with
		// neither point the sign is left unchanged.
		if (point == null) {
			if (id == 1) {
				point = this.pointCross;
			} else {
				point = this.pointGps;
			}
		}
		if (point == null) return;

		this.sign.setPoint(point);
	}

	private void setDirty() {

		// Text changes made by onCreate while filling the fields arrive before loaded is true and
		// are ignored here.
		if (!this.loaded) return;
		this.dirty = true;
	}

	private void setupMenu() {

		// Called from both onCreate and onCreateOptionsMenu because either may run first;
		// whichever runs before the other has the menu and the sign state returns early.
		if (this.menu == null) return;
		this.menu.findItem(R.id.action_delete_data).setVisible(!this.isNew);
	}

	private AutoCompleteView createAutoComplete(int id, SearchData.SearchType type, AutoCompleteWatcher.ChangeListener listener) {

		AutoCompleteView ctl = super.findViewById(id);
		// The watcher is given the view and its search type so suggestions come from the matching
		// language list.
		ctl.addTextChangedListener(new AutoCompleteWatcher(type, this, ctl, listener));

		return ctl;
	}

	private boolean getArgs() {

		Intent intent = super.getIntent();
		if (intent == null) return false;

		boolean tracking = intent.getBooleanExtra(ARGS_TRACKING, false);
		long signPostId = intent.getLongExtra(ARGS_SIGN_ID, 0);
		long adventureId = intent.getLongExtra(ARGS_ADVENTURE_ID, 0);
		// A new sign gets track id -1 when opened while tracking and 0 otherwise.
		long trackId = tracking ? -1 : 0;

		this.pointGps = intent.getParcelableExtra(ARGS_SIGN_POINT_GPS);
		if (this.pointGps == null) this.gps = false;
		this.pointCross = intent.getParcelableExtra(ARGS_SIGN_POINT_CROSS);
		if (this.pointCross == null) this.cross = false;

		// A sign id takes precedence over the points. The points stay in the fields so the
		// location spinner can still move the loaded sign.
		if (signPostId != 0) {
			this.sign = new Sign(signPostId);
			this.sign.loadDetails();
			super.setSubtitle(this.sign.getName());
			return true;
		}

		// GPS is preferred over the cross point as the starting position of a new sign.
		TrackPoint point = (this.pointGps != null) ? this.pointGps : this.pointCross;
		if (point == null) return false;

		this.isNew = true;

		this.sign = new Sign(Shared.getConfig().signType(), adventureId, point);
		this.sign.setTrackId(trackId);

		// A new sign in an adventure is named after it plus the next count: with three signs
		// already stored under that adventure, the name becomes the adventure name followed by " -
		// 4". Without an adventure name the sign gets no default name.
		if (adventureId > 0) {
			Adventure adv = new Adventure(adventureId);
			String advName = adv.getName();
			if (advName != null && advName.length() > 0) {
				SqlDatabase db = Database.openSecondReadable();
				String sql = "select count(_id) from signs where adv_id = " + adventureId;
				Cursor cur = db.rawQuery(sql, null);
				if (cur.moveToFirst()) {
					advName += " - " + (cur.getInt(0) + 1);
				}
				cur.close();
				db.close();
				this.sign.setName(advName);
			}
		}

		super.setSubtitle(R.string.sign_add_pole);

		return true;
	}

	private void onChildSave(Sign sign) {

		// Child edits set dirty directly. They can only happen after loading, so the loaded check
		// in setDirty is not needed here.
		this.sign.saveSign(sign);
		this.signControl.add(sign);
		super.hideKeyboard();

		this.dirty = true;
	}

	private void onChildDelete(Sign sign) {

		this.sign.deleteSign(sign);
		this.signControl.remove(sign);
		super.hideKeyboard();

		this.dirty = true;
	}

	private void onChildValidate(Sign sign, Sign.Direction point) {

		this.signControl.validate(this.sign);
		super.hideKeyboard();

		this.dirty = true;
	}

	private boolean delete() {

		// With no sign, or a sign never stored (id 0), there is nothing to delete. Returning true
		// still consumes the menu event.
		if (this.sign == null) return true;
		final long id = this.sign.getId();
		if (id == 0) return true;

		LayoutInflater inflater = super.getLayoutInflater();
		View title = DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.app_name));

		AlertDialog popup = new AlertDialog.Builder(this)
				.setMessage("\n" + super.getString(R.string.msg_delete_sign_post) + "\n")
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						deleteInner(id);
					}
				}).setNegativeButton(R.string.label_no, null)
				.setCustomTitle(title)
				.setCancelable(false)
				.create();

		popup.setCancelable(false);
		popup.setCanceledOnTouchOutside(false);

		popup.show();

		return true;
	}

	private void deleteInner(long id) {
		SqlDatabase database = Database.openSecondWriteble();
		// Removes the sign row, every row whose parent is this sign, and this sign's item rows.
		// The map is then refreshed and the form closes with RESULT_OK.
		database.execSQL("delete from signs where _id = " + id + " or parent = " + id);
		database.execSQL("delete from sign_items"  + " where sign_id = " + id);
		database.close();
		ActivityMap.refreshSigns();
		super.closeForm(Activity.RESULT_OK);
	}

	private boolean save() {

		// A blank name after trimming shows a message, focuses the field and keeps the form open.
		final String name = this.txtName.getText().toString().trim();
		if (name.length() == 0) {
			super.showMessage(R.string.alert_name);
			this.txtName.requestFocus();
			return true;
		}

		// The distance is computed only when the configured type is Complex and both the real and
		// projected points exist; otherwise it is 0 and saving goes straight through.
		double diff = (Shared.getConfig().signType() == Sign.Type.Complex && this.sign.getPoint() != null && this.sign.getProjectedPoint() != null) ? this.sign.getPoint().distanceTo(this.sign.getProjectedPoint()) : 0;

		if (diff > 0) {

			LayoutInflater inflater = super.getLayoutInflater();
			View title = DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.app_name));

			// The user chooses the projected point, the real point, or cancel; cancel leaves the
			// form open with nothing saved.
			AlertDialog popup = new AlertDialog.Builder(this)
					.setMessage("\n" + super.getString(R.string.msg_sign_projected_point, diff) + "\n")
					.setPositiveButton(R.string.label_projected_point, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							saveProjected(name);
						}
					}).setNegativeButton(R.string.label_real_point, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							saveInner(name);
						}
					}).setNeutralButton(R.string.label_cancel, null)
					.setCustomTitle(title)
					.setCancelable(false)
					.create();

			popup.setCancelable(false);
			popup.setCanceledOnTouchOutside(false);

			popup.show();
		} else {

			this.saveInner(name);
		}

		return true;
	}

	private void saveProjected(String name) {
		// Replaces the sign's point with its projected point before the normal save.
		this.sign.useProjectedPoint();

		this.saveInner(name);
	}

	private void saveInner(String name) {
		this.sign.setName(name);
		this.sign.setNameEn(this.txtNameEn.getText().toString());
		this.sign.setComment(this.txtComment.getText().toString());
		// Height must parse as an integer; a blank or non-numeric field keeps the form open.
		int height;
		try {
			height = Integer.parseInt(this.txtHeight.getText().toString());
		} catch (NumberFormatException e) {
			this.txtHeight.requestFocus();
			return;
		}
		this.sign.setHeight(height);

		// The follow-up steps run only when save returns non-zero: the names go into the
		// suggestion data, the map and reminder are refreshed, and the form closes. Otherwise the
		// form stays open.
		if (this.sign.save() != 0) {

			SearchData.add(this.sign.getName(), this.sign.getNameEn());
			ActivityMap.refreshSigns();
			SignReminder.reset();

			super.closeForm(Activity.RESULT_OK);
		}
	}

	private boolean closeWithResult() {

		// With unsaved edits, yes closes without saving and no stays on the form. A clean form
		// closes at once.
		if (this.dirty) {
			LayoutInflater inflater = super.getLayoutInflater();
			View title = DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, super.getString(R.string.app_name));

			new AlertDialog.Builder(this)
					.setMessage("\n" + super.getString(R.string.msg_exit_save) + "\n")
					.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							closeFormInner();
						}
					}).setNegativeButton(R.string.label_no, null)
					.setCustomTitle(title)
					.show();

			return true;
		}

		this.resetOrientation();
		super.closeForm();

		return true;
	}

	private void closeFormInner() {

		super.closeForm();
	}

	@Override
	protected boolean onBackKey() {
		// The back key and the home button both go through the same dirty check.
		return this.closeWithResult();
	}

	//region Pole posts
	@Override
	public void onClick(int degrees) {

		super.hideKeyboard();

		// The tapped angle is turned into a direction whose letter id labels the child dialog.
		final Sign.Direction point = Sign.Direction.fromDegrees(degrees);
		int id = point.getLetterId();

		// A Simple sign edits its own items for that angle and is validated again after saving. A
		// Complex sign edits the child sign at that angle, or creates a new Simple child with that
		// direction and this sign as parent.
		if (this.sign.getType() == Sign.Type.Simple) {
			DialogSignItems dialog = new DialogSignItems();
			dialog.setParams(this.sign, degrees);

			dialog.setOnDialogSignListener(new DialogSignItems.DialogSignListener() {
				@Override
				public void onSave(Sign sign, Sign.Direction point) {
					onChildValidate(sign, point);
				}
			});

			dialog.show(getSupportFragmentManager(), "Sign");
		} else {
			boolean newSign = false;
			Sign post = this.sign.getSigns().getSign(degrees);
			if (post == null) {
				newSign = true;
				post = new Sign(Sign.Type.Simple, 0, null);
				post.setDirection(degrees);
				post.setParentId(this.sign.getId());
			}

			DialogSign dialog = new DialogSign();
			dialog.setParams(post, newSign, id);

			dialog.setOnDialogSignListener(new DialogSign.DialogSignListener() {
				@Override
				public void onSave(Sign sign) {
					onChildSave(sign);
				}

				@Override
				public void onDelete(Sign sign) {
					onChildDelete(sign);
				}
			});
			dialog.show(getSupportFragmentManager(), "Sign");
		}
	}
	//endregion

	//region Photo
	@Override
	public void onPhotoRequest() {

		// The screen is locked to the orientation recorded in onCreate before the base class opens
		// the picture source.
		this.preserveOrientation();

		super.openOrTakePicture(this.signControl);
	}

	@Override
	protected void setImage(String name, Bitmap image) {

		// The base class supplies the stored file name and bitmap; the name goes on the sign and
		// is saved with it, and the bitmap is shown in the control.
		this.sign.setPhoto(name);
		this.signControl.setPhoto(image);
	}

	@Override
	protected String getImageFile() {
		// Tells the base class which photo file belongs to this sign.
		return this.sign.getPhoto();
	}

	private void resetOrientation() {
	}

	private void preserveOrientation() {

		super.setRequestedOrientation(currentOrientation);
	}
	//endregion

	//region Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept so setupMenu can change the visibility of the delete action.
		this.menu = menu;

		super.getMenuInflater().inflate(R.menu.sign, menu);

		this.setupMenu();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Save and delete return true even when they only open a dialog, so the event counts as
		// handled.
		int id = item.getItemId();
		if (id == android.R.id.home) {
			return this.closeWithResult();
		} else if (id == R.id.actions_sign_save) {
			return this.save();
		} else if (id == R.id.action_delete_data) {
			return this.delete();
		}

		return super.onOptionsItemSelected(item);
	}
	//endregion
}
