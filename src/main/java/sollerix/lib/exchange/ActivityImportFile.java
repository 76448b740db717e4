/*
 * Lets the user pick a storage folder and an import type, then lists the matching files from that
 * folder. A folder spinner selection sets the current root, and a type spinner selection sets the
 * current type. Once both are known, an ImporterTask builds an ImportFileAdapter off the main
 * thread and hands it to refreshImport for the list. New folders come from the system document
 * tree picker: the granted URI is persisted and the folder spinner is rebuilt. showWait hides the
 * list and disables every control while a load or sort runs.
 */
package sollerix.lib.exchange;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.settings.Preferences;

import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class ActivityImportFile extends BaseActivity implements StorageFolders.StorageValidator {
	/**
	 * Request codes that tell setRequestPermission and onActivityResult whether the folder picker
	 * was opened for read or for write access.
	 */
	private static final int REQUEST_IMPORT_READ_EXT = 5003;
	private static final int REQUEST_IMPORT_WRITE_EXT = 5004;

	private StorageFolders storageFolders;
	/**
	 * Folder whose files are listed; null until the folder spinner selects one.
	 */
	private DocumentFile root;
	private ImportFileAdapter.ImportType[] types;
	/**
	 * Type last passed to showFiles(ImportType); that method compares against it so the same type
	 * is not loaded twice.
	 */
	private ImportFileAdapter.ImportType importType;
	private Spinner spinImportFolders;
	private Button btnAddFolder;
	private Spinner spinImportType;
	private Spinner spinImportSort;
	private ImportFileAdapter adapter;
	private ListView list;
	private View wait;
	/**
	 * Position in the sort spinner. ImporterTask reads it when it fills a new adapter, so a sort
	 * chosen before any list exists still applies to the first load.
	 */
	private int sortIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_data);

		storageFolders = new StorageFolders(this, false);
		super.setSubtitle(R.string.action_import_data);

		spinImportFolders = super.findViewById(R.id.spinImportFolders);
		final StorageFolderAdapter adapter = storageFolders.getAdapter();
		spinImportFolders.setAdapter(storageFolders.getAdapter());
		spinImportFolders.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
				// The spinner item id, not the position, identifies the folder in
				// StorageFolderAdapter.
				adapter.setSelected(l);
				showFiles(l, adapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		btnAddFolder = super.findViewById(R.id.btnAddFolder);
		btnAddFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFolder();
			}
		});

		if (types == null) {
			types = ImportFileAdapter.ImportType.filter();
		}
		// With a single import type, the type and sort spinners are never set up and stay null.
		// That one type is recorded at once and loads as soon as a folder is selected.
		if (types.length < 2) {
			super.findViewById(R.id.frameFiles).setVisibility(View.GONE);
			showFiles(types[0]);
		} else {
			List<String> items = new ArrayList<>();
			for (ImportFileAdapter.ImportType t : types) {
				int stringRes = t.getTextId();
				items.add(super.getString(stringRes));
			}
			ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, items);
			typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinImportType = super.findViewById(R.id.spinImportType);
			spinImportType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
					// Positions in this spinner match indexes into types, because the labels were
					// added in that order.
					showFiles(types[position]);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});
			spinImportType.setAdapter(typeAdapter);

			List<String> sortText = new ArrayList<>();
			sortText.add(getString(R.string.label_sort_name));
			sortText.add(getString(R.string.label_sort_last));
			ArrayAdapter<String> sortAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, sortText);
			sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinImportSort = super.findViewById(R.id.spinImportSort);
			spinImportSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
					sortFiles(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});
			spinImportSort.setAdapter(sortAdapter);
		}

		list = super.findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				returnResults(position);
			}
		});

		wait = super.findViewById(R.id.wait);
	}

	private void showWait(boolean waiting) {
		if (waiting) {
			list.setVisibility(View.GONE);
			wait.setVisibility(View.VISIBLE);
		} else {
			list.setVisibility(View.VISIBLE);
			wait.setVisibility(View.GONE);
		}
		spinImportFolders.setEnabled(!waiting);
		// type and sort spinners only exist when there is more than one import type
		if (spinImportType != null)
			spinImportType.setEnabled(!waiting);
		if (spinImportSort != null)
			spinImportSort.setEnabled(!waiting);
		btnAddFolder.setEnabled(!waiting);
	}

	private void addFolder() {
		// Opens the picker on the folder that StorageFolders offers next, asking for read access.
		String next = storageFolders.nextFolder();
		setRequestPermission(REQUEST_IMPORT_READ_EXT, next);
	}

	private void setRequestPermission(int requestCode, String additionalFolder) {
		// Below Android 11 no picker is shown and nothing changes.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return;
		}
		int stringId;
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		int uriPermissions;
		if (requestCode==REQUEST_IMPORT_WRITE_EXT) {
			uriPermissions = Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
			stringId = R.string.msg_select_external_folder_write_title;
		} else {
			uriPermissions = Intent.FLAG_GRANT_READ_URI_PERMISSION;
			stringId = R.string.msg_select_external_folder_read_title;
		}
		String initialUri;
		// Without a folder name the picker starts at the root of primary external storage.
		if (additionalFolder != null) {
			initialUri = "content://com.android.externalstorage.documents/document/primary:" + additionalFolder;
		} else {
			initialUri = "content://com.android.externalstorage.documents/document/primary";
		}
		String prompt = super.getString(stringId);
		// Persistable and prefix grants let onActivityResult keep access to the chosen tree and
		// everything under it.
		intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
				| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
				| uriPermissions);
		intent.putExtra("android.provider.extra.PROMPT", prompt);
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialUri));
		super.openActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		if (resultCode != RESULT_OK) {
			return;
		}
		// Both picker request codes take the same path; only a read request goes on to refresh the
		// folder list.
		if (requestCode == REQUEST_IMPORT_WRITE_EXT
			|| requestCode == REQUEST_IMPORT_READ_EXT) {
			if (resultData == null)
				return;
			Uri treeUri = resultData.getData();
			// Read and write access are persisted together, whichever request code opened the
			// picker.
			int uriPermissions = Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
			String packageName = super.getPackageName();
			super.grantUriPermission(packageName, treeUri, uriPermissions);
			super.getContentResolver().takePersistableUriPermission(treeUri, uriPermissions);
			DocumentFile f = DocumentFile.fromTreeUri(this, treeUri);
			if (f == null)
				return;
			Preferences.instance().setExternalContentPath(treeUri.toString());
			if (requestCode != REQUEST_IMPORT_WRITE_EXT) {
				String selectName = f.getName();
				// The new folder is found again by its display name and selected in the rebuilt
				// spinner.
				refreshFolder(selectName);
			}
		}
	}

	private void refreshFolder(String selectName) {
		storageFolders.refresh(selectName);
		final StorageFolderAdapter adapter = storageFolders.getAdapter();
		spinImportFolders.setAdapter(adapter);
		// setSelected returns the index of the named folder, which is then used to move the
		// spinner onto it.
		int index = adapter.setSelected(selectName);
		spinImportFolders.setSelection(index);
	}

	private void sortFiles(int sort) {
		// Choosing the current sort again does nothing; with no list loaded yet, the new index is
		// only stored.
		if (sortIndex == sort)
			return;
		sortIndex = sort;
		if (this.adapter == null)
			return;
		showWait(true);
		// The sort runs 250 ms later on the main thread so the wait view can show first; the list
		// stays hidden until the sort finishes.
		Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				ActivityImportFile.this.adapter.sort(sort);
				showWait(false);
			}
		}, 250);
	}

	private void showFiles(long page, StorageFolderAdapter adapter) {
		// The none entry only ends any wait, leaving root unchanged.
		if (page == StorageFolders.CMD_FOLDER_NONE) {
			showWait(false);
			return;
		}
		DocumentFile file = adapter.getFolder(page);
		// Reselecting a folder with the same name as the current root keeps the current list.
		if (root != null) {
			String selectName = root.getName();
			String name = file.getName();
			if (selectName != null && selectName.equals(name))
				return;
		}
		root = file;
		// With no type chosen yet, root is kept and the list loads once a type arrives.
		if (importType == null)
			return;
		ImportFileAdapter.ImportType tryType = importType;
		// importType is cleared so the equality check in showFiles(ImportType) lets the same type
		// reload from the new root.
		importType = null;
		showFiles(tryType);
	}

	private void showFiles(ImportFileAdapter.ImportType type) {
		// Repeated selection of the current type is ignored.
		if (importType == type)
			return;
		importType = type;
		// Without a folder the type is only remembered; showFiles(long, StorageFolderAdapter)
		// starts the load later.
		if (root == null)
			return;
		(new ImporterTask(this, root)).execute(type);
	}

	/**
	 * Answers StorageFolders.StorageValidator with the Data type and, below, the storage
	 * permissions held by BaseActivity.
	 */
	@Override
	public DataTypeEnum getDataType() {
		return DataTypeEnum.Data;
	}

	@Override
	public List<UriPermission> getPermissions() {
		return super.getStoragePermissions();
	}

	/**
	 * Loads one import type from one folder. The wait view is shown when the task is created. The
	 * adapter is built and filled in the background using the sort index current at that moment,
	 * and it replaces the list adapter on completion.
	 */
	private static class ImporterTask extends AsyncTask<ImportFileAdapter.ImportType, Void, ImportFileAdapter> {
		private final ActivityImportFile activity;
		private final DocumentFile file;

		ImporterTask(ActivityImportFile activity, DocumentFile file) {
			this.activity = activity;
			this.file = file;
			activity.showWait(true);
		}

		@Override
		protected ImportFileAdapter doInBackground(ImportFileAdapter.ImportType... importTypes) {
			// Without a type no adapter is built, and refreshImport receives null.
			if (importTypes == null || importTypes.length == 0)
				return null;
			ImportFileAdapter adapter = new ImportFileAdapter(activity, file);
			adapter.show(importTypes[0], activity.sortIndex);
			return adapter;
		}

		@Override
		protected void onPostExecute(ImportFileAdapter result) {
			activity.refreshImport(result);
		}
	}

	/**
	 * The adapter is also kept in a field so later sorts apply to it.
	 */
	public void refreshImport(ImportFileAdapter adapter) {
		this.adapter = adapter;
		list.setAdapter(adapter);
		showWait(false);
	}

	private void returnResults(int pos) {
		//TODO: ActivityImportFile returnResults
	}

	@Override
	protected boolean onBackKey() {
		return false;
	}
}
