/*
 * Checks whether the data for the selected tags needs an update and offers it through a
 * DialogUpdates shown over the hosting activity. The host context supplies the activity and the
 * startup state, and receives the update and has-updates callbacks, through VersionButtonListener.
 * refreshVersion starts a check, and its results come back through onVersionUpdate, which either
 * hides the button or opens the dialog. refreshNextVersion walks the selected tags one Version at
 * a time. Visibility changes are delayed and applied on the UI thread, and the dialog field allows
 * only one dialog at a time.
 */
package sollerix.lib.controls;

import sollerix.lib.AppLogin;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AdventureTag;
import sollerix.lib.appvariant.Apps;
import sollerix.lib.download.DialogDownload;
import sollerix.lib.download.DialogUpdates;
import sollerix.lib.download.TileDownloadService;
import sollerix.lib.download.Version;
import sollerix.lib.download.Versions;
import sollerix.lib.maps.data.adventures.tasks.AdventureService;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

public class AvailableUpdatesButton extends FrameLayout implements Version.VersionListener, Versions.UpdateListener {

    /**
     * Callbacks that the host context implements; init picks them up by casting the context.
     */
    public interface VersionButtonListener
    {
        void update(Version version);
        void hasUpdates(boolean hasUpdates);
        void onApplicationsUpdate(Apps current, Apps latest);
        FragmentActivity getActivity();
        boolean isStartUp();
    }

    private VersionButtonListener listener;
    private Version version;
    private FragmentActivity activity;
    /**
     * The dialog currently open, or null. onDismiss resets it so that a later call can show a new
     * dialog.
     */
    private DialogUpdates dialog;
    /**
     * Gates refreshNextVersion; a forced refreshVersion sets it back to true.
     */
    private boolean runUpdate = true;

    public AvailableUpdatesButton(Context context) {
        super(context);
        init(context);
    }

    public AvailableUpdatesButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AvailableUpdatesButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public AvailableUpdatesButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    @Override
    public void onUpdateValidate(Apps current, Apps latest) {
        if (listener == null) {
            return;
        }
        try {
            // Exceptions thrown by the host are swallowed so that a failing callback does not stop
            // the update check.
            listener.onApplicationsUpdate(current, latest);
        } catch (Exception ignored) { }
    }

    private void init(Context context) {
        // With the Api provider nothing is inflated, and no listener or activity is set.
        if (Shared.getConfig().applicationProvider() == Shared.ProviderType.Api) {
            return;
        }

        if (context instanceof AvailableUpdatesButton.VersionButtonListener) {
            listener = (AvailableUpdatesButton.VersionButtonListener) context;
        }

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.control_available_updates, this);

