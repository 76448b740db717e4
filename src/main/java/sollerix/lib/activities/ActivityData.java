/*
 * Shows the stored data as swipeable pages and sends the user's choices back to the map screen. A
 * DataPageAdapter supplies one DataBaseFragment per page. Its callbacks either close this screen
 * with a focus request or set change flags, and page switches or loads rebuild the options menu
 * from the current fragment. Selection, visibility, delete and select-by-color or category act on
 * the fragment at the current ViewPager position, while export checks every fragment. Import and
 * export each run through a chain of dialogs and pickers, and createIntent packs the shared id
 * fields, change flags and boundaryCommand into the intent whenever the screen closes.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.download.Boundary;
import sollerix.lib.exchange.DialogExport;
import sollerix.lib.exchange.DialogExportName;
import sollerix.lib.exchange.DialogImport;
import sollerix.lib.exchange.DialogImportFile;
import sollerix.lib.exchange.ImportFileAdapter;
import sollerix.lib.exchange.kml.KmlFile;
import sollerix.lib.maps.data.adventures.Adventures;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.maps.data.fragments.DataBaseFragment;
import sollerix.lib.maps.data.fragments.DataPageAdapter;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.DialogProject;
import sollerix.lib.signs.DialogProjects;
import sollerix.lib.signs.Project;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.SystemDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.List;

/**
 * Acts as the listener for both project dialogs: the project list reports a pick or a request for
 * a new project, and the new-project dialog reports the created project.
 */
public class ActivityData extends BaseActivity implements DialogProjects.OnProjectListener, DialogProject.OnProjectListener {

    /**
     * Owns the page fragments; every per-page action reaches the active fragment by casting
     * dataAdapter.getItem at viewPager's current index.
     */
    private DataPageAdapter  dataAdapter;
    private ViewPager        viewPager;
    /**
     * Captured in onCreateOptionsMenu and onPrepareOptionsMenu and null until then, which is why
     * both menu builders return early on null.
     */
    private Menu             menu;
    /**
     * The four ids are sent to the map, where zero means no request; closeAndReturn sets all four
     * at once, so each call overwrites the earlier ids.
     */
    private long             trackId;
    /**
     * Sticky flags: once set by a list callback, an import or a change on page 0, they stay true
     * and are reported by createIntent when the screen closes.
     */
    private boolean          trackChanged;
    private long             pointId;
    private boolean          pointChanged;
    private long             routeId;
    private long             targetId;

    /**
     * Request code for the single-document picker, kept apart from 5003 and 5004, which
     * onActivityResult treats as folder grants for import and export.
     */
    private final int REQUEST_OPEN_FILE = 6001;


