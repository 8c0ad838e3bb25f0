package drawer;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the side drawer entries, each as its icon followed by its title.
 */
public class DrawerAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList items;

	public DrawerAdapter(Context context, ArrayList items) {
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
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		DrawerItem item = (DrawerItem) items.get(position);
		int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding, padding, padding);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setCompoundDrawablePadding(padding);
		row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		row.setText(item.getTitle());
		row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon() > 0 ? item.getIcon() : 0, 0, 0, 0);
		return row;
	}
}
