/*
 * Shows the user's saved tracks and way points for one folder in an expandable list, and applies
 * list and dialog actions to the adventures database. Each reload follows one cycle: refresh()
 * starts a LoaderTask that builds a DataAdapter for mFolderId off the UI thread, and setData
 * installs it and scrolls to the remembered folder, track or point. Edits and toggles write
 * straight to the database, then call refresh, refreshMao or the raise callbacks so that the list,
 * the map and listeners stay in step. Bulk selection and visibility go through the adapter's
 * Folder, and deleting checked items runs in a DeleteHandler task.
 */
package sollerix.lib.maps.data.fragments;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.DialogName;
import sollerix.lib.activities.DialogPoint;
import sollerix.lib.activities.DialogTrack;
import sollerix.lib.db.Database;
import sollerix.lib.db.Folder;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.WakeUp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListView;

public class FragmentData
    extends DataBaseFragment
    implements DialogPoint.PointChangeListener, DialogTrack.TrackChangeListener, DataAdapter.PointAction {

  /**
   * Null until the first LoaderTask finishes and replaced on every reload, which is why the bulk
   * and query methods return early on null.
   */
  private DataAdapter mAdapter;

  /**
   * Id of the last point changed through a dialog, passed to getSelection so the reloaded list
   * scrolls back to it; onPointChange and onTrackChange each zero the other id.
   */
  private long mPointId;

  private long mTrackId;

  /**
   * Folder whose contents are shown; 0 is treated as the top level by handleBackKey, and
   * LoaderTask also falls back to 0 when given no id.
   */
  private long mFolderId;

  @Override
  public boolean isExpandable() {
    return true;
  }

  @Override
  public void refresh() {
    // The wait state set here is cleared in setData once the background load hands back its
    // adapter.
    setWaitStatus(true);
    new LoaderTask(getActivity(), this).execute(mFolderId);
  }

  @Override
  protected void initData() {
    ExpandableListView list = getExpandableList();
    // A group click passes child position -1 so the adapter can tell group rows from child rows;
    // returning true tells the list the click was handled, so its own expand or collapse is
    // skipped.
    list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

      @Override
      public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id) {
        return mAdapter.handleClick(groupPosition, -1);
      }
    });

    list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

      @Override
      public boolean onChildClick(final ExpandableListView parent, final View v,
          final int groupPosition, final int childPosition, final long id) {
        return mAdapter.handleClick(groupPosition, childPosition);
      }
    });
    // Loads only after both listeners are set, so no click can reach a list without them.
    refresh();
  }

  @Override
  public String getTitle() {
    return getAppContext().getString(R.string.label_user_data);
  }

  @Override
  protected int getLayoutId() {
      return R.layout.fragment_data_expandable;
  }

  /**
   * Runs on the UI thread from LoaderTask.onPostExecute; the adapter gets this fragment as its
   * action listener before the list shows it, and the scroll target is worked out last from the
   * remembered ids.
   */
  private void setData(final DataAdapter adapter) {
    mAdapter = adapter;
    mAdapter.setOnAPointAction(this);
    getExpandableList().setAdapter(mAdapter);
    raiseLoaded();
    setWaitStatus(false);
    getExpandableList().setSelection(mAdapter.getSelection(mFolderId, mTrackId, mPointId));
  }

  @Override
  public void onPointChange(final WayPoint wp, final boolean refresh) {
    // The refresh flag is not read; the point is always saved and the whole list reloaded.
    mPointId = wp.getId();
    mTrackId = 0;
    SqlDatabase db = Database.openAdventuresWriteble();
    wp.save(db);
    db.close();
    refresh();
    raiseOnItemChange();
  }

  @Override
  public void onPointTarget(final WayPoint wp) {
    raiseOnItemTarget(wp.getId());
  }

  @Override
  public void onPointFocus(final WayPoint wp) {
    DialogPoint diag = new DialogPoint();
    diag.setParams(wp, false);
    diag.setOnTrackChangeListener(this);
    diag.show(fragmentManager(), "Point");
  }

  @Override
  public void onPointDelete(final WayPoint wp) {
    // Listeners are told before the row is deleted, then the adapter drops the point in place
    // instead of reloading, and the map is redrawn.
    raiseOnItemChange();
    wp.delete();
    mAdapter.removePoint(wp.getId());
    refreshMao();
  }

  @Override
  public void onCancel(final WayPoint wp) {
    // do nothing
  }

  @Override
  public void onTrackDelete(final Track t) {
    raiseOnItemChange();
    t.delete();
    mAdapter.removeTrack(t.getId());
    refreshMao();
  }

  @Override
  public void onVisibilityChange(final WayPoint wp) {
    wp.invertVisibility();
    SqlDatabase db = Database.openAdventuresWriteble();
    // The flag is stored as 1 or 0, read back after invertVisibility so it holds the new state.
    db.execSQL(String.format("update wpoints set visible = %s where _id = %s", //$NON-NLS-1$
        wp.getVisible() ? 1 : 0, wp.getId()));
    db.close();
    raiseOnItemChange();
  }

  @Override
  public void onWayPointClick(final WayPoint wp) {
    onPointFocus(wp);
  }

  @Override
  public void onCheckChange(final WayPoint wp) {
    wp.invertChecked();
    SqlDatabase db = Database.openAdventuresWriteble();
    db.execSQL(String.format("update wpoints set checked = %s where _id = %s", //$NON-NLS-1$
        wp.getChecked() ? 1 : 0, wp.getId()));
    db.close();
    // Reports a check change only; unlike the visibility toggles the map is not involved.
    raiseOnItemCheck();
  }

  @Override
  public void onVisibilityChange(final Track track) {
    track.invertVisibility();
    SqlDatabase db = Database.openAdventuresWriteble();
    db.execSQL(String.format("update tracks set visible = %s where _id = %s", //$NON-NLS-1$
        track.isVisible() ? 1 : 0, track.getId()));
    db.close();
    raiseOnItemChange();
  }

  @Override
  public void onCheckChange(final Track track) {
    track.invertChecked();
    SqlDatabase db = Database.openAdventuresWriteble();
    db.execSQL(String.format("update tracks set checked = %s where _id = %s", //$NON-NLS-1$
        track.isChecked() ? 1 : 0, track.getId()));
    db.close();
    raiseOnItemCheck();
  }

  @Override
  public void onItemSelected(final Track track, final int groupId) {
    // The track is made visible before it is focused; a track that is already visible causes no
    // database write.
    if (!track.isVisible()) {
      track.invertVisibility();
      SqlDatabase db = Database.openAdventuresWriteble();
      db.execSQL("update tracks set visible = 1 where _id = " + track.getId()); //$NON-NLS-1$
      db.close();
    }
    onTrackFocus(track);
  }

  @Override
  public void onTrackClick(final Track track) {
    DialogTrack diag = new DialogTrack();
    diag.setParams(track, false);
    diag.setOnTrackChangeListener(this);
    diag.show(fragmentManager(), "Track");
  }

  @Override
  public void onTrackFocus(final Track track) {
    mAdapter.setVisibility(track);
    raiseOnItemFocus(track.getId(), ItemTypeEnum.Track);
  }

  @Override
  public void onTrackEdit(final Track t) {
    // ignore
  }

  @Override
  public void onTrackChange(final Track track, final boolean fromDelete) {
    // Saves, reloads the list, redraws the map and then notifies, so the reload reselects this
    // track rather than an earlier point.
    mTrackId = track.getId();
    mPointId = 0;
    SqlDatabase db = Database.openAdventuresWriteble();
    track.save(db);
    db.close();
    refresh();
    refreshMao();
    raiseOnItemChange();
  }

  @Override
  public void onTrackGeneralize(final Track t) {
    // ignore
  }

  @Override
  public void onCancel(final Track t) {
    // ignore
  }

  @Override
  public void onFavouriteChange(final Track t) {
    // ignore
  }

  @Override
  public void onResume(final Track t) {
    // ignore
  }

  @Override
  public void selectAll(final boolean select, final boolean includeSubFolders) {
    // No-op until an adapter with a folder exists; the change is made on the Folder objects and
    // the list is only told to redraw.
    if (mAdapter == null) {
      return;
    }
    Folder f = mAdapter.getFolder();
    if (f == null) {
      return;
    }
    f.setSelection(select, includeSubFolders, Folder.SelectionTypeEnum.All);
    mAdapter.notifyDataSetChanged();
  }

  @Override
  public void revertSelection(final boolean includeSubFolders) {
    if (mAdapter == null) {
      return;
    }
    Folder f = mAdapter.getFolder();
    if (f == null) {
      return;
    }
    f.revertSelection(includeSubFolders, Folder.SelectionTypeEnum.All);
    mAdapter.notifyDataSetChanged();
  }

  @Override
  public boolean supportsVisibility() {
    return true;
  }

  @Override
  public boolean supportsTrackEdit() {
    return false;
  }

  @Override
  public boolean areAllSelected(final boolean selected) {
    boolean result = false;

    SqlDatabase db = Database.openAdventuresReadable();
    String sql = "select count(_id) from tracks"; //$NON-NLS-1$
    Cursor c = db.rawQuery(sql, null);
    int count = 0;
    if (c.moveToFirst()) {
      count = c.getInt(0);
    }
    c.close();
    // The same flag value is compared for both tables, so "all selected" with selected false means
    // every row is unchecked. With 3 tracks of which 3 match, the point counts are then compared
    // as well.
    sql = "select count(_id) from tracks where checked = " + (selected ? "1" : "0"); //$NON-NLS-1$ //NON-NLS-2$ //NON-NLS-3$
    c = db.rawQuery(sql, null);
    int toCount = 0;
    if (c.moveToFirst()) {
      toCount = c.getInt(0);
    }
    c.close();
    // A track mismatch skips the point queries entirely; with 5 tracks of which 4 match, the
    // result is false after two queries. The counts cover the whole tables, not just the shown
    // folder, and empty tables give 0 == 0, so an empty database counts as all selected for either
    // flag.
    result = (count == toCount);
    if (result) {
      sql = "select count(_id) from wpoints"; //$NON-NLS-1$
      c = db.rawQuery(sql, null);
      count = 0;
      if (c.moveToFirst()) {
        count = c.getInt(0);
      }
      c.close();
      sql = "select count(_id) from wpoints where checked = " + (selected ? "1" : "0"); //$NON-NLS-1$ //NON-NLS-2$ //NON-NLS-3$
      c = db.rawQuery(sql, null);
      toCount = 0;
      if (c.moveToFirst()) {
        toCount = c.getInt(0);
      }
      c.close();
      result = result && (count == toCount);
    }

    db.close();

    return result;
  }

  @Override
  public boolean hasSelection() {
    boolean result = false;
    // True when any track or point in the whole database is checked; the point table is only
    // queried when no track is checked.
    SqlDatabase db = Database.openAdventuresReadable();
    String sql = "select count(_id) from tracks where checked = 1"; //$NON-NLS-1$
    Cursor c = db.rawQuery(sql, null);
    int count = 0;
    if (c.moveToFirst()) {
      count = c.getInt(0);
    }
    c.close();
    result = count > 0;
    if (!result) {
      sql = "select count(_id) from wpoints where checked = 1"; //$NON-NLS-1$
      c = db.rawQuery(sql, null);
      count = 0;
      if (c.moveToFirst()) {
        count = c.getInt(0);
      }
      c.close();
      result = result || (count > 0);
    }

    db.close();

    return result;
  }

  @Override
  public void visibleAll(final boolean visible, final boolean includeSubFolders) {
    if (mAdapter == null) {
      return;
    }
    Folder f = mAdapter.getFolder();
    if (f == null) {
      return;
    }
    // Besides redrawing the list, the map is refreshed because visibility decides what it draws.
    f.setVisibility(visible, includeSubFolders, Folder.SelectionTypeEnum.All);
    mAdapter.notifyDataSetChanged();
    refreshMao();
  }

  @Override
  public void revertVisiblility(final boolean includeSubFolders) {
    if (mAdapter == null) {
      return;
    }
    Folder f = mAdapter.getFolder();
    if (f == null) {
      return;
    }
    f.revertVisibility(includeSubFolders, Folder.SelectionTypeEnum.All);
    mAdapter.notifyDataSetChanged();
    refreshMao();
  }

  @Override
  public boolean areAllVisible(final boolean visible) {
    if (mAdapter == null) {
      return false;
    }

    // Unlike areAllSelected this checks only the items held by the current adapter; with no points
    // and no tracks the loops never run and the result is true.
    for (WayPoint wp : mAdapter.getPoints()) {
      if (wp.getVisible() != visible) {
        return false;
      }
    }
    for (Track t : mAdapter.getTracks()) {
      if (t.isVisible() != visible) {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean hasVisibility() {
    if (mAdapter == null) {
      return false;
    }

    // Returns on the first visible item, points before tracks; an adapter with no items gives
    // false.
    for (WayPoint wp : mAdapter.getPoints()) {
      if (wp.getVisible()) {
        return true;
      }
    }
    for (Track t : mAdapter.getTracks()) {
      if (t.isVisible()) {
        return true;
      }
    }

    return false;
  }

  @Override
  public boolean hasItems() {
    if (mAdapter == null) {
      return false;
    }
    return mAdapter.getTracks().size() > 0 || mAdapter.getPoints().size() > 0;
  }

  @Override
  public boolean hasFolders() {
    if (mAdapter == null) {
      return false;
    }
    return mAdapter.hasFolders();
  }

  @Override
  public int getDeleteMsgId() {
    // The folder variant of the message is chosen whenever the shown folder has subfolders.
    if (mAdapter != null && mAdapter.hasFolders()) {
      return R.string.menu_delete_data_msg_pois_folder;

    }
    return R.string.menu_delete_data_msg_pois;
  }

  @Override
  public void delete() {
    if (mAdapter == null) {
      return;
    }
    // The screen is kept on while the background delete runs; fromDelete switches it back off and
    // clears the wait state.
    WakeUp.setScreenOn(getActivity(), true);
    setWaitStatus(true);
    new DeleteHandler(this).execute(mAdapter);
  }

  /**
   * Called from DeleteHandler.onPostExecute on the UI thread, after every checked item has been
   * deleted.
   */
  private void fromDelete() {
    refresh();
    refreshMao();
    raiseOnItemChange();
    setWaitStatus(false);
    WakeUp.setScreenOn(getActivity(), false);
  }

  @Override
  public void onItemSelected(final WayPoint wp, final int groupId) {
    if (!wp.getVisible()) {
      wp.invertVisibility();
      SqlDatabase db = Database.openAdventuresWriteble();
      db.execSQL("update wpoints set visible = 1 where _id = " + wp.getId()); //$NON-NLS-1$
      db.close();
    }
    mAdapter.setVisibility(wp);
    raiseOnItemFocus(wp.getId(), ItemTypeEnum.WayPoint);
  }

  @Override
  public void onFolderClick(final long id) {
    // Clearing the remembered item ids makes the reload select by folder only.
    mPointId = 0;
    mTrackId = 0;
    mFolderId = id;
    refresh();
  }

  @Override
  public void onFolderEdit(final long id) {
    // The item ids are cleared before the dialog opens, so whatever reload follows selects by
    // folder.
    mPointId = 0;
    mTrackId = 0;
    final Folder folder = new Folder(id);
    DialogName diag = new DialogName();
    diag.setParams(folder.getName(), new DialogName.OnNameListener() {

      @Override
      public boolean onName(final String name) {
        return editFolder(folder, name);
      }
    });
    diag.show(fragmentManager(), "EditName");
  }

  /**
   * Rejects a name already used by another folder in the adapter, compared without case: renaming
   * to "Trips" beside an existing "trips" returns false, while changing only the case of this
   * folder's own name is allowed because its own id is skipped.
   */
  private boolean editFolder(final Folder folder, final String name) {
    for (Folder f : mAdapter.getFolders()) {
      if (f.getId() != folder.getId() && f.getName().equalsIgnoreCase(name)) {
        return false;
      }
    }
    folder.setName(name);
    folder.save();
    refresh();
    return true;
  }

  @Override
  public void onFolderDelete(final long id) {
    final Folder folder = new Folder(id);
    // The confirmation uses the app icon and name as its title; "No" has no listener, so it only
    // closes the dialog.
    View view = DialogHelper.setDialogTitle(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
    new AlertDialog.Builder(getActivity())
        .setMessage("\n" + getString(R.string.msg_delete_folder, folder.getName()) + "\n") //$NON-NLS-1$ //$NON-NLS-2$
        .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            deleteFolder(folder);
          }
        })
        .setNegativeButton(R.string.label_no, null)
        .setCustomTitle(view).show();
  }

  /**
   * The current folder is reloaded and mFolderId is left as it is.
   */
  private void deleteFolder(final Folder folder) {
    folder.delete();
    refresh();
  }

  /**
   * Deletes checked items in the background, reporting each name as status text; the fragment
   * reference is dropped once the task has finished.
   */
  private static class DeleteHandler
      extends AsyncTask<DataAdapter, String, Void> {

    private FragmentData mFragment;

    DeleteHandler(final FragmentData activity) {
      mFragment = activity;
    }

    @Override
    protected void onPostExecute(final Void v) {
      mFragment.fromDelete();
      mFragment = null;
    }

    @Override
    protected void onProgressUpdate(final String... values) {
      // Only the first value is shown; the final empty string clears the status line.
      mFragment.setStatus(values[0]);
    }

    @Override
    protected Void doInBackground(final DataAdapter... params) {
      // A null adapter skips all work, but onPostExecute still calls fromDelete, so the wait state
      // and screen flag are always reset.
      DataAdapter adapter = params[0];
      if (adapter == null) {
        return null;
      }
      // One writable connection serves every delete; points are removed with a direct SQL delete
      // while tracks go through Track.delete with the same connection.
      SqlDatabase db = Database.openAdventuresWriteble();
      for (WayPoint wp : adapter.getPoints()) {
        if (wp.getChecked()) {
          publishProgress(mFragment.getString(R.string.label_deleteing_point, wp.getName()));
          db.execSQL("DELETE FROM wpoints WHERE _id = " + wp.getId()); //$NON-NLS-1$
        }
      }
      for (Track t : adapter.getTracks()) {
        if (t.isChecked()) {
          publishProgress(mFragment.getString(R.string.label_deleteing_track, t.getName()));
          t.delete(db, true);
        }
      }
      db.close();
      publishProgress(""); //$NON-NLS-1$
      return null;
    }
  }

  /**
   * Builds a new DataAdapter for one folder off the UI thread and hands it to setData on
   * completion.
   */
  private static class LoaderTask
      extends AsyncTask<Long, Void, DataAdapter> {

    private final FragmentData mFragment;

    private final Activity mActivity;

    public LoaderTask(final Activity activity, final FragmentData fragment) {
      mActivity = activity;
      mFragment = fragment;
    }

    @Override
    protected void onPostExecute(final DataAdapter list) {
      mFragment.setData(list);
    }

    @Override
    protected DataAdapter doInBackground(final Long... folders) {
      // With no argument the top-level folder 0 is loaded.
      long id = folders.length > 0 ? folders[0] : 0;
      Folder folder = new Folder(id);
      return new DataAdapter(mActivity, folder.loadData());
    }
  }

  @Override
  public boolean handleBackKey() {
    // At the top level the key is not consumed, so the caller handles it; otherwise the parent
    // folder is shown and true is returned.
    if (mFolderId == 0) {
      return false;
    }
    Folder folder = new Folder(mFolderId);
    onFolderClick(folder.getParent());
    return true;
  }

  /**
   * Asks the map screen, through static calls, to reload its points and tracks after data it draws
   * has changed.
   */
  private void refreshMao() {
    ActivityMap.refreshPoints();
    ActivityMap.refreshTracks();
  }
}