    /**
     * String form of the Boundary returned by the last successful import; it is cleared when that
     * import has no boundary and is put into the intent only when non-null.
     */
    private String boundaryCommand;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);

        super.setTitle(R.string.app_name);
        super.setSubtitle(R.string.menu_data);
        super.setHomeButtonEnabled(true);

        // Focus and target callbacks leave this screen at once; change callbacks only set flags,
        // and load or check callbacks refresh the menus.
        dataAdapter = new DataPageAdapter(super.getSupportFragmentManager(), this);
        dataAdapter.setOnDataEventListener(new DataPageAdapter.DataEventListener() {
            @Override
            public void onTrackItemFocus(long id) {
                closeAndReturn(id, 0, 0, 0);
            }

            @Override
            public void onTrackItemChange() {
                trackChanged = true;
            }

            @Override
            public void onRouteItemFocus(long id) {
                closeAndReturn(0, 0, id, 0);
            }

            @Override
            public void onPointItemFocus(long id) {
                closeAndReturn(0, id, 0, 0);
            }

            @Override
            public void onPointItemTarget(long id) {
                closeAndReturn(0, 0, 0, id);
            }

            @Override
            public void onPointItemChange() {
                pointChanged = true;
            }

            @Override
            public void onItemLoaded() {
                prepareMenu();
            }

            @Override
            public void onItemCheck() {
                prepareExportMenu();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(dataAdapter);
        // Opens on the adapter's default page; the page-change listener is registered after this,
        // so this first position does not trigger prepareMenu through it.
        viewPager.setCurrentItem(dataAdapter.getDefaultIndex());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Menu visibility depends on the fragment now on screen, so it is rebuilt on every
            // page switch.
            public void onPageSelected(int position) {
                prepareMenu();
            }
        });

        // Runs after the pager is set up because the route branch moves the pager and calls into
        // the adapter.
        executeArgs();
    }

    /**
     * Reads the launch intent in two ways, both keyed on the extra "import_file". When it is not a
     * true boolean, the same key is read as a long route id, and a positive id opens that route; 0
     * or the -1 default does nothing. When it is true, the intent data is the file to import. A
     * file-scheme Uri is wrapped as a plain file and any other as a single document. The import
     * starts only if the file exists and is readable, or if read access can be granted.
     */
    private void executeArgs() {
        Intent intent = super.getIntent();
        if (intent == null) return;
        if (!intent.getBooleanExtra("import_file", false)) {
            // Android returns the default false when a long extra is read as a boolean, so a route
            // id stored under this key reaches this branch.
            long routeId = intent.getLongExtra("import_file", -1);
            if (routeId > 0) {
                ShowRoute(routeId);
            }
            return;
        }
        Uri fileUri = intent.getData();
        if (fileUri == null) return;
        DocumentFile input = "file".equals(fileUri.getScheme()) ? DocumentFile.fromFile(new File(fileUri.getPath()))
                : DocumentFile.fromSingleUri(this, fileUri);
        if (input == null) return;
        if (!input.exists()) return;
        // A failing grant ends the launch quietly, with no message and no import.
        if (!input.canRead()) {
            try {
                super.grantUriPermission(super.getPackageName(), fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                return;
            }
        }
        importData(fileUri);
    }

    /**
     * Switches to the route page first, so the adapter shows the route on the visible page.
     */
    private void ShowRoute(long routeId) {
        viewPager.setCurrentItem(dataAdapter.getRouteIndex());
        dataAdapter.showRoute(routeId);
    }

    /**
     * Builds the map intent when startNew is true, or an empty result intent otherwise, and fills
     * it from the fields. Both change extras carry the same OR of the two flags, so a change to
     * points alone also reports a track change. The id extras are written on every call, with 0
     * meaning no request.
     */
    private Intent createIntent(boolean startNew) {
        Intent intent;
        if (startNew)
            intent = Shared.createMapIntent(this);
        else
            intent = new Intent();
        intent.putExtra("POINT_CHANGE", pointChanged || trackChanged);
        intent.putExtra("TRACK_CHANGE", pointChanged || trackChanged);
        intent.putExtra("TRACK_FOCUS", trackId);
        intent.putExtra("POINT_FOCUS", pointId);
        intent.putExtra("POINT_TARGET", targetId);
        intent.putExtra("ROUTE_COMMAND", routeId);
        // Left out when null, so the receiver sees no boundary extra after an import without one.
        if (boundaryCommand != null)
            intent.putExtra("BOUNDARY_COMMAND", boundaryCommand);

        return intent;
    }

    /**
     * At most one of the four ids is non-zero for a single focus event, so zero means "no request"
     * to the map. The map is started with these values (a running map gets them as a new intent);
     * this activity then closes.
     */
    private void closeAndReturn(long trackId, long pointId, long routeId, long pointTarget) {
        this.trackId = trackId;
        this.pointId = pointId;
        this.routeId = routeId;
        this.targetId = pointTarget;
        // The intent is built after the fields are set, so it carries these ids together with the
        // current change flags.
        startActivity(createIntent(true));
        closeForm();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Every helper called here returns true; unknown ids fall through to the base class. Home
        // closes with a result intent and does not start the map, unlike the focus callbacks.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
            return closeForm(Activity.RESULT_OK, createIntent(false));
        if (itemId == R.id.action_select_all)
            return selectAll(true);
        if (itemId == R.id.action_select_none)
            return selectAll(false);
        if (itemId == R.id.action_select_invert)
            return revertSelection();
        if (itemId == R.id.action_show_all)
            return visibleAll(true);
        if (itemId == R.id.action_show_none)
            return visibleAll(false);
        if (itemId == R.id.action_show_invert)
            return revertVisibility();
        if (itemId == R.id.action_data_export)
            return export();
        if (itemId == R.id.action_delete_data)
            return deleteData();
        if (itemId == R.id.action_import_data)
            return importData();
        if (itemId == R.id.action_select)
            return select();
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Shows the project list; the choice comes back through onProjectSelected or onProjectAdd.
     */
    private void selectProject() {
        DialogProjects dialog = new DialogProjects();
        dialog.setOnProjectListener(this);
        dialog.show(super.getSupportFragmentManager(), "Selectproject");
    }

    @Override
    public void onProjectSelected(Project project) {
        selectProject(project);
    }

    /**
     * Called by the project list when the user asks for a new project; the new-project dialog
     * reports back through onProjectAdded.
     */
    @Override
    public void onProjectAdd() {
        DialogProject dialog = new DialogProject();
        dialog.setOnProjectListener(this);
        dialog.show(super.getSupportFragmentManager(), "SelectProject");
    }

    @Override
    public void onProjectAdded(Project project) {
        selectProject(project);
    }

    /**
     * Switches the selected project and then continues the import that asked for it. The old
     * project's visibility is written through a second writable connection, closed right after,
     * before the selection changes. If the new project is hidden, its items are made visible. All
     * map layers are refreshed even when the new project is null, but a null project stops before
     * the import picker.
     */
    private void selectProject(Project project) {
        Project currentProject = Project.getSelectedProject();
        if (currentProject != null) {
            SqlDatabase db = Database.openSecondWriteble();
            AppBase.instance().getAppImplementation().setProjectVisiblility(db, currentProject, currentProject.isVisible());
            db.close();
        }

        Project.setSelectedProject(project);
        if (project != null && !project.isVisible())
            project.setItemsVisible(true);
        ActivityMap.refreshAllLayers();

        if (project == null) return;

        importDataInner();
    }

    private boolean importData() {
        // With sign support and no selected project, the user must choose one first: Yes opens the
        // project list and the import resumes from selectProject, while No cancels the import.
        if (Shared.getConfig().supportsSigns() && Project.getSelectedProject() == null) {
            View titleView = DialogHelper.setDialogTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
            new AlertDialog.Builder(ActivityData.this).setMessage("\n"
                            + super.getString(R.string.msg_select_project_now)
                            + "\n")
                    .setPositiveButton(R.string.label_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selectProject();
                                }
                            })
                    .setNegativeButton(R.string.label_no, null)
                    .setCustomTitle(titleView)
                    .show();
            return true;
        }

        importDataInner();
        return true;
    }

    /**
     * Opens the system document picker for one readable file; the result returns through
     * onActivityResult with REQUEST_OPEN_FILE. When all is false, EXTRA_MIME_TYPES narrows the
     * offer to the KML, KMZ, GPX and app types listed.
     */
    private void importDataInnerFiltered(boolean all) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // EXTRA_MIME_TYPES only refines a broad type, so the intent type is the wildcard in both
        // modes.
        intent.setType("*/*");
        if (!all) {
            String[] mimetypes = {"application/vnd.google-earth.kml+xml", "application/vnd.google-earth.kmz", "application/gpx+xml", "application/gpx", "application/sollerix"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        }
        super.openActivityForResult(intent, REQUEST_OPEN_FILE);
    }

    /**
     * Above API level Q, a popup lets the user choose between the filtered and the full picker; on
     * older levels the app's own file dialog is used. The popup anchors at the import action view
     * or, failing that, the pager title strip. If neither view is found, the full picker opens
     * directly.
     */
    private void importDataInner() {
        final int KML_ID = 1;
        final int ALL_ID = 2;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            View view = super.findViewById(R.id.action_import_data);
            if (view == null)
                view = super.findViewById(R.id.pager_title_strip);
            if (view == null) {
                importDataInnerFiltered(true);
                return;
            }

            PopupMenu popup = new PopupMenu(ActivityData.this, view);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Only the ALL_ID item gives the unfiltered picker; KML_ID gives the filtered
                    // list.
                    importDataInnerFiltered(item.getItemId() == ALL_ID);
                    return true;
                }
            });
            popup.getMenu().add(Menu.NONE, KML_ID, Menu.NONE, R.string.label_import_data_kml);
            popup.getMenu().add(Menu.NONE, ALL_ID, Menu.NONE, R.string.label_import_data_all);
            popup.show();
        } else {
            importDataInnerOld();
        }
    }

    /**
     * Shows DialogImportFile offering KML and GPX files and passes the chosen Uri straight to
     * importData(Uri). Before that, above API level Q and without a stored folder permission, it
     * asks the user to grant a folder; Yes opens the folder picker with request code 5003.
     */
    private void importDataInnerOld() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && !checkStoragePermission(false)) {
            View titleView = DialogHelper.setDialogTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
            new AlertDialog.Builder(ActivityData.this).setMessage("\n"
                            + super.getString(R.string.msg_select_external_folder_read)
                            + "\n")
                    .setPositiveButton(R.string.label_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setRequestPermission(5003);
                                }
                            })
                    .setNegativeButton(R.string.label_no, null)
                    .setCustomTitle(titleView)
                    .show();
            return;
        }

        ImportFileAdapter.ImportType[] types = {ImportFileAdapter.ImportType.KML, ImportFileAdapter.ImportType.GPX};
        DialogImportFile dialog = new DialogImportFile();
        dialog.setParams(new DialogImportFile.ResultsListener() {
            @Override
            public void onImport(Uri data) {
                importData(data);
            }
        }, types);
        dialog.show(super.getFragmentManager(), "EXPORTDATA");
    }

    /**
     * Checks a picker result before importing: a null intent or Uri, a missing or unreadable
     * document, or a name without an import extension each end silently with no message.
     */
    private void importData(Intent result) {
        if (result == null) return;
        Uri fileUri = result.getData();
        if (fileUri == null) return;
        DocumentFile input = DocumentFile.fromSingleUri(this, fileUri);
        if (!input.exists() || !input.canRead()) return;
        String name = input.getName();
        if (!ImportFileAdapter.ImportType.hasValidExtention(name)) return;

        importData(fileUri);
    }

    /**
     * Wraps the Uri in a fresh intent because DialogImport takes its input as intent data; the
     * dialog reports back through returnImport.
     */
    private void importData(Uri fileUri) {
        if (fileUri == null) return;

        Intent data = new Intent();
        data.setData(fileUri);
        DialogImport dialog = new DialogImport();
        dialog.setParams(data, new DialogImport.ResultsListener() {
            @Override
            public void onImport(boolean messages, Boundary boundary) {
                returnImport(messages, boundary);
            }
        });
        dialog.show(super.getFragmentManager(), "IMPORTDATA");
    }

    /**
     * Acts only when the import reported messages; otherwise the screen stays open and nothing
     * changes. On success both change flags are set, and the boundary is kept as a string for the
     * map.
     */
    private void returnImport(boolean messages, Boundary boundary) {
        if (!messages) return;

        trackChanged = true;
        pointChanged = true;
        if (boundary == null)
            boundaryCommand = null;
        else
            boundaryCommand = boundary.toString();

        // When launched from the start screen, it starts the map and closes; otherwise it returns
        // a result to the caller. In the else branch isStartedFromStart() is false, so
        // createIntent builds a plain result intent.
        if (super.isStartedFromStart()) {
            super.startActivity(createIntent(true));
            closeForm();
        } else {
            closeForm(Activity.RESULT_OK, createIntent(super.isStartedFromStart()));
        }
    }

    /**
     * Works only on the current page; with nothing selected it does nothing but still reports the
     * item as handled. The confirmation text comes from the fragment, so each page supplies its
     * own delete prompt.
     */
    private boolean deleteData() {
        DataBaseFragment fragment = ((DataBaseFragment) dataAdapter.getItem(viewPager.getCurrentItem()));
        if (!fragment.hasSelection())
            return true;

        View titleView = DialogHelper.setDialogTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
        new AlertDialog.Builder(ActivityData.this).setMessage("\n"
                        + super.getString(fragment.getDeleteMsgId())
                        + "\n")
                .setPositiveButton(R.string.label_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteDataInner();
                            }
                        })
                .setNegativeButton(R.string.label_no, null)
                .setCustomTitle(titleView)
                .show();

        return true;
    }

    /**
     * Runs on the confirmation's Yes, deleting from the fragment now on screen and then marking
     * the change if that is page 0.
     */
    private void deleteDataInner() {
        ((DataBaseFragment) dataAdapter.getItem(viewPager.getCurrentItem())).delete();
        setChange();
    }

    /**
     * Only page 0 marks the map data as changed; changes on other pages leave the flags as they
     * are.
     */
    private void setChange() {
        if (viewPager.getCurrentItem() == 0) {
            pointChanged = true;
            trackChanged = true;
        }
    }

    @Override
    protected boolean onBackKey() {
        // The adapter gets the back key first for the current page, and the screen closes with a
        // result intent only when the adapter does not consume it.
        if (dataAdapter.handleBackKey(viewPager.getCurrentItem()))
            return true;

        return closeForm(Activity.RESULT_OK, createIntent(false));
    }

    /**
     * When the adapter reports folders, a three-button dialog decides the scope: Yes passes all as
     * true, No passes false, and Cancel does nothing. Without folders it applies directly with all
     * as false. Deselecting takes the same path with select false.
     */
    private boolean selectAll(boolean select) {
        if (dataAdapter.hasFolders()) {
            SystemDialog dialog = new SystemDialog(this);
            dialog.setButtons(R.string.label_yes, R.string.label_no, R.string.label_cancel);
            dialog.setMessage(select ? R.string.msg_folders_select : R.string.msg_folders_deselect);
            dialog.setOnDialogMessageListener(new SystemDialog.DialogMessageInterface() {
                @Override
                public void onPositive() {
                    selectAllInner(select, true);
                }

                @Override
                public void onNegative() {
                    selectAllInner(select, false);
                }

                @Override
                public void onNeutral() {
                }
            });
            dialog.show();
        } else
            selectAllInner(select, false);

        return true;
    }

    /**
     * Selection only affects export, so this refreshes the export item instead of marking data as
     * changed.
     */
    private void selectAllInner(boolean select, boolean all) {
        ((DataBaseFragment) dataAdapter.getItem(viewPager.getCurrentItem())).selectAll(select, all);
        prepareExportMenu();
    }

    /**
     * Uses the same three-way folder prompt as selectAll, applied to visibility.
     */
    private boolean visibleAll(boolean visible) {
        if (dataAdapter.hasFolders()) {
            SystemDialog dialog = new SystemDialog(this);
            dialog.setButtons(R.string.label_yes, R.string.label_no, R.string.label_cancel);
            dialog.setMessage(visible ? R.string.msg_folders_visible : R.string.msg_folders_invisible);
            dialog.setOnDialogMessageListener(new SystemDialog.DialogMessageInterface() {
                @Override
                public void onPositive() {
                    visibleAllInner(visible, true);
                }

                @Override
                public void onNegative() {
                    visibleAllInner(visible, false);
                }

                @Override
                public void onNeutral() {
                }
            });
            dialog.show();
        } else
            visibleAllInner(visible, false);

        return true;
    }

    /**
     * Visibility changes go through setChange, so on page 0 they are reported to the map.
     */
    private void visibleAllInner(boolean visible, boolean all) {
        ((DataBaseFragment) dataAdapter.getItem(viewPager.getCurrentItem())).visibleAll(visible, all);
        setChange();
    }

    /**
     * Inverts selection with the same folder prompt as selectAll; revertVisibility below mirrors
     * it for visibility.
     */
    private boolean revertSelection() {
        if (dataAdapter.hasFolders()) {
            SystemDialog dialog = new SystemDialog(this);
            dialog.setButtons(R.string.label_yes, R.string.label_no, R.string.label_cancel);
            dialog.setMessage(R.string.msg_folders_selection_invert);
            dialog.setOnDialogMessageListener(new SystemDialog.DialogMessageInterface() {
                @Override
                public void onPositive() {
                    revertSelectionInner(true);
                }

                @Override
                public void onNegative() {
                    revertSelectionInner(false);
                }

                @Override
                public void onNeutral() {
                }
            });
            dialog.show();
        } else
            revertSelectionInner(false);

        return true;
    }

    private boolean revertSelectionInner(boolean all) {
        ((DataBaseFragment) dataAdapter.getItem(viewPager.getCurrentItem())).revertSelection(all);
        prepareExportMenu();
        return true;
    }

    private boolean revertVisibility() {
        if (dataAdapter.hasFolders()) {
            SystemDialog dialog = new SystemDialog(this);
            dialog.setButtons(R.string.label_yes, R.string.label_no, R.string.label_cancel);
            dialog.setMessage(R.string.msg_folders_visible_invert);
            dialog.setOnDialogMessageListener(new SystemDialog.DialogMessageInterface() {
                @Override
                public void onPositive() {
                    revertVisibilityInner(true);
                }

                @Override
                public void onNegative() {
                    revertVisibilityInner(false);
                }

                @Override
                public void onNeutral() {
                }
            });
            dialog.show();
        } else
            revertVisibilityInner(false);

        return true;
    }

    /**
     * Mirrors visibleAllInner: the fragment flips visibility, and page 0 marks the map data as
     * changed.
     */
    private void revertVisibilityInner(boolean all) {
        ((DataBaseFragment) dataAdapter.getItem(viewPager.getCurrentItem())).revertVisiblility(all);
        setChange();
    }

    /**
     * Stores the menu and reapplies item visibility each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        prepareMenu();
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets item visibility from the current fragment. Select all and select none are hidden when
     * the fragment reports that state as already reached, and the visibility items are hidden
     * entirely on pages without visibility support. Delete shows only with a selection. Import is
     * always shown and pinned to the action bar.
     */
    private void prepareMenu() {
        if (menu == null) return;

        prepareMenu(R.id.action_import_data, true, true);

        DataBaseFragment fragment = ((DataBaseFragment) dataAdapter.getItem(viewPager.getCurrentItem()));

        prepareMenu(R.id.action_select, fragment.hasSelectMenu() && fragment.hasItems());

        prepareMenu(R.id.action_select_all, !fragment.areAllSelected(true));
        prepareMenu(R.id.action_select_none, !fragment.areAllSelected(false));
        prepareMenu(R.id.action_select_invert, fragment.hasItems());

        if (fragment.supportsVisibility()) {
            prepareMenu(R.id.action_show_all, !fragment.areAllVisible(true));
            prepareMenu(R.id.action_show_none, !fragment.areAllVisible(false));
            prepareMenu(R.id.action_show_invert, fragment.hasItems());
        } else {
            prepareMenu(R.id.action_show_all, false);
            prepareMenu(R.id.action_show_none, false);
            prepareMenu(R.id.action_show_invert, false);
        }

        prepareMenu(R.id.action_delete_data, fragment.hasSelection());

        prepareExportMenu();
    }


    /**
     * Export covers every page, so the item shows when any fragment has a selection; the loop
     * stops at the first one, and an empty fragment array leaves the item hidden.
     */
    private void prepareExportMenu() {
        if (menu == null) return;

        boolean hasSelection = false;
        DataBaseFragment fragments[] = dataAdapter.getFragments();
        for (DataBaseFragment itr : fragments) {
            hasSelection = itr.hasSelection();
            if (hasSelection) break;
        }
        prepareMenu(R.id.action_data_export, hasSelection, true);
    }

    private void prepareMenu(int item, boolean visible) {
        prepareMenu(item, visible, false);
    }

    /**
     * Ids absent from the inflated menu are ignored. isAction pins the item as an always-shown
     * action, and this is set again on every call.
     */
    private void prepareMenu(int item, boolean visible, boolean isAction) {
        MenuItem menuItem = menu.findItem(item);
        if (menuItem == null) return;
        if (isAction) menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setVisible(visible);
    }

    /**
     * Inflates the menu and applies visibility at once, since callbacks that fired before the menu
     * existed returned early.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        super.getMenuInflater().inflate(R.menu.data, menu);
        prepareMenu();
        return true;
    }

    /**
     * Reports whether a usable persisted folder permission exists; below API level R it is always
     * true. First it accepts a write grant whose Uri matches the stored path, ignoring case.
     * Otherwise the second loop takes the first grant it does not skip. A grant is skipped only
     * when it lacks read access and either forWrite is false or it lacks write access.
     */
    private boolean checkStoragePermission(boolean forWrite) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true;

        Preferences pref = Preferences.instance();
        String preSet = pref.getExternalContentPath();
        List<UriPermission> permitions = super.getContentResolver().getPersistedUriPermissions();

        for (UriPermission permition : permitions) {
            if (permition.isWritePermission() && preSet.equalsIgnoreCase(permition.getUri().toString()))
                return true;
        }
        // No match for the stored path: accept any other persisted permission that fits
        for (UriPermission permition : permitions) {
            if ((!forWrite || !permition.isWritePermission()) && !permition.isReadPermission())
                continue;

            // A taken grant with write access becomes the new stored path; a read-only grant is
            // accepted without changing it.
            if (permition.isWritePermission())
                pref.setExternalContentPath(permition.getUri().toString());
            return true;
        }

        return false;
    }

    /**
     * Asks the user for a folder through the tree picker. Code 5004 requests write access with the
     * write prompt, and any other code, 5003 here, requests read access. Below API level R nothing
     * happens, which matches checkStoragePermission needing no grant there.
     */
    private void setRequestPermission(int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        intent.addFlags(requestCode == 5004 ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("android.provider.extra.PROMPT", super.getString(requestCode == 5004 ? R.string.msg_select_external_folder_write_title : R.string.msg_select_external_folder_read_title));
        // The picker opens at an "sollerix" folder on primary external storage. The user can still
        // pick any other folder.
        intent.putExtra(android.provider.DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("content://com.android.externalstorage.documents/document/primary:sollerix"));

        super.openActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) return;

        // Both folder codes take a persistable read and write grant on the chosen tree and store
        // it as the external content path. Then they rerun the action that asked for it: export
        // for 5004 and importData for 5003.
        if (requestCode == 5004 || requestCode == 5003) {
            if (data == null) return;
            Uri rootUri = data.getData();

            String packagename = super.getPackageName();
            super.grantUriPermission(packagename, rootUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            super.getContentResolver().takePersistableUriPermission(rootUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            rootUri = Uri.parse(rootUri.toString());

            DocumentFile df = DocumentFile.fromTreeUri(this, rootUri);
            // The path is saved only when the tree can be opened as a DocumentFile; otherwise the
            // result is dropped without rerunning the action.
            if (df == null) return;

            Preferences.instance().setExternalContentPath(rootUri.toString());

            // export starts again from the name dialog, so the file name is asked for a second
            // time.
            if (requestCode == 5004)
                export();
            else
                importData();
            return;
        }

        switch (requestCode) {
            // A document picker result; importData(Intent) validates it before importing.
            case REQUEST_OPEN_FILE:
                importData(data);
                break;
        }
    }

    /**
     * Needs a selection on at least one page. The first page found with one opens a single name
     * dialog for the whole export and ends the loop; with no selection anywhere, a message is
     * shown instead.
     */
    private boolean export() {
        DataBaseFragment fragments[] = dataAdapter.getFragments();
        for (DataBaseFragment itr : fragments) {
            boolean hasSelection = itr.hasSelection();
            if (!hasSelection) continue;

            DialogExportName dialog = new DialogExportName();
            dialog.setOnActionListener(new DialogExportName.ActionListener() {
                public void onOk(Shared.ExchangeFile format, String fileName, boolean share) {
                    exportInner(format, fileName, share, true);
                }
            });
            dialog.show(super.getFragmentManager(), "ExportName");
            return true;
        }

        super.showMessage(R.string.msg_export_no_items);
        return true;
    }

    /**
     * Sharing skips the folder check, and saving with a usable write grant goes straight to
     * DialogExport. Without a grant, the first try explains and asks. Its Yes calls back with
     * firstTry false, which opens the folder picker with code 5004, and the export resumes from
     * onActivityResult.
     */
    private void exportInner(final Shared.ExchangeFile format, final String fileName, boolean share, boolean firstTry) {
        if (share)
            exportFinal(format, fileName, share);
        else if (!checkStoragePermission(true)) {
            if (!firstTry)
                setRequestPermission(5004);
            else {
                View titleView = DialogHelper.setDialogTitle(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
                new AlertDialog.Builder(ActivityData.this).setMessage("\n"
                                + super.getString(R.string.msg_select_external_folder_write)
                                + "\n")
                        .setPositiveButton(R.string.label_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exportInner(format, fileName, share, false);
                                    }
                                })
                        .setNegativeButton(R.string.label_no, null)
                        .setCustomTitle(titleView)
                        .show();
            }
        } else
            exportFinal(format, fileName, share);
    }

    /**
     * Passes the format, name and share flag to DialogExport; the two fixed flags are true on
     * every call from here.
     */
    private void exportFinal(Shared.ExchangeFile exportFormat, String fileName, boolean share) {
        DialogExport dialog = new DialogExport();
        dialog.setParams(exportFormat, fileName, true, true, share);
        dialog.show(super.getFragmentManager(), "Export");
    }

    /**
     * Builds Adventures with both flags false and Pois loaded with the given name, then writes
     * them through a KML exporter marked with the app's tag. It returns true once the export call
     * returns.
     */
    private boolean exportData(String fileName) {
        Adventures adventures = new Adventures(false, false);
        Pois pois = new Pois();
        pois.loadFromDb(fileName);
        new KmlFile(Shared.ExchangeFile.KML).export(adventures, pois, Shared.getConfig().applicationTag());
        return true;
    }

    /**
     * Opens the selection-mode dialog, whose choice goes to select(int).
     */
    private boolean select() {
        DialogTrackSelection dialog = new DialogTrackSelection();
        dialog.setOnTrackSelectionListener(new DialogTrackSelection.OnTrackSelectionListener() {
            @Override
            public void onSelect(int selection) {
                select(selection);
            }
        });
        dialog.show(super.getSupportFragmentManager(), "OpenSelection");
        return true;
    }

    /**
     * Mode 0 picks a color; any other mode opens the category dialog, whose flag is true only for
     * mode 2. The category dialog can report either a category or an activity, and each is routed
     * to the current page.
     */
    private void select(int selection) {
        if (selection == 0) {
            DialogTrackColorSelection dialog = new DialogTrackColorSelection();
            dialog.setOnTrackSelectionListener(new DialogTrackColorSelection.OnTrackSelectionListener() {
                @Override
                public void onSelect(int color) {
                    selectByColor(color);
                }
            });
            dialog.show(super.getSupportFragmentManager(), "SelectByColor");
        } else {
            DialogTrackColorCategory dialog = new DialogTrackColorCategory();
            dialog.setParams(selection == 2);
            dialog.setOnTrackSelectionListener(new DialogTrackColorCategory.OnTrackSelectionListener() {
                @Override
                public void onSelectCategory(int category) {
                    selectByCategory(category);
                }

                @Override
                public void onSelectActivity(int activity) {
                    selectByActivity(activity);
                }
            });
            dialog.show(super.getSupportFragmentManager(), "SelectByCategory");
        }
    }

    /**
     * Each of these selectors forwards to the fragment at the current pager position only.
     */
    private void selectByColor(int color) {
        ((DataBaseFragment) dataAdapter.getItem(viewPager.getCurrentItem())).selectByColor(color);
    }

    private void selectByCategory(int category) {
        ((DataBaseFragment) dataAdapter.getItem(viewPager.getCurrentItem())).selectByCategory(category);
    }

    private void selectByActivity(int activity) {
        ((DataBaseFragment) dataAdapter.getItem(viewPager.getCurrentItem())).selectByActivity(activity);
    }
}
