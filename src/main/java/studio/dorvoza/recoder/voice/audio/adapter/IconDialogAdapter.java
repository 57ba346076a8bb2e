/*
 * Lists dialog choices as the platform's one-line select_dialog_item rows, each label with an icon
 * on its left. Names and icon ids are parallel arrays matched by position, so ids needs at least
 * as many entries as names.
 */
package studio.dorvoza.recoder.voice.audio.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class IconDialogAdapter extends ArrayAdapter<String> {
	private List<Integer> iconIds;
	public IconDialogAdapter(Context context,String[] names, Integer[] ids) {
		super(context,android.R.layout.select_dialog_item, names);
		this.iconIds = Arrays.asList(ids);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		TextView textView = (TextView)view.findViewById(android.R.id.text1);

		// The icon goes in the left slot at its own size, and the other slots stay empty.
		textView.setCompoundDrawablesWithIntrinsicBounds(iconIds.get(position), 0, 0, 0);

		// Converts 12 dp to pixels for this screen and truncates the result; at density 1.5 that
		// is 18 px.
		int spacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics());

		textView.setCompoundDrawablePadding(spacing);

		return view;
	}
}
