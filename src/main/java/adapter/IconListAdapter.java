package adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * List of captions, each with its icon drawable to the left (an id of 0 or less shows none).
 * Used for the map's long-press menu and the POI category menu.
 */
public class IconListAdapter extends ArrayAdapter<String> {

	private final Integer[] images;

	public IconListAdapter(Context context, String[] items, Integer[] images) {
		super(context, android.R.layout.select_dialog_item, items);
		this.images = images;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		int padding = Math.round(10 * getContext().getResources().getDisplayMetrics().density);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setCompoundDrawablePadding(padding);
		int image = images[position] != null ? images[position] : 0;
		row.setCompoundDrawablesWithIntrinsicBounds(image > 0 ? image : 0, 0, 0, 0);
		return row;
	}
}
