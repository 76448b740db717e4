/*
 * List of child folders that can turn a slash-separated path into nested folders, creating
 * in-memory ones where they are missing, and that sorts its entries by name.
 */
package sollerix.lib.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Folders extends ArrayList<Folder>
{
	/**
	 * Resolves one segment per level and returns the deepest folder. For "/A/b" it matches "a"
	 * ignoring case, or adds new Folder("A"), and then resolves "b" in that folder's children. A
	 * null path, an empty path or "/" gives null.
	 */
	public Folder validate(String path)
	{
		if (path == null) return null;
		if (path.startsWith("/")) path = path.substring(1);
		if (path.length() == 0) return null;

		int index = path.indexOf("/");
		String name = "", subPath = "";

		if (index < 0) name = path;
		else
		{
			name = path.substring(0, index);
			subPath = path.substring(index + 1);
		}

		Folder validFolder = null;
		for (Folder f : this) if (f.getName().equalsIgnoreCase(name)) { validFolder = f; break; }

		if (validFolder == null)
		{
			validFolder = new Folder(name);
			this.add(validFolder);
		}
		
		if (subPath.length() > 0)
			return validFolder.getFolders().validate(subPath);

		return validFolder;
	}
	
	public void sort()
	{
		Collections.sort(this, new NameSorter());
	}
	
	private static class NameSorter implements Comparator<Folder>
	{
		@Override
		public int compare(Folder f1, Folder f2)
		{
			// compareTo is case-sensitive, so all names starting with an uppercase letter come
			// before lowercase ones; "Zoo" sorts before "apple".
			return f1.getName().compareTo(f2.getName());
		}
		
	}
	
}
