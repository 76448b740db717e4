/*
 * Shows a caller-supplied WorkItems list as editable rows with a count and add, remove and delete
 * buttons. Add and remove change the item's parent size, save it at once and redraw the list.
 * Delete asks for confirmation, deletes the row from the workitems table in the writable second
 * database and then from the shared list, which the caller can read back through getItems. Tapping
 * a row passes its position to the EditListener set with setOnEditListener, if one is set.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.db.Database;
import sollerix.lib.db.SqlDatabase;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.utils.DialogHelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class WorkItemsChildAdapter extends BaseAdapter{

	private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list object itself is kept, so deletions made here also show in the caller's
     * reference.
     */
    private WorkItems items;
    private EditListener listener;
    
    public interface EditListener{
    	/**
    	 * Receives the list position of the tapped row, not the database id.
    	 */
    	void onEdit( int id );
    }
    
    public WorkItemsChildAdapter( Context c, WorkItems workItems ){
    	context = c;
    	inflater = LayoutInflater.from(context);
    	
    	items = workItems;
    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}
	
	public WorkItems getItems(){
		return items;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int id, View v, ViewGroup parent) {
		final WorkItem workItem = items.get(id);
        
        Holder holder = null;
        
        // Same recycling rule as in the other adapter: a view is reused only for the position it
        // was built for.
        if ( v != null ){
        	holder = (Holder)v.getTag();
            if ( holder.id != id )
            	v = null;
        }

        if ( v == null ){
            v = inflater.inflate(R.layout.list_item_workitem_child, null);
            holder = this.new Holder();
            holder.id = id;
            holder.img = (ImageView)v.findViewById(R.id.img);
            holder.imgAdd = (ImageView)v.findViewById(R.id.imgAdd);
            holder.imgRemove = (ImageView)v.findViewById(R.id.imgRemove);
            holder.imgDelete = (ImageView)v.findViewById(R.id.imgDelete);
            holder.img = (ImageView)v.findViewById(R.id.img);
            holder.txt = (TextView)v.findViewById(R.id.txt);
            holder.count = (TextView)v.findViewById(R.id.txtCount);
            v.setTag(holder);
        }
        
        holder.img.setImageBitmap(SvgBitmap.createAdventureAndroidBitmap(workItem.getImagePath(), SvgBitmap.ViewType.Medium));
        holder.txt.setText(workItem.getTextId());
        holder.count.setText(Integer.toString(workItem.getParentSize()));
        
        // Listeners are attached on every call so each click acts on the workItem bound in this
        // call.
        holder.imgAdd.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int siz = workItem.getParentSize();
				siz++;
				
				workItem.setParentSize(siz);
				workItem.save();
				
				notifyDataSetChanged();
			}
		});
        
        holder.imgRemove.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int siz = workItem.getParentSize();
				// The count never drops below 1: at 1 the click returns without saving, at 3 it
				// saves 2.
				if ( siz < 2 )
					return;
				
				siz--;
				
				workItem.setParentSize(siz);
				workItem.save();
				
				notifyDataSetChanged();
			}
		});
        
        holder.imgDelete.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete(workItem);
			}
		});
        
        // A tap anywhere on the row, outside the buttons, opens editing for this position.
        v.setOnClickListener( new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				edit(id);				
			}
		});
        
        return v;
	}
	
	private class Holder {
        ImageView img, imgAdd, imgRemove, imgDelete;
        TextView txt, count;
        int id;
	}
	
	private void delete( final WorkItem workItem ){
		// deleteInner runs only when Yes is pressed; No closes the dialog without changes.
		final View titleView = DialogHelper.setDialogTitle(inflater, R.drawable.ic_launcher, context.getString(R.string.app_name));
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("\n" + context.getString(R.string.delete_selected) + "\n")
		.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteInner(workItem);
			}
		})
		.setNegativeButton(R.string.label_no, null)
		.setCustomTitle(titleView)
		.show();
	}
	
	private void deleteInner( WorkItem workItem ){
		// If the writable database cannot be opened, neither the table row nor the list entry is
		// removed.
		final SqlDatabase db = Database.openSecondWriteble();
		if ( db == null )
			return;
		
		db.execSQL("delete from workitems where _id = " + workItem.getId());
		db.close();
		
		// The list entry is removed only after the SQL delete, then the view is refreshed.
		items.remove(workItem);
		super.notifyDataSetChanged();
	}
	
	private void edit( int id ){
		// Without a listener a row tap does nothing.
		if ( listener == null )
			return;
		
		listener.onEdit(id);
	}

	public void setOnEditListener(EditListener listener) {
		this.listener = listener;
	}
}
