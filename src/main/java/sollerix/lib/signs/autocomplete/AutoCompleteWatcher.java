/*
 * Connects an AutoCompleteView to the autocomplete search: each text change builds a new
 * suggestion adapter for the current text and search type, each finished edit calls onChange(),
 * and picking a suggestion calls onChange(value) with that row's text.
 */
package sollerix.lib.signs.autocomplete;

import sollerix.lib.R;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

public class AutoCompleteWatcher
	implements TextWatcher
{
	public interface ChangeListener
	{
		public void onChange();
		public void onChange(String value);
	}

	private Context context;
	private SearchData.SearchType type;
	private SearchData data;
	private AutoCompleteView view;
	private ChangeListener listener;

	public AutoCompleteWatcher(SearchData.SearchType type, Context context, AutoCompleteView view, ChangeListener listener)
	{
		this.type = type;
		this.context = context;
		this.view = view;
		this.listener = listener;
		// The picked row's secondary text is preferred, falling back to the main text when it is
		// missing or empty; with both absent the value is an empty string.
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				TextView txtB = (TextView)view.findViewById(R.id.txtB);
				String value = txtB == null ? "" : txtB.getText().toString();
				if (value.length() == 0) {
					TextView txtA = (TextView)view.findViewById(R.id.txtA);
					value = txtA == null ? "" : txtA.getText().toString();
				}
				setValue(value);
			}
		});
	}

	private void setValue(String value)
	{
		if (listener == null) return;
		listener.onChange(value);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// A fresh SearchData on each change means no results carry over from the previous text.
		data = new SearchData();
		view.setAdapter(data.filter(context, s.toString(), type));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		if (listener == null) return;
		listener.onChange();
	}
}
