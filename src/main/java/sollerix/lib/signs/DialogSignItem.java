/*
 * Edits one SignItem in a modal dialog, or builds a new one for the dialog's direction when no
 * item is given. setParams must be called before the dialog is shown, because onCreateDialog reads
 * the direction and fills the fields from the item. On OK the name is checked and the fields are
 * copied into the item. The listener then gets onAdd for a new item or onSave for an existing one,
 * and both names go to SearchData for later suggestions.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.signs.autocomplete.AutoCompleteView;
import sollerix.lib.signs.autocomplete.AutoCompleteWatcher;
import sollerix.lib.signs.autocomplete.SearchData;
import sollerix.lib.utils.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class DialogSignItem extends DialogFragment {
  public interface DialogSignListener {
    public void onAdd(SignItem item);

    public void onSave(SignItem item);
  }

  private Activity activity;
  private Sign.Direction parentDirection;
  private SignItem sign;
  private Spinner spinner;
  private TextView txtName;
  private TextView txtNameEn;
  private TextView txtComment;
  private TextView txtPaths;
  private DialogSignListener listener;

  public void setParams(SignItem item, int direction) {
    sign = item;
    parentDirection = Sign.Direction.fromDegrees(direction);
  }

  @Override
  public Dialog onCreateDialog(Bundle inState) {
    activity = super.getActivity();
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    LayoutInflater inflater = LayoutInflater.from(activity);
    View layout = inflater.inflate(R.layout.dialog_sign_item, null);

    SignIconAdapter adapter = new SignIconAdapter(activity);
    spinner = layout.findViewById(R.id.spinSign);
    spinner.setAdapter(adapter);
    // Text reported through onChange(String) on the native name is copied into the English name,
    // and the field below does the reverse. txtNameEn is assigned after this callback is built but
    // before any text is set in this method.
    txtName =
        createAutoComplete(
            layout,
            R.id.txtName,
            SearchData.SearchType.Native,
            new AutoCompleteWatcher.ChangeListener() {
              @Override
              public void onChange(String autoTxt) {
                txtNameEn.setText(autoTxt);
              }

              @Override
              public void onChange() {}
            });
    txtNameEn =
        createAutoComplete(
            layout,
            R.id.txtNameEn,
            SearchData.SearchType.English,
            new AutoCompleteWatcher.ChangeListener() {
              @Override
              public void onChange(String autoTxt) {
                txtName.setText(autoTxt);
              }

              @Override
              public void onChange() {}
            });
    txtComment = layout.findViewById(R.id.txtComment);
    txtPaths = layout.findViewById(R.id.txtPath);
    txtPaths.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            editPath();
          }
        });

    builder.setView(layout);
    // This empty handler only makes the button exist; onStart puts its own listener on the button
    // so that a tap does not close the dialog by itself.
    builder.setPositiveButton(
        R.string.label_ok,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {}
        });
    builder.setNegativeButton(
        R.string.label_cancel,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            cancel();
          }
        });

    // The spinner is positioned by looking up the stored icon in the adapter.
    if (sign != null) {
      spinner.setSelection(adapter.getSelectedIndex(sign.getIcon()));
      txtName.setText(sign.getName());
      txtNameEn.setText(sign.getNameEn());
      txtComment.setText(sign.getComment());
      txtPaths.setText(sign.getPaths());
    }

    builder.setCustomTitle(
        DialogHelper.setDialogTitle(
            inflater, parentDirection.getImageId(), super.getString(R.string.app_name)));

    AlertDialog dialog = builder.create();
    // Back press and outside taps cannot close the dialog, so it ends only through Cancel or
    // through an OK with a name.
    super.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  @Override
  public void onStart() {
    super.onStart();
    AlertDialog dialog = (AlertDialog) super.getDialog();
    if (dialog == null) return;
    // getButton returns the button only after the dialog is shown, which is why the listener is
    // attached here and not in onCreateDialog.
    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    button.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            ok();
          }
        });
  }

  /**
   * The picker runs as a child fragment with the current path text and writes its validated result
   * back into the field.
   */
  private void editPath() {
    DialogSelectPaths dialog = new DialogSelectPaths();
    dialog.setParams(txtPaths.getText().toString());
    dialog.setOnPathsListener(
        new DialogSelectPaths.PathsListener() {
          @Override
          public void onValidated(String paths) {
            txtPaths.setText(paths);
          }
        });
    dialog.show(super.getChildFragmentManager(), "EDITPATHS");
  }

  private AutoCompleteView createAutoComplete(
      View view, int viewId, SearchData.SearchType searchType, AutoCompleteWatcher.ChangeListener listener) {
    AutoCompleteView autoComplete = view.findViewById(viewId);
    AutoCompleteWatcher watcher =
        new AutoCompleteWatcher(searchType, activity, autoComplete, listener);
    autoComplete.addTextChangedListener(watcher);
    return autoComplete;
  }

  private void cancel() {
    super.dismiss();
  }

  /**
   * A name that is empty after trimming stops here with a message. Otherwise the trimmed name and
   * the other fields are written into the item itself, so an existing item changes in place.
   * Example: " Col " is stored as "Col", while the English name, comment and paths are stored as
   * typed.
   */
  private void ok() {
    boolean add = false;
    if (sign == null) {
      sign = new SignItem(parentDirection);
      add = true;
    }
    String name = txtName.getText().toString().trim();
    if (name.length() == 0) {
      // keep the item new so a later confirmation still adds it
      if (add) sign = null;
      showMessage(R.string.alert_name);
      txtName.requestFocus();
      return;
    }
    sign.setIcon((int) spinner.getSelectedItemId());
    sign.setName(name);
    sign.setNameEn(txtNameEn.getText().toString());
    sign.setComment(txtComment.getText().toString());
    sign.setPaths(txtPaths.getText().toString());

    if (listener != null) {
      if (add) listener.onAdd(sign);
      else listener.onSave(sign);
    }

    SearchData.add(sign.getName(), sign.getNameEn());

    super.dismiss();
  }

  /**
   * The message gets a blank line above and below and shows in a separate alert, leaving this
   * dialog open behind it.
   */
  private void showMessage(int text) {
    LayoutInflater inflater = activity.getLayoutInflater();
    View layout = DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, getString(R.string.app_name));
    new AlertDialog.Builder(activity)
        .setMessage("\n" + super.getString(text) + "\n")
        .setPositiveButton(R.string.label_ok, null)
        .setCustomTitle(layout)
        .show();
  }

  public void setOnDialogSignListener(DialogSignListener listen) {
    listener = listen;
  }
}
