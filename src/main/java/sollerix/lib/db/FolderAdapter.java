/*
 * ListView adapter that shows the child folders of one current folder and lets the user open a
 * child, go up, add children or rename them. setFolder is where the current folder changes: it
 * re-sorts the children, refreshes the list and tells the optional listener. Rows show names only,
 * and the edit icon passes its folder to the listener.
 */
package sollerix.lib.db;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class FolderAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
    private Folder folder;
    private Folders folders;
    
    /**
     * May be null; every callback checks for that first.
     */
    private final FolderChangeListener listener;
    private final FolderTypeEnum type;
    
	public FolderAdapter(Context context, Folder folder, FolderTypeEnum folderType, FolderChangeListener changeListener)
	{
		inflater = LayoutInflater.from(context);
		type = folderType;
		listener = changeListener;
		setFolder(folder);
	}

	public Folder getFolder() { return folder; }
	
	public void setFolder(Folder folder)
	{
		this.folder = folder;
		folders = folder.getFolders();
		folders.sort();
		super.notifyDataSetChanged();
		if(listener == null) return;
		listener.onChange(this.folder);
	}

	/**
	 * Refuses a name that a different sibling already uses, ignoring case, so changing only the
	 * case of a folder's own name is allowed. After saving, the name is copied to the list entry
	 * with the same id, since the passed object may not be that entry.
	 */
	public boolean editFolder(Folder folder, String name)
	{
		for(Folder f : folders)
			if(f.getId() != folder.getId() && f.getName().equalsIgnoreCase(name)) return false;
		
		folder.setName(name);
		folder.save();
		
		for(Folder f : folders)
			if(f.getId() == folder.getId())
				f.setName(folder.getName());
				
		folders.sort();
		super.notifyDataSetChanged();
		return true;
	}
	
	/**
	 * The duplicate check ignores case, and createFolder writes the row at once. Folders inherits
	 * ArrayList.add, which returns true, so the new folder becomes the current one.
	 */
	public boolean addFolder(String name)
	{
		for(Folder f : folders) if(f.getName().equalsIgnoreCase(name)) return false;
		
		Folder f = Folder.createFolder(name, folder.getId());
		if(!folders.add(f))
		{
			folders.sort();
			super.notifyDataSetChanged();
		}
		else setFolder(f);
		
		return true;
	}
	
	/**
	 * Loads the parent by id together with its children. The root's parent is 0, so going up from
	 * the root reloads the root.
	 */
	public void up()
	{
		Folder parentFolder = new Folder(folder.getParent());
		setFolder(parentFolder);
	}
	
	@Override
	public int getCount()
	{
		return folders.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return folders.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return folders.get(position).getId();
	}
	
	/**
	 * A recycled row is reused only if its holder has the same folder id, because the edit
	 * listener is bound once at inflation to that row's folder. The row click listener is set
	 * again on every call, since it captures this position's folder.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Folder folder = folders.get(position);
		
		FolderHolder holder = null;
		if(convertView != null)
		{
			holder = (FolderHolder)convertView.getTag();
			if(holder.id != folder.getId()) convertView = null;
		}
		
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.folder_small, null);
			holder = new FolderHolder();
			holder.id = folder.getId();
			convertView.setTag(holder);
			
			holder.name = (TextView)convertView.findViewById(R.id.txtName);

			View editView = convertView.findViewById(R.id.imgEdit);
			editView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onEdit(folder);
				}
			});
		}
		
		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setFolder(folder);
			}
		});

		holder.name.setText(folder.getName());
		return convertView;
	}

	/**
	 * Does nothing when no listener is set.
	 */
	private void onEdit(Folder folder)
	{
		if(listener == null) return;
		listener.onEdit(folder);
	}
	
	private static abstract class BaseHolder
	{
		long id;
		TextView name;
	}
	
	private static class FolderHolder extends BaseHolder
	{
		ImageView edit;
	}
	
	public static enum FolderTypeEnum { Folders, Points, Tracks, All };
	
	public interface FolderChangeListener
	{
		public void onChange(Folder folder);
		public void onEdit(Folder folder);
	}
}
