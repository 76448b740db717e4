/*
 * Shows waypoint categories as an expandable list: groups are categories, children are their
 * icons. Each row has a checkbox bound directly to the in-memory object held in categories.
 * Checkbox changes only mutate that object and redraw; nothing is stored until OK calls save.
 * Reset drops the stored settings and reloads, so the list shows whatever create then returns.
 * load must run before the adapter is used, because every adapter method reads categories
 * directly.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.tracking.WayPointCategories;
import sollerix.lib.tracking.WayPointCategory;
import sollerix.lib.tracking.WayPointIcon;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Edits the list of waypoint icons offered by the icon chooser: each icon, or a whole category,
 * is switched on or off. Save writes the list to the waypoint icon settings; reset removes them.
 */
public class ActivityWayPointEditor extends BaseActivity {

    /**
     * Replaced as a whole by every load, so edits made in it are lost unless OK is pressed first.
     */
    private WayPointCategories categories;
    private ExpandableListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTransition();
        super.setTitle(R.string.label_edit_waypoints_list);
        super.setHomeButtonEnabled();

        list = new ExpandableListView(this);
        Button btnSave = new Button(this);
        btnSave.setText(R.string.label_ok);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the edited object as it stands, then closes. Leaving through the home
                // button calls closeForm without saving.
                WayPointCategories.save(categories);
                closeForm();
            }
        });
        Button btnReset = new Button(this);
        btnReset.setText(R.string.btn_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloading after reset discards unsaved toggles, so the shown boxes match the
                // reset state.
                WayPointCategories.reset();
                load();
            }
        });
        LinearLayout buttons = new LinearLayout(this);
        // Both buttons get zero width and weight 1, so they split the row into equal halves.
        buttons.addView(btnReset, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(btnSave, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 gives the list all the space above the buttons, so the buttons
        // stay visible however long the list grows.
        view.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        view.addView(buttons);
        super.setContentView(view);
        load();
    }

    /**
     * All categories, the parking ones included, with every icon as the chooser knows it.
     */
    private void load() {
        categories = WayPointCategories.create(this, true);
        // A new adapter is set, rather than notifying the old one, so the list reads from the
        // freshly created categories object.
        list.setAdapter(new Adapter());
    }

    @Override
    protected boolean navigateUp() {
        return closeForm();
    }

    private class Adapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return categories.size();
        }

        @Override
        public int getChildrenCount(int group) {
            return categories.get(group).getWayPointIcons().size();
        }

        @Override
        public Object getGroup(int group) {
            return categories.get(group);
        }

        @Override
        public Object getChild(int group, int item) {
            return categories.get(group).getWayPointIcons().get(item);
        }

        @Override
        public long getGroupId(int group) {
            // Group ids are plain positions. Since hasStableIds returns false, the list does not
            // rely on ids staying the same across changes.
            return group;
        }

        @Override
        public long getChildId(int group, int item) {
            // Children use the icon's own id rather than its position.
            return categories.get(group).getWayPointIcons().get(item).getId();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * The name expands the category; its box is checked while all its icons are on and
         * switches them all.
         */
        @Override
        public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {
            // Rows are built anew on every call and convertView is ignored, so a recycled row
            // never keeps a listener bound to another category.
            final WayPointCategory category = categories.get(group);
            TextView name = new TextView(ActivityWayPointEditor.this);
            name.setText(category.getName());
            // 40 dp converted by density (80 px at density 2) keeps the name clear of the group
            // indicator at the start of the row.
            name.setPadding((int) (40 * getResources().getDisplayMetrics().density), 0, 0, 0);
            // The checked state is set inside createBox before the listener is attached, so this
            // initial state change does not switch the category.
            CheckBox box = createBox("", category.allEnabled(true));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // Switching the category changes every icon in it; notifyDataSetChanged
                    // redraws the children so their boxes follow.
                    category.setAllEnabled(checked);
                    notifyDataSetChanged();
                }
            });
            LinearLayout row = new LinearLayout(ActivityWayPointEditor.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(box);
            return row;
        }

        @Override
        public View getChildView(int group, int item, boolean isLastChild, View convertView, ViewGroup parent) {
            final WayPointIcon icon = categories.get(group).getWayPointIcons().get(item);
            CheckBox box = createBox(icon.getText(), icon.isEnabled());
            // An icon whose resource id is 0 is drawn from its list drawable; any other id is
            // loaded as a resource.
            Drawable drawable = icon.getIcoId() == 0 ? icon.getListDrawable() : getResources().getDrawable(icon.getIcoId(), null);
            box.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    icon.setEnabled(checked);
                    // Redrawing lets the group box follow its icons. For example, turning off one
                    // icon of a fully enabled category unchecks that category's box.
                    notifyDataSetChanged();
                }
            });
            return box;
        }

        private CheckBox createBox(String text, boolean checked) {
            CheckBox box = new CheckBox(ActivityWayPointEditor.this);
            box.setText(text);
            box.setChecked(checked);
            // Not focusable, so the box does not take focus away from its row and group rows still
            // respond to taps.
            box.setFocusable(false);
            return box;
        }

        @Override
        public boolean isChildSelectable(int group, int item) {
            // No child is selectable; the checkbox handles all interaction with icon rows.
            return false;
        }
    }
}
