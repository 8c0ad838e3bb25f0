/*
 * Opens the street search dialog for the selected city: a search field above a list that starts
 * with the first 50 streets for the city id and an empty query. Opening it first drops any
 * selected building and restores the building button's prompt. One list is shared by the adapter,
 * StreetItemClickListener and StreetSearchWatcher. The streetDialogOpen flag is set here and
 * cleared by the cancel listener, the cancel button or an item pick, which keeps a second dialog
 * from opening. The shown dialog is stored so the item-click listener can dismiss it.
 */
package org.prirerel.mapyourtown;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import resources.ResourceLookup;

import java.util.ArrayList;

import app.geo.AddressItem;
import app.geo.AddressLevel;
import app.geo.GeoDatabase;
import app.geo.MatchMode;
import app.geo.PlaceAdapter;

class StreetSearchDialogListener implements View.OnClickListener {
    final SearchMenuClickListener searchMenu;
    final Button buildingButton;
    final Button streetButton;
    final Button toMapButton;

    StreetSearchDialogListener(SearchMenuClickListener owner,Button buildingButton,Button streetButton,Button toMapButton){
        searchMenu = owner;
        this.buildingButton = buildingButton;
        this.streetButton = streetButton;
        this.toMapButton = toMapButton;
    }

    public void onClick(View v) {
        // A second tap while the dialog is open returns before anything, including the building,
        // is reset.
        if (searchMenu.mainActivity.streetDialogOpen) {
            return;
        }
        searchMenu.mainActivity.selectedBuilding = null;
        try {
            buildingButton.setText(ResourceLookup.getStringId("choose_building"));
        } catch (ResourceLookup.ResourceNotFoundException e1) {
            e1.printStackTrace();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(searchMenu.mainActivity);
        builder.setOnCancelListener(new StreetDialogCancelListener(this));
        searchMenu.mainActivity.streetDialogOpen = true;
        EditText searchField = new EditText(searchMenu.mainActivity);
        // This stays 0 if the attribute is missing, and the ListView is then built with no default
        // style attribute.
        int styleAttributeValue = 0;
        try {
            styleAttributeValue = ResourceLookup.getAttrId("customListViewStyle");
        } catch (ResourceLookup.ResourceNotFoundException e1) {
            e1.printStackTrace();
        }
        ListView listView = new ListView(searchMenu.mainActivity, null, styleAttributeValue);
        // The hint and the icon share one try, so a missing hint string also leaves the icon
        // unset.
        try {
            searchField.setHint(searchMenu.mainActivity.getResources().getString(ResourceLookup.getStringId("search_street_hint")));
            searchField.setCompoundDrawablesWithIntrinsicBounds(ResourceLookup.getDrawableId("discoverseed_larg1"), 0, 0, 0);
        } catch (ResourceLookup.ResourceNotFoundException e2) {
            e2.printStackTrace();
        }
        // Needs selectedRegion and selectedCity to be set; selectedCity.id scopes the streets.
        ArrayList<AddressItem> tmpSearchResult = GeoDatabase.searchPlaces(searchMenu.mainActivity, searchMenu.mainActivity.getAddressDatabaseFile(), searchMenu.mainActivity.selectedRegion.additional, AddressLevel.Street, MatchMode.First50, searchMenu.mainActivity.database, searchMenu.mainActivity.selectedCity.id, "");
        // Show the locality of streets that lie outside the selected city
        for (AddressItem oneResult : tmpSearchResult)
        {
            // Names are changed in place: with city "Hillview", a street "Oak Lane" whose
            // additional is "Riverside" becomes "Oak Lane (Riverside)", while an empty additional
            // or the city's own name leaves it unchanged; additional must be non-null.
            if (!oneResult.additional.equals(searchMenu.mainActivity.selectedCity.name) && oneResult.additional.length() > 0) {
                oneResult.name = oneResult.name + " (" + oneResult.additional + ")";
            }
        }
        LinearLayout containerLayout = new LinearLayout(searchMenu.mainActivity);
        containerLayout.setOrientation(LinearLayout.VERTICAL);
        containerLayout.addView(searchField);
        containerLayout.addView(listView);
        builder.setView(containerLayout);
        listView.setAdapter(new PlaceAdapter(searchMenu.mainActivity, tmpSearchResult));
        listView.setOnItemClickListener(new StreetItemClickListener(this,tmpSearchResult));
        searchField.addTextChangedListener(new StreetSearchWatcher(this,searchField,tmpSearchResult,listView));
        // The label stays null if the cancel string cannot be found.
        String buttonLabel = null;
        try {
            buttonLabel = searchMenu.mainActivity.getResources().getString(ResourceLookup.getStringId("cancel"));
        } catch (ResourceLookup.ResourceNotFoundException e3) {
            e3.printStackTrace();
        }
        builder.setNegativeButton(buttonLabel, new StreetDialogNegativeListener(this));
        // Stored so StreetItemClickListener can dismiss the dialog on a pick.
        AlertDialog dialog = builder.show();
        searchMenu.mainActivity.streetDialog = dialog;
    }
}
