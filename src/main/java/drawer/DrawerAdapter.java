/*
 * Draws DrawerItems as plain TextViews built in code, with no layout file, styling each row every
 * time it is bound.
 */
package drawer;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the side drawer entries, each as its icon followed by its title.
 */
public class DrawerAdapter extends ArrayAdapter {

	public DrawerAdapter(Context context, ArrayList items) {
		super(context, 0, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a TextView; otherwise a new one is created.
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
		DrawerItem item = (DrawerItem) getItem(position);
		// Converts 12 dp to pixels, e.g. density 2.0 gives 24 px, used for both padding and the
		// icon gap.
		int padding = Math.round(12 * getContext().getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding, padding, padding);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setCompoundDrawablePadding(padding);
		row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		row.setText(item.getTitle());
		// An icon id of 0 or less clears the left drawable, so a reused row drops its old icon.
		row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon() > 0 ? item.getIcon() : 0, 0, 0, 0);
		return row;
	}
}
