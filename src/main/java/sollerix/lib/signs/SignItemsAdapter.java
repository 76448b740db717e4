/*
 * Shows a sign's items in a drag-sortable list, each row with the item's name, a tinted direction
 * arrow and a delete button. The delete button asks for confirmation, while the list's remove
 * callback deletes at once; both take the item out of the shared SignItems list and tell the
 * ValidateListener. A drop moves the row, renumbers every item's sort from its index and saves
 * each one.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.controls.dragablelistview.DragSortListView;
import sollerix.lib.utils.DialogHelper;
import sollerix.lib.utils.ThemeColors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SignItemsAdapter extends BaseAdapter implements DragSortListView.DragSortListener {

	
	private SignItems items;
	private LayoutInflater inflater;
	private ValidateListener listener;
	private DataChangedListener dataChangedListener;
	private Activity activity;
	

	/**
	 * Per-row view references stored as the row's tag; id records the position the row was built
	 * for.
	 */
	private class Holder {
		int id;
		TextView name;
		ImageView delete;
		ImageView direction;
	}
	public SignItemsAdapter(Activity activity, SignItems items) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.items = items;		
		
		this.resources = activity.getResources();
		this.bmpColor = ThemeColors.darkColor(ThemeColors.getColor(activity, R.color.appthemelight_color), 0.7f);
	}
	
	private Resources resources;
	
	private int bmpColor;
	public void add(SignItem item){
		this.items.add(item);
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	/**
	 * The position serves as the id, so ids shift whenever rows move.
	 */
	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(final int index, View cv, ViewGroup parent) {
		final SignItem sign = items.get(index);
		Holder holder = null;

		// A recycled row is kept only when its holder was built for this same position; otherwise
		// a new row is inflated with its own delete listener.
		if(cv != null){
			holder = (Holder)cv.getTag();
			if(holder == null || holder.id != index) cv = null;
		}

		if (cv == null) {
			cv = inflater.inflate(R.layout.list_item_sign_item_drag, null);

			// init holder
			holder = new Holder();
			holder.id = index;			
			holder.name = ((TextView)cv.findViewById(R.id.txtName)); 
			holder.delete = ((ImageView)cv.findViewById(R.id.imgDelete));			
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delete(sign);
				}
			});
			holder.direction = ((ImageView)cv.findViewById(R.id.imgDirection));
		}
		
		holder.name.setText(sign.getName());
		Bitmap bitmap = BitmapFactory.decodeResource(resources, sign.getDirection().getImageId());
		// Crops one pixel off the right and bottom edges, then copies into a mutable ARGB_8888
		// bitmap, because a Canvas can only draw into a mutable bitmap.
		Bitmap bmpDirection = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth()-1, bitmap.getHeight()-1).copy(Bitmap.Config.ARGB_8888, true);

		Paint paint = new Paint();
	    // The lighting filter multiplies each channel by bmpColor's channel and adds 1 to blue.
	    // Drawing the bitmap onto itself through this filter tints the arrow in place.
	    ColorFilter filter = new LightingColorFilter(bmpColor, 1);
	    paint.setColorFilter(filter);
	    Canvas canvas = new Canvas(bmpDirection);
	    canvas.drawBitmap(bmpDirection, 0, 0, paint);
		
		holder.direction.setImageBitmap(bmpDirection);
		holder.direction.setVisibility(View.VISIBLE);
		
		return cv;
	}
	
	/**
	 * Shows a yes/no dialog; only the yes button removes the item.
	 */
	private void delete(final SignItem sign){
		View titleView = DialogHelper.setDialogTitle(activity.getLayoutInflater(), R.drawable.ic_launcher, activity.getString(R.string.app_name));
 				
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
		.setMessage("\n" + activity.getString(R.string.sign_delete_msg) + "\n")
		.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteInner(sign);
			}
		})
		.setNegativeButton(R.string.label_no, null)		
		.setCustomTitle(titleView);
						
		builder.show();
	}
	/**
	 * Removes by object equality, refreshes the list, then reports the removed item. This method
	 * does not call raiseDataChanged.
	 */
	private void deleteInner(SignItem sign){
		this.items.remove(sign);
		super.notifyDataSetChanged();
		
		if(listener != null){
			listener.onDelete(sign);
		}
	}
	
	public interface ValidateListener {
		void onDelete(SignItem sign);	
	}
	public void setOnValidateListener(ValidateListener listener){
		this.listener = listener;
	}
	
	/**
	 * removeItem and addItem each refresh, and the final invalidate refreshes again. Every sort
	 * then becomes its index, so moving position 2 to 0 in [A,B,C] gives C=0, A=1, B=2.
	 */
	@Override
	public void drop(int from, int to) {
		SignItem f = (SignItem)getItem(from);
		removeItem(from);
		addItem(to, f);
		
		for(int i = 0; i < this.items.size(); i++){
			this.items.get(i).setSort(i);
			
			this.items.get(i).save();
		}
		
		this.invalidate();
	}
	
	
	public void removeItem(int index)  {
		if(this.items == null) return;
		// Out-of-range indexes are ignored and cause no refresh.
		if (index >= 0 && index < this.items.size()==true){
			this.items.remove(index);
			this.invalidate();
		}

	}	

	public void addItem(int index, SignItem val){
		this.items.add(index, val);
		this.invalidate();
	}
	
	private void invalidate(){
		super.notifyDataSetChanged();
		raiseDataChanged();
	}
	private void raiseDataChanged(){
		if(dataChangedListener == null) return;
		dataChangedListener.dataChanged();
	}
	
	public void setOnDataChanged(DataChangedListener listener){
		this.dataChangedListener = listener;
	}
	
	public interface DataChangedListener {
		void dataChanged();	
	}
	
	/**
	 * Called by the list's remove gesture; unlike the delete button, it skips the confirmation
	 * dialog.
	 */
	@Override
	public void remove(int index) {		
		this.deleteInner(this.items.get(index));
	}

	/**
	 * Moves during a drag are not applied; the list changes only on drop.
	 */
	@Override
	public void drag(int from, int to) {		
	}
}
