/*
 * Live filter for the building dialog. Each edit reruns the house search for the selected street
 * with the trimmed text, refills the list it shares with the dialog's item-click listener, then
 * rebinds the ListView with a new adapter.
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

class BuildingSearchWatcher implements TextWatcher {
    final BuildingSearchDialogListener owner;
    final EditText searchField;
    /**
     * This is the same instance BuildingItemClickListener holds, so it is cleared and refilled
     * rather than replaced.
     */
    final ArrayList results;
    final ListView listView;

    BuildingSearchWatcher(BuildingSearchDialogListener owner, EditText searchField, ArrayList results, ListView listView){
        this.owner = owner;
        this.searchField = searchField;
        this.results = results;
        this.listView = listView;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The search icon is dropped on the first edit and is not restored.
        searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Records the raw, untrimmed length in the activity.
        owner.searchMenu.mainActivity.searchTextLength = searchField.getText().length();
        results.clear();
        // ByOneLetter with the trimmed text: typing "12 " queries "12", and clearing the field
        // queries the empty string.
        ArrayList<AddressItem> tmpSearchResult = GeoDatabase.searchPlaces(owner.searchMenu.mainActivity, owner.searchMenu.mainActivity.getAddressDatabaseFile(),owner.searchMenu.mainActivity.selectedRegion.additional, AddressLevel.House, MatchMode.ByOneLetter, owner.searchMenu.mainActivity.database, owner.searchMenu.mainActivity.selectedStreet.id, searchField.getText().toString().trim());
        for (int i = 0; i < tmpSearchResult.size(); i++) {
            results.add(tmpSearchResult.get(i));
        }
        // The temporary list is emptied after its items are copied; only the shared list keeps
        // them.
        tmpSearchResult.clear();
        // A new adapter is bound on every edit over the refilled list.
        listView.setAdapter(new PlaceAdapter(owner.searchMenu.mainActivity, results));
    }

    public void afterTextChanged(Editable s) {
    }
}
