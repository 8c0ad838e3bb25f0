/*
 * Opens the building search dialog for the selected street: a search field above a list that
 * starts with the first 50 houses (MatchMode.First50 with an empty query). One ArrayList goes to
 * the adapter, the BuildingItemClickListener and the BuildingSearchWatcher, so the watcher's
 * in-place refills are what a click indexes. The activity's buildingDialogOpen flag keeps a second
 * dialog from opening; it is set here and cleared by the cancel listener, the cancel button or an
 * item pick. The shown dialog is stored in the activity so the item-click listener can dismiss it.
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

class BuildingSearchDialogListener implements View.OnClickListener {
    final SearchMenuClickListener searchMenu;
    final Button buildingButton;
    final Button toMapButton;

    BuildingSearchDialogListener(SearchMenuClickListener owner,Button buildingButton,Button toMapButton) {
        searchMenu = owner;
        this.buildingButton = buildingButton;
        this.toMapButton = toMapButton;
    }

    public void onClick(View v) {
        // A tap while the dialog is already open does nothing.
        if (searchMenu.mainActivity.buildingDialogOpen) {
            return;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(searchMenu.mainActivity);
            builder.setOnCancelListener(new BuildingDialogCancelListener(this));
            searchMenu.mainActivity.buildingDialogOpen = true;
            EditText searchField = new EditText(searchMenu.mainActivity);
            // This stays 0 if the attribute is missing, and the ListView is then built with no
            // default style attribute.
            int styleAttributeValue = 0;
            try {
                styleAttributeValue = ResourceLookup.getAttrId("customListViewStyle");
            } catch (ResourceLookup.ResourceNotFoundException e1) {
                e1.printStackTrace();
            }
            ListView listView = new ListView(searchMenu.mainActivity, null, styleAttributeValue);
            try {
                // The hint and the search icon share one try, so if the hint string is missing the
                // icon is not set either.
                searchField.setHint(searchMenu.mainActivity.getResources().getString(ResourceLookup.getStringId("search_building_hint")));
                searchField.setCompoundDrawablesWithIntrinsicBounds(ResourceLookup.getDrawableId("discoverseed_larg1"), 0, 0, 0);
            } catch (ResourceLookup.ResourceNotFoundException e2) {
                e2.printStackTrace();
            }
            // Needs selectedRegion and selectedStreet to be set; the street id scopes the houses,
            // and the empty query gives the list shown before any typing.
            ArrayList<AddressItem> tmpSearchResult = GeoDatabase.searchPlaces(searchMenu.mainActivity, searchMenu.mainActivity.getAddressDatabaseFile(), searchMenu.mainActivity.selectedRegion.additional, AddressLevel.House, MatchMode.First50, searchMenu.mainActivity.database, searchMenu.mainActivity.selectedStreet.id, "");
            LinearLayout containerLayout = new LinearLayout(searchMenu.mainActivity);
            containerLayout.setOrientation(LinearLayout.VERTICAL);
            containerLayout.addView(searchField);
            containerLayout.addView(listView);
            builder.setView(containerLayout);
            listView.setAdapter(new PlaceAdapter(searchMenu.mainActivity, tmpSearchResult));
            listView.setOnItemClickListener(new BuildingItemClickListener(this,tmpSearchResult));
            searchField.addTextChangedListener(new BuildingSearchWatcher(this,searchField,tmpSearchResult,listView));
            // The label stays null if the cancel string cannot be found.
            String buttonLabel = null;
            try {
                buttonLabel = searchMenu.mainActivity.getResources().getString(ResourceLookup.getStringId("cancel"));
            } catch (ResourceLookup.ResourceNotFoundException e3) {
                e3.printStackTrace();
            }
            builder.setNegativeButton(buttonLabel, new BuildingDialogNegativeListener(this));
            // show() builds and displays the dialog; keeping it in the activity lets
            // BuildingItemClickListener dismiss it on a pick.
            AlertDialog dialog = builder.show();
            searchMenu.mainActivity.buildingDialog = dialog;
        }
    }
}
