/*
 * Base for the pages that list project data. onCreateView inflates the layout from getLayoutId,
 * binds R.id.list as either an ExpandableListView or a plain ListView depending on isExpandable,
 * finds the wait frame and status text, and then calls the subclass's initData. Subclasses switch
 * the wait overlay with setWaitStatus and report user actions through the raise methods. Those
 * methods forward to one DataEventListener and do nothing when none is set. Context, fragment
 * manager and project id come in through setters from the owner, and the abstract methods give
 * that owner queries and bulk actions.
 */
package sollerix.lib.maps.data.fragments;

import sollerix.lib.R;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public abstract class DataBaseFragment extends Fragment {
    private FrameLayout wait;
    private TextView txtOutput;
    private ListView list;
    private ExpandableListView expandableList;
    /**
     * Set only through setContext, not taken from the host, so getAppContext returns null until
     * the owner calls setContext.
     */
    private Context context;
    private DataEventListener listener;
    
    protected long projectId;

    /**
     * Lets a listener tell point focus from track focus when one page shows both kinds.
     */
    public static enum ItemTypeEnum {WayPoint, Track};

    public void setContext(Context context) { this.context = context; }

    private FragmentManager fragmentManager;

    public FragmentManager fragmentManager(){ return fragmentManager;}

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public long getProjectId() {  return projectId; }

    public void setProjectId(long projectId) { this.projectId = projectId; }

    protected int getLayoutId() { return R.layout.fragment_data; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so the injected context, fragment
        // manager, listener and projectId stay set when the activity is recreated.
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // After this branch exactly one of list and expandableList is non-null, and setWaitStatus
        // picks the view to show or hide from that.
        if(isExpandable()) {
            expandableList = view.findViewById(R.id.list);
        } else {
            list = view.findViewById(R.id.list);
        }

        wait = view.findViewById(R.id.frameWait);
        txtOutput = view.findViewById(R.id.txtStatus);
        // initData runs once the views are bound, so subclasses can fill the list and call
        // setStatus or setWaitStatus from it.
        initData();
        return view;
    }

    protected void setStatus(String text) {
        // txtOutput is null before onCreateView, so status text sent that early is dropped.
        if(txtOutput == null) return;
        txtOutput.setText(text);
    }

    /**
     * Must be called after onCreateView, because wait and the lists are used here without a null
     * check.
     */
    protected void setWaitStatus(boolean status) {
        if(status) {
            if(list == null) { expandableList.setVisibility(View.INVISIBLE); }
            else { list.setVisibility(View.INVISIBLE); }
            wait.setVisibility(View.VISIBLE);
        }
        else {
            // The overlay is removed from layout with GONE, while the hidden list only becomes
            // INVISIBLE and so keeps its space.
            wait.setVisibility(View.GONE);

            if(list == null) { expandableList.setVisibility(View.VISIBLE); }
            else { list.setVisibility(View.VISIBLE); }
        }
    }

    /**
     * Override to return true to have R.id.list bound as an ExpandableListView.
     */
    public boolean isExpandable() { return false; }
    public boolean handleBackKey() { return false; }
    public boolean hasSelectMenu() { return false; }

    protected ListView getList() { return list; }
    protected ExpandableListView getExpandableList() { return expandableList; }
    protected Context getAppContext() { return context; }

    protected abstract void initData();

    protected void raiseOnItemCheck(){
        if (listener == null) return;
        listener.onItemCheck();
    }

    protected void raiseOnItemChange(){
        if (listener == null) return;
        listener.onItemChange();
    }

    protected void raiseOnItemFocus(long itemId){
        if (listener == null) return;
        listener.onItemFocus(itemId);
    }

    /**
     * Typed overload used where one page holds both points and tracks, so the receiver can route
     * by ItemTypeEnum.
     */
    protected void raiseOnItemFocus(long pointId, DataBaseFragment.ItemTypeEnum type){
        if (listener == null) return;
        listener.onItemFocus(pointId, type);
    }

    protected void raiseOnItemTarget(long pointId){
        if (listener == null) return;
        listener.onItemTarget(pointId);
    }

    protected void raiseLoaded(){
        if (listener == null) return;
        listener.loaded();
    }

    public void setOnDataEventListener(DataEventListener listener){
        this.listener = listener;
    }

    public interface DataEventListener {
        void onItemTarget(long pointId);
        void loaded();
        void onItemFocus(long pointId);
        void onItemFocus(long pointId, ItemTypeEnum type);
        void onItemChange();
        void onItemCheck();
    }

    public abstract String getTitle();
    public abstract int getDeleteMsgId();
    public abstract boolean hasVisibility();
    public abstract boolean supportsVisibility();
    public abstract boolean hasSelection();
    public abstract boolean areAllVisible(boolean visibility);
    public abstract boolean areAllSelected(boolean selected);
    public abstract boolean hasFolders();
    public abstract boolean hasItems();

    public abstract void refresh();
    public abstract void delete();
    public abstract void revertVisiblility(boolean folders);
    public abstract void visibleAll(boolean isVisible, boolean folders);
    public abstract void selectAll(boolean isSelected, boolean folders);
    public abstract void revertSelection(boolean folders);

    /**
     * Optional filter hooks; they do nothing unless a subclass overrides them.
     */
    public void selectByColor(int index){}
    public void selectByCategory(int index){}
    public void selectByActivity(int index){}
}
