package common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists favourites: the comment on the first line and the date it was added on the second.
 */
public class FavoriteAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList items;

	public FavoriteAdapter(Context context, ArrayList items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		FavoriteItem item = (FavoriteItem) items.get(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(item.getComment());
		((TextView) row.findViewById(android.R.id.text2)).setText(item.getDate());
		return row;
	}
}
