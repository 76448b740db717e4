/*
 * Feeds a list view with WorkItem rows, each showing an SVG-rendered image and a text resource.
 * The list is chosen once in the constructor, repairs from WorkItem.repairs() and otherwise
 * WorkItem.workItems(fullList), and is never reloaded, so the rows shown stay fixed for the
 * adapter's lifetime.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.maps.layers.SvgBitmap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class WorkItemsAdapter extends BaseAdapter {

	private Context context;
    private LayoutInflater inflater;
    private ArrayList<WorkItem> workItems;

    public WorkItemsAdapter( Context c, boolean fullList, boolean repairs ){
    	context = c;
    	inflater = LayoutInflater.from(context);
    	
    	workItems = repairs ? WorkItem.repairs() : WorkItem.workItems(fullList);
    }

	@Override
	public int getCount() {
		return workItems.size();
	}

	@Override
	public Object getItem(int pos) {
		return workItems.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position doubles as the id, so ids are only stable while the list does not change.
		return pos;
	}

	@Override
	public View getView(int id, View v, ViewGroup parent) {
		final WorkItem workItem = workItems.get(id);
        
        Holder holder = null;
        
        // A recycled view is reused only when its holder was built for this same position; a view
        // from any other position is dropped and a new one inflated.
        if ( v != null ){
        	holder = (Holder)v.getTag();
            if ( holder.id != id )
            	v = null;
        }

        if ( v == null ){
            v = inflater.inflate(R.layout.list_item_workitem, null);
            holder = this.new Holder();
            holder.id = id;
            holder.img = (ImageView)v.findViewById(R.id.img);
            holder.txt = (TextView)v.findViewById(R.id.txt);
            v.setTag(holder);
        }
        
        // Image and text are set on every call, so a reused view always shows the current item.
        holder.img.setImageBitmap(SvgBitmap.createAdventureAndroidBitmap(workItem.getImagePath(), SvgBitmap.ViewType.Medium));
        holder.txt.setText(workItem.getTextId());
        
        return v;
	}
	
	private class Holder {
        ImageView img;
        TextView txt;
        int id;
	}
	
}
