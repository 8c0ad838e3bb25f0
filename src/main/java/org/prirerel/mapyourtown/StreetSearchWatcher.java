/*
 * Live filter for the street dialog. Each edit reruns the street search for the selected city,
 * refills the shared list in place, tags out-of-city streets with their locality and rebinds the
 * ListView with a new adapter. The match mode depends on how many characters have been typed.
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

class StreetSearchWatcher implements TextWatcher {
        final StreetSearchDialogListener owner;
        final EditText searchField;
        /**
         * This is the same instance StreetItemClickListener holds, so it is refilled and never
         * replaced.
         */
        final ArrayList results;
        final ListView listView;

        StreetSearchWatcher(StreetSearchDialogListener owner,EditText searchField,ArrayList results,ListView listView){
                this.owner = owner;
                this.searchField = searchField;
                this.results = results;
                this.listView = listView;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The search icon is removed on the first edit and is not restored.
            this.searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // Records the raw, untrimmed length in the activity.
            owner.searchMenu.mainActivity.searchTextLength = this.searchField.getText().length();
            this.results.clear();
            ArrayList<AddressItem> tmpSearchResult;
            // The threshold uses the untrimmed length: "a" uses ByOneLetter and "ab" uses All; "
            // a" also counts as 2 and uses All with the trimmed query "a".
            if (this.searchField.getText().toString().length() >= 2) {
                tmpSearchResult = GeoDatabase.searchPlaces(owner.searchMenu.mainActivity, owner.searchMenu.mainActivity.getAddressDatabaseFile(),owner.searchMenu.mainActivity.selectedRegion.additional, AddressLevel.Street, MatchMode.All, owner.searchMenu.mainActivity.database, owner.searchMenu.mainActivity.selectedCity.id, this.searchField.getText().toString().trim());
            } else {
                tmpSearchResult = GeoDatabase.searchPlaces(owner.searchMenu.mainActivity, owner.searchMenu.mainActivity.getAddressDatabaseFile(),owner.searchMenu.mainActivity.selectedRegion.additional, AddressLevel.Street, MatchMode.ByOneLetter, owner.searchMenu.mainActivity.database, owner.searchMenu.mainActivity.selectedCity.id, this.searchField.getText().toString().trim());
            }
            // Items are copied into the shared list and the temporary list is then emptied.
            for (int i = 0; i < tmpSearchResult.size(); i++) {
                this.results.add(tmpSearchResult.get(i));
            }
            tmpSearchResult.clear();
            // Show the locality of streets that lie outside the selected city
            for (AddressItem oneResult : (ArrayList<AddressItem>) this.results)
            {
                // This runs over the refilled list, so the locality suffix is applied whichever
                // match mode was used.
                if (!oneResult.additional.equals(owner.searchMenu.mainActivity.selectedCity.name) && oneResult.additional.length() > 0) {
                    oneResult.name = oneResult.name + " (" + oneResult.additional + ")";
                }
            }
            // A new adapter is bound on every edit rather than reusing the old one.
            this.listView.setAdapter(new PlaceAdapter(owner.searchMenu.mainActivity, this.results));
        }

        public void afterTextChanged(Editable s) {
        }
    }
