package app.geo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import resources.ResourceLookup;

import java.util.List;

/**
 * Lists AddressItems (cities, streets, buildings) by name in the address_listview_row layout. It
 * shows the given list itself, so rows follow the list that callers refill in place.
 */
public class PlaceAdapter extends ArrayAdapter<AddressItem> {

    public PlaceAdapter(Context context, List<AddressItem> items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(ResourceLookup.layout("address_listview_row"), parent, false);
        }
        ((TextView) convertView.findViewById(ResourceLookup.id("textView_item"))).setText(getItem(position).name);
        return convertView;
    }
}
