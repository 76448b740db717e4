/*
 * Binds autocomplete rows from a cursor whose first two columns hold the native and English text:
 * the column of the chosen search type becomes the main line and the other becomes the secondary
 * line, hidden when empty. The same type decides which column fills the text field when a row is
 * picked.
 */
package sollerix.lib.signs.autocomplete;

import sollerix.lib.R;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class SearchAdapter
	extends CursorAdapter
{
	private SearchData.SearchType type;
	private LayoutInflater inflater;
	/**
	 * Overwritten on every newView and bindView call, so they only hold the last row touched.
	 */
	private TextView textA;
	private TextView textB;

	public SearchAdapter(Context context, Cursor c, SearchData.SearchType type)
	{
		super(context, c, false);
		this.type = type;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void bindView(View convertView, Context context, Cursor cursor)
	{
		// Text items of the view being bound
		textA = (TextView)convertView.findViewById(R.id.txtA);
		textB = (TextView)convertView.findViewById(R.id.txtB);

		// Main text
		textA.setText(cursor.getString(type == SearchData.SearchType.Native ? 0 : 1));

		// Secondary text in the other language
		String nicText = cursor.getString(type == SearchData.SearchType.Native ? 1 : 0);
		// The secondary line is hidden rather than cleared, and shown again in the other branch,
		// because a reused row view may have been hidden for an earlier row.
		if (nicText.length() == 0) {
			textB.setVisibility(View.GONE);
		} else {
			textB.setVisibility(View.VISIBLE);
			textB.setText(nicText);
		}
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// Inflate view
		View view = inflater.inflate(R.layout.list_item_sign_autocomplete, parent, false);

		// Get text items
		textA = (TextView)view.findViewById(R.id.txtA);
		textB = (TextView)view.findViewById(R.id.txtB);

		return view;
	}

	@Override
	public String convertToString(Cursor cursor)
	{
		return cursor.getString(cursor.getColumnIndexOrThrow(type == SearchData.SearchType.Native ? "nat_normal" : "en_normal"));
	}
}
