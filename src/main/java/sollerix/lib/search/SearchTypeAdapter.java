/*
 * Feeds every SearchResults.SearchTypeEnum value, in declaration order, to a spinner. Both the
 * closed spinner and its drop-down rows show the type's text resource instead of the enum's own
 * name.
 */
package sollerix.lib.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner items for the result types; each item's id is the type's id.
 */
public class SearchTypeAdapter extends ArrayAdapter<SearchResults.SearchTypeEnum> {

    public SearchTypeAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item, SearchResults.SearchTypeEnum.values());
        super.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public long getItemId(int position) {
        // The selected item id is then the type's id rather than the row position, so callers can
        // look the type up by getSelectedItemId.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter fills the row with the enum's toString; setText then overwrites it with
        // the localized text.
        return setText(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setText(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * Relies on the simple spinner layouts, whose root view is a TextView; any other layout would
     * make this cast fail.
     */
    private View setText(View view, int position) {
        ((TextView) view).setText(getItem(position).getTextId());
        return view;
    }
}
