/*
 * Base activity for the library's screens. Back and home presses go to overridable hooks, and
 * closing uses a backward slide animation. It also wraps the action bar, keyboard and message
 * dialogs. A picture request remembers the target IPhotoActivity and hands the result to it in
 * onActivityResult. Location use goes through useGps, which checks the permission first and then
 * the providers, asking the user for each at most once per activity instance unless forced. Both a
 * granted permission and a return from the settings with a provider on call startGps.
 */
package sollerix.lib;

import sollerix.lib.utils.DialogHelper;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

/**
 * Base of the library screens: closing with a result and transition, action bar helpers,
 * messages, picture picking and taking for an IPhotoActivity, and the GPS checks a screen
 * declares through requireGpsSimple.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Protected so subclasses can use it for their own permission requests. All request codes here
     * stay below 65536, the limit FragmentActivity enforces, and must differ so onActivityResult
     * can tell them apart.
     */
    protected static final int REQUEST_PERMISSIONS = 10008;
    private static final int REQUEST_SELECT_PICTURE = 9001;
    private static final int REQUEST_TAKE_PICTURE = 9002;
    private static final int REQUEST_GPS_SETTINGS = 9003;
    /**
     * Intent extra that carries the product code to getWebCommandBuy.
     */
    private static final String WEB_COMMAND_BUY = "web_command_buy";

    private IPhotoActivity photoActivity;
    /**
     * Per-instance flags, so a recreated screen may ask again.
     */
    private boolean gpsAsked;
    private boolean permissionAsked;

    // region Back and closing

    /**
     * Returns true when the screen handled the back key itself.
     */
    protected boolean onBackKey() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is routed to onBackKey; all other keys, and back when it is not
        // handled, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && onBackKey())
            return true;
        return super.onKeyDown(keyCode, event);
    }

    protected boolean closeForm() {
        // The transition override follows finish, so it applies to this closing.
        super.finish();
        super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
        return true;
    }

    protected boolean closeForm(int result) {
        // The result is set before finishing, so the caller receives it.
        super.setResult(result);
        return closeForm();
    }

    protected boolean closeForm(int result, Intent data) {
        super.setResult(result, data);
        return closeForm();
    }

    protected boolean finishWithResult(int result, Intent data) {
        return closeForm(result, data);
    }

    /**
     * A screen that handles the home button returns true; the default leaves it to the menu code.
     */
    protected boolean navigateUp() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's home item goes to navigateUp; other items follow the default path.
        if (item.getItemId() == android.R.id.home && navigateUp())
            return true;
        return super.onOptionsItemSelected(item);
    }

    protected void setTransition() {
        // Forward slide, the counterpart of the backward one in closeForm.
        super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
    }

    public void openActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    protected boolean isStartedFromStart() {
        return AppBase.isStartedFromStart();
    }

    /**
     * The product code of a "topoguide://action/<code>" link; read once, then removed.
     */
    protected String getWebCommandBuy(Intent intent) {
        if (intent == null)
            return null;
        String code = intent.getStringExtra(WEB_COMMAND_BUY);
        // Removing the extra means a later read of the same intent, such as getIntent after
        // recreation, returns null. A missing extra also gives null.
        intent.removeExtra(WEB_COMMAND_BUY);
        return code;
    }

    protected List<UriPermission> getStoragePermissions() {
        return super.getContentResolver().getPersistedUriPermissions();
    }

    // endregion

    // region Action bar, keyboard, messages

    protected void setHomeButtonEnabled() {
        setHomeButtonEnabled(true);
    }

    protected void setHomeButtonEnabled(boolean enabled) {
        ActionBar actionBar = super.getActionBar();
        // getActionBar returns null for a theme without an action bar, so these helpers then do
        // nothing.
        if (actionBar == null)
            return;
        actionBar.setHomeButtonEnabled(enabled);
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    protected void setDisplayHomeAsUp(boolean value) {
        ActionBar actionBar = super.getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(value);
    }

    protected void setSubtitle(int resId) {
        setSubtitle(super.getString(resId));
    }

    protected void setSubtitle(String subtitle) {
        ActionBar actionBar = super.getActionBar();
        if (actionBar != null)
            actionBar.setSubtitle(subtitle);
    }

    protected void hideActionbar() {
        ActionBar actionBar = super.getActionBar();
        if (actionBar != null)
            actionBar.hide();
    }

    protected void hideKeyboard() {
        View view = super.getCurrentFocus();
        // Without a focused view, the decor view supplies this window's token, so the keyboard
        // still hides.
        if (view == null)
            view = super.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) super.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void hideKeyboard(int delay) {
        // The delay is in milliseconds, and the hide runs on the main thread whatever thread calls
        // this.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();
            }
        }, delay);
    }

    protected void showMessage(int resId) {
        showMessage(super.getString(resId));
    }

    protected void showMessage(String message) {
        View title = DialogHelper.setDialogTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
        // The newlines add a blank line above and below the message.
        new AlertDialog.Builder(this)
                .setCustomTitle(title)
                .setMessage("\n" + message + "\n")
                .setPositiveButton(R.string.label_ok, null)
                .show();
    }

    // endregion

    // region Pictures

    /**
     * Opens the document picker for an image; the chosen file goes to setPhotoResult.
     */
    public void selectPicture(IPhotoActivity target) {
        photoActivity = target;
        target.saveStatus();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // The persistable flag lets the later takePersistableUriPermission call succeed.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        openActivityForResult(intent, REQUEST_SELECT_PICTURE);
    }

    /**
     * Opens the camera; the picture it returns goes to setBitmapPhoto.
     */
    public void takePicture(IPhotoActivity target) {
        photoActivity = target;
        target.saveStatus();
        try {
            openActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PICTURE);
        } catch (ActivityNotFoundException ignored) {
            // No camera application: nothing happens.
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This check comes before the photo guard because the settings screen gives no useful
        // result code; the provider state is read directly, and any provider counts.
        if (requestCode == REQUEST_GPS_SETTINGS) {
            if (isGpsEnabled(false))
                startGps();
            return;
        }
        // A cancelled or empty result is ignored; photoActivity stays set until the next picture
        // request replaces it.
        if (photoActivity == null || resultCode != RESULT_OK || data == null)
            return;
        if (requestCode == REQUEST_SELECT_PICTURE) {
            Uri uri = data.getData();
            if (uri == null)
                return;
            try {
                // Kept readable after a restart, since the point stores the address.
                super.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
            }
            // Passed on only when a DocumentFile could be made for the address.
            DocumentFile file = DocumentFile.fromSingleUri(this, uri);
            if (file != null)
                photoActivity.setPhotoResult(file);
        } else if (requestCode == REQUEST_TAKE_PICTURE) {
            Bundle extras = data.getExtras();
            // Without EXTRA_OUTPUT, the camera returns only a small thumbnail under "data", and
            // that thumbnail is what setBitmapPhoto receives.
            Object bitmap = extras == null ? null : extras.get("data");
            if (bitmap instanceof Bitmap)
                photoActivity.setBitmapPhoto((Bitmap) bitmap);
        }
    }

    // endregion

    // region GPS

    /**
     * A screen that shows positions returns true; it then gets the location checks.
     */
    protected boolean requireGpsSimple() {
        return false;
    }

    /**
     * Called when the location became usable after a permission or settings request.
     */
    protected void startGps() {
    }

    protected boolean useGpsSimple() {
        return useGpsSimple(false);
    }

    /**
     * True when the location permission is granted and a location provider is on. For a screen
     * that requires GPS, or when asked explicitly, the user is asked once for what is missing.
     */
    protected boolean useGpsSimple(boolean ask) {
        // Example: with ask false and requireGpsSimple false, nothing is asked and only the
        // current state is returned; with ask true, the user is asked every time something is
        // missing.
        return useGps(ask || requireGpsSimple(), ask, false);
    }

    protected boolean useGps(boolean required, boolean always, boolean accurate) {
        if (!hasLocationPermission()) {
            // The permission prompt appears once per instance, or every time when always is set;
            // without required it never appears.
            if (required && (always || !permissionAsked)) {
                permissionAsked = true;
                // The answer arrives in onRequestPermissionsResult, which calls startGps on a
                // grant; this call still returns false.
                super.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS);
            }
            return false;
        }
        // With accurate false, the network provider alone is enough.
        if (isGpsEnabled(accurate))
            return true;
        if (required && (always || !gpsAsked)) {
            gpsAsked = true;
            askForGps();
        }
        return false;
    }

    protected boolean hasLocationPermission() {
        return super.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The satellite receiver for accurate positions, or any provider otherwise.
     */
    protected boolean isGpsEnabled(boolean accurate) {
        LocationManager lm = (LocationManager) super.getSystemService(LOCATION_SERVICE);
        if (lm == null)
            return false;
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return true;
        // Example: GPS off and network on gives true for accurate false and false for accurate
        // true.
        return !accurate && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void askForGps() {
        View title = DialogHelper.setDialogTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
        new AlertDialog.Builder(this)
                .setCustomTitle(title)
                .setMessage("\n" + super.getString(R.string.msg_no_gps_ask) + "\n")
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Returning from the settings screen goes to the REQUEST_GPS_SETTINGS
                        // branch of onActivityResult.
                        openActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_GPS_SETTINGS);
                    }
                })
                .setNegativeButton(R.string.label_no, null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked, so any request whose grants include fine location
        // starts GPS. Both arrays are bounded, and empty arrays from an interrupted request start
        // nothing.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                startGps();
                break;
            }
        }
    }

    // endregion
}
