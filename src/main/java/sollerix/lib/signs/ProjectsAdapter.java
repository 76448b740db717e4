/*
 * Feeds a list view with one row per project in a Projects collection: a plain row with name and
 * comments, or, in full mode, a row that also has selection and visibility toggles. getView reuses
 * a recycled row only when its holder was built for the same project id, because the click
 * handlers capture that project when the row is inflated. A toggle click flips the project's flag,
 * saves the project, refreshes the list and then tells the optional listener. A row click only
 * notifies the listener. The selection queries scan the whole collection on every call.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ProjectsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Projects projects;
	/**
	 * When true, rows use the full layout and get check and view icons; getView branches on this
	 * flag both when building a row and when refreshing it.
	 */
	private boolean full;
	private int resId;
	private OnProjectValidateListener listener;
	
	public Projects getProjects(){
		return projects;
	}
	
	public ProjectsAdapter(Context context, Projects projects, boolean full) {
		super();
		inflater = LayoutInflater.from(context);
		this.projects = projects;
		this.full = full;
		this.resId = full ? R.layout.list_item_project_full : R.layout.list_item_project; 
	}

	/**
	 * Returns the name of the only selected project, or null when none or several are selected;
	 * e.g. with two selected projects count reaches 2 and the loop returns null at once.
	 */
	public String getExportName() {
		if(!hasSelection())
			return null;
		String name = null;
		int count = 0;
		for(final Project project : projects){
			if(!project.isSelected())
				continue;
			count++;
			if(count==1)
				name = project.getName();
			else if(count > 1)
				return null;
		}
		return name;
	}
	
	@Override
	public int getCount() {
		return projects.size();
	}

	@Override
	public Object getItem(int position) {
		return projects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the projects' own database ids, not list positions.
		return projects.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Project project = projects.get(position);
		Holder holder = null;
		// A recycled row built for another project is dropped, since its click handlers still
		// point at that project.
		if(convertView != null){
			holder = (Holder)convertView.getTag();
			if(holder!=null && holder.id != project.getId())
				convertView = null;			
		}
		if(convertView == null){
			convertView = inflater.inflate(resId, null);
			// Each handler closes over the project of this position, which is why reuse is limited
			// to rows with a matching id.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					raiseOnProjectClick(project);
				}
			});
			holder = new Holder();
			holder.id = project.getId();
			holder.name = (TextView)convertView.findViewById(R.id.txtName);
			holder.comments = (TextView)convertView.findViewById(R.id.txtComments);
			// Icon views are looked up only in the full layout; in plain mode holder.selected and
			// holder.visible stay null, so the refresh below checks the same flag.
			if(full){
				holder.selected = (ImageView)convertView.findViewById(R.id.imgChecked);
				holder.selected.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						raiseOnSelected(project);
					}
				});
				holder.visible = (ImageView)convertView.findViewById(R.id.imgView);
				holder.visible.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						raiseOnVisible(project);
					}
				});
			}
			convertView.setTag(holder);
		}
		// Text and icons are set on every call, for new and reused rows alike, so a row always
		// reflects the project's current flags.
		holder.name.setText(project.getName());
		holder.comments.setText(project.getComments());
		if(full){
			holder.visible.setImageResource(project.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
			holder.selected.setImageResource(project.isSelected() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
		}
		return convertView;
	}
	
	/**
	 * True when every project's selected flag equals the argument; an empty collection returns
	 * true.
	 */
	public boolean areAllSelected(boolean selected) {
		for(final Project project : projects)
			if(project.isSelected()!=selected)
				return false;
		return true;
	}

	public boolean areAllVisible(boolean visible) {
		for(final Project project : projects)
			if(project.isVisible()!=visible)
				return false;
		return true;
	}
	
	/**
	 * Stops at the first selected project; an empty collection returns false.
	 */
	public boolean hasSelection(){
		for(final Project project : projects) 
			if(project.isSelected())
				return true;
		return false;
	}
	
	private void raiseOnProjectClick(Project project) {
		if(listener==null)
			return;
		listener.onProjectCliked(project);
	}

	/**
	 * The flag is flipped and saved before the refresh so the redrawn row shows the new icon; the
	 * listener is told last and may be absent.
	 */
	private void raiseOnSelected(Project project){
		project.setSelected(!project.isSelected());
		project.save();
		super.notifyDataSetChanged();
		if(listener==null)
			return;
		listener.onItemSelected(project);
	}
	
	/**
	 * Follows the same order as raiseOnSelected, with setItemsVisible called on the project after
	 * the save and before the refresh.
	 */
	private void raiseOnVisible(Project project){
		project.setVisible(!project.isVisible());
		project.save();
		project.setItemsVisible();
		super.notifyDataSetChanged();
		if(listener==null)
			return;
		listener.onItemVisible(project);
	}
	
	public void setOnProjectValidateListener(OnProjectValidateListener listener) {
        this.listener = listener;
    }
	
	/**
	 * Callbacks for row clicks and toggles; the toggle callbacks fire after the project has
	 * already been saved.
	 */
	public interface OnProjectValidateListener{
		void onItemSelected(Project project);
		void onItemVisible(Project project);
		void onProjectCliked(Project project);
	}

	/**
	 * Per-row cache of views; id ties the row to its project for the reuse check in getView.
	 */
	private class Holder {
		long id;
		TextView name, comments;
		ImageView selected, visible;
	}
	
}
