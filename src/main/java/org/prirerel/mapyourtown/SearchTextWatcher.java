/*
 * Refilters the city dialog's list on each edit of the filter field. It queries the address
 * database at City level for the selected region. The hits are copied into the results list it
 * shares with the item-click listener, and the list view gets a new adapter over that list.
 */
package org.prirerel.mapyourtown;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import app.geo.AddressItem;
import app.geo.AddressLevel;
import app.geo.GeoDatabase;
import app.geo.MatchMode;
import app.geo.PlaceAdapter;

class SearchTextWatcher implements TextWatcher{
    final EditText filterText;
    final ArrayList<AddressItem> results;
    final ListView list;
    final SearchDialogClickListener dialogListener;
    SearchTextWatcher(SearchDialogClickListener dialogListener, EditText filterText,
                      ArrayList<AddressItem> results, ListView list){
        this.dialogListener=dialogListener;
        this.filterText=filterText;
        this.results=results;
        this.list=list;
    }
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typing removes the search icon from the left side of the field.
        filterText.setCompoundDrawablesWithIntrinsicBounds(0 , 0, 0, 0);
        dialogListener.searchMenu.mainActivity.searchTextLength = filterText.getText().length();
        // The list is cleared and refilled in place rather than replaced, so
        // SearchResultClickListener's reference still points at the current rows.
        results.clear();
        // The length test uses the untrimmed text, but the query is trimmed. For example, " a" has
        // length 2 and searches "a" with MatchMode.All, while "a" alone uses ByOneLetter.
        ArrayList<AddressItem> res;
        // Short input matches by first letter, longer input matches everywhere
        if (filterText.getText().toString().length() >= 2)
            res = GeoDatabase.searchPlaces(dialogListener.searchMenu.mainActivity, dialogListener.searchMenu.mainActivity.getAddressDatabaseFile(),
                    dialogListener.searchMenu.mainActivity.selectedRegion.additional, AddressLevel.City, MatchMode.All, dialogListener.searchMenu.mainActivity.database, 0L,
                    filterText.getText().toString().trim());
        else
            res = GeoDatabase.searchPlaces(dialogListener.searchMenu.mainActivity, dialogListener.searchMenu.mainActivity.getAddressDatabaseFile(),
                    dialogListener.searchMenu.mainActivity.selectedRegion.additional, AddressLevel.City, MatchMode.ByOneLetter, dialogListener.searchMenu.mainActivity.database, 0L,
                    filterText.getText().toString().trim());
        for (int i = 0; i < res.size(); i++) {
            results.add(res.get(i));
        }
        res.clear();
        // A new adapter is set each time so the view redraws over the refilled list.
        list.setAdapter(new PlaceAdapter(dialogListener.searchMenu.mainActivity, results));
    }


    /**
     * Only onTextChanged does work. TextWatcher requires the other two callbacks, which are left
     * empty.
     */
    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
}