        // The activity comes from the listener, so the context must implement
        // VersionButtonListener.
        activity = listener.getActivity();
    }

    public void run() {
        refreshNextVersion(true);
    }

    private void refreshNextVersion(boolean start) {
        if (!runUpdate) {
            return;
        }
        // Each call advances to the next selected tag, and null ends the walk.
        final AdventureTag selectedTag = Shared.getConfig().selectedTags().next();
        if (selectedTag == null) {
            return;
        }
        Version.setApplicationTag(selectedTag.getTag());
        // The new Version reports back through this callback. A tag that needs an update opens its
        // dialog; otherwise the walk moves on to the next tag.
        new Version(new Version.VersionListener() {
            @Override
            public void onVersionUpdate(Version version) {
                if (version.needsUpdate()) {
                    showUpdates(false, version.getTag());
                } else {
                    refreshNextVersion(false);
                }
            }
        }, selectedTag.getTag());
    }

    private void nextVersionCompleted(Version version) {
        // Does the same step as the walk's callback, but passes the version straight to the
        // listener instead of opening the dialog.
        if (version.needsUpdate()) {
            if (listener == null) {
                return;
            }
            listener.update(version);
        } else {
            refreshNextVersion(false);
        }
    }

    public void refreshVersion() {
        refreshVersion(false);
    }

    public void refreshVersion(boolean force) {
        if (force) {
            this.runUpdate = true;
        }
        // A cached version is retagged to the current application tag before it is refreshed.
        if (this.version != null) {
            this.version.setTag(Version.getApplicationTag());
        }
        // Without force, a check runs only while the host reports startup.
        if (!force && !listener.isStartUp()) {
            return;
        }
        hide();
        if (version == null) {
            version = Shared.getConfig().selectedTags().getVersion();
            if (version == null) {
                // With no stored version, the application tag is cleared and each selected tag is
                // checked in turn.
                Version.setApplicationTag("");
                refreshNextVersion(true);
            } else {
                version.setListener(this);
                // A stored version that already needs an update is reported at once, without a
                // refresh.
                if (version.needsUpdate()) {
                    onVersionUpdate(version);
                }
            }
        } else {
            version.setListener(this);
            // The result arrives through onVersionUpdate, because this button was just set as the
            // listener.
            version.refresh(true);
        }

        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUpdates(false);
            }
        });
    }

    @Override
    public void onVersionUpdate(Version version) {
        // Results are ignored unless the login is valid.
        if (!AppLogin.load().isValid()) {
            return;
        }
        this.version = version;
        if (this.version != null && this.version.getTag().equalsIgnoreCase(Shared.getConfig().applicationTag())) {
            if (listener != null) {
                // A version whose tag ends with the static tag never counts as an update for the
                // host.
                listener.hasUpdates(this.version.needsUpdate() && !this.version.getTag().endsWith(Shared.getConfig().applicationStaticTag()));
            }
        }
        // The dialog is also suppressed while a download, adventure or tile service is running.
        if (version == null || !version.needsUpdate() || DialogDownload.isRunning() || AdventureService.isRunning() || TileDownloadService.isRunning()) {
            hide();
            if (Shared.getConfig().supportsRegion() && Shared.getConfig().isRootTag(Version.getApplicationTag())) {
                // After one second the static tag is checked through Versions, and the outcome
                // reaches onUpdateValidate.
                Handler h = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        Versions updates = new Versions(Shared.getConfig().applicationStaticTag(), AvailableUpdatesButton.this);
                        updates.runUpdate();
                    }
                };
                h.postDelayed(r, 1000);
            }
        } else {
            showUpdates(false);
        }
    }

    public void showUpdates() {
        showUpdates(true);
    }

    public void showUpdates(boolean force) {
        showUpdates(force, null);
    }

    public void showUpdates(boolean force, String tag) {
        if (!Shared.getConfig().selectedTags().hasSelection()) {
            return;
        }
        if (Shared.getConfig().accountSettings().needsLogin()) {
            if (!AppLogin.load().isValid()) {
                return;
            }
        }
        if (tag != null) {
            // An explicit tag gets a fresh Version, which replaces any cached one.
            version = new Version(null, tag);
            version.refresh(false);
        } else {
            // A version kept from an earlier check of another region gives way to the one to load.
            if (version == null || !version.getTag().equalsIgnoreCase(Version.getApplicationTag())) {
                version = Version.load(force);
            }
            if (listener != null) {
                // In a call that is not forced, a version that is not the main tag marks the host
                // as having updates.
                if (!force && !version.isMainTag(false)) {
                    listener.hasUpdates(true);
                }
            }
        }
        version.force(force);
        // A forced call opens the dialog even when nothing needs an update.
        if (!force && !version.needsUpdate()) {
            return;
        }
        // Only one dialog is shown at a time; later calls return until it is dismissed.
        if (this.dialog != null) {
            return;
        }
        this.dialog = new DialogUpdates(version, new DialogUpdates.ActionListener() {
            public void onOk(Version version) {
                update(version);
            }
            public void onCancel() {
            }

            @Override
            public void onDismiss() {
                dialog = null;
            }
        }, force);
        this.dialog.show(this.activity.getSupportFragmentManager(), "SelectUpdates");
        hide();
        // The version is dropped so that the next call loads or builds a new one.
        version = null;
    }

    private void update(Version version) {
        if (listener != null) {
            listener.update(version);
        }
    }

    private void cancel(boolean force) {
        // Only a forced cancel makes the button visible again.
        if (force) {
            show();
        }
    }

    private void show() {
        // With this configuration flag set, the button is never shown.
        if (Shared.getConfig().isTopoguideGreece()) {
            return;
        }
        setState(this, true);
    }

    private void hide() {
        setState(this, false);
    }

    private void setState(final AvailableUpdatesButton button, final boolean visible) {
        // The Handler uses the calling thread's looper. After 250 ms the change is passed to the
        // UI thread, and GONE also removes the button from layout.
        Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
            listener.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                button.setVisibility(visible ? VISIBLE : GONE);
                }
            });
            }
        };
        h.postDelayed(r, 250);
    }
}
