/*
 * Shows FavoriteItems in the platform two-line row, reusing a recycled row when the list passes
 * one.
 */
package common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists favourites: the comment on the first line and the date it was added on the second.
 */
public class FavoriteAdapter extends ArrayAdapter {

	public FavoriteAdapter(Context context, ArrayList items) {
		super(context, 0, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflated with the parent for layout params but not attached; the list adds the row
		// itself.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		// Items must be FavoriteItem, or this cast throws.
		FavoriteItem item = (FavoriteItem) getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(item.getComment());
		((TextView) row.findViewById(android.R.id.text2)).setText(item.getDate());
		return row;
	}
}
