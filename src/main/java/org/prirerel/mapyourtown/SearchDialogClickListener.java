/*
 * Opens the city picker when the city button of the address dialog is tapped. It first resets the
 * street and building choices, because both depend on the city. It then builds an alert dialog
 * with a filter field above a list of cities from the region's address database. One results list
 * is handed to both the item-click listener and the text watcher, so typing and picking act on the
 * same rows. The cityDialogShown flag and the stored cityDialog link the dialog to the listeners
 * that close it.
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
import app.geo.GeoDatabase;
import app.geo.AddressLevel;
import app.geo.MatchMode;
import app.geo.PlaceAdapter;

class SearchDialogClickListener implements View.OnClickListener{
    final Button streetButton;
    final Button buildingButton;
    final Button cityButton;
    final Button toMapButton;
    final SearchMenuClickListener searchMenu;
    SearchDialogClickListener(SearchMenuClickListener searchMenu, Button streetButton, Button buildingButton,
                              Button cityButton, Button toMapButton)
    {
        this.searchMenu=searchMenu;
        this.streetButton=streetButton;
        this.buildingButton=buildingButton;
        this.cityButton=cityButton;
        this.toMapButton=toMapButton;
    }

    public void onClick(View v) {
        // A second tap while the dialog is up does nothing. The flag is cleared by the cancel
        // button and by picking a city.
        if (searchMenu.mainActivity.cityDialogShown)
            return;
        // A new city makes the old street and building meaningless. Both are cleared, and the
        // building button is dimmed and disabled.
        searchMenu.mainActivity.selectedStreet = null;
        try {
            streetButton.setText(ResourceLookup.stringId("choose_street"));
        } catch (ResourceLookup.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        searchMenu.mainActivity.selectedBuilding = null;
        buildingButton.setEnabled(false);
        try {
            buildingButton.setTextColor(searchMenu.mainActivity.getResources().getColor(ResourceLookup.colorId("button_pressed_dark")));
            buildingButton.setText(ResourceLookup.stringId("choose_building"));
        } catch (ResourceLookup.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(searchMenu.mainActivity);
        dlgAlert.setOnCancelListener(new CityDialogCancelListener(this));
        // Raised before the dialog is built and shown, which pairs with the early return above.
        searchMenu.mainActivity.cityDialogShown = true;
        EditText filterText = new EditText(searchMenu.mainActivity);
        // If the style attribute is not found, the id stays 0 and the list is created with no
        // default style.
        int customViewRes=0;
        try {
            customViewRes = ResourceLookup.attrId("customListViewStyle");
        } catch (ResourceLookup.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        ListView list = new ListView(searchMenu.mainActivity, null, customViewRes);
        try {
            filterText.setHint(searchMenu.mainActivity.getResources().getString(ResourceLookup.stringId("search_city_hint")));
            filterText.setCompoundDrawablesWithIntrinsicBounds(ResourceLookup.drawableId("discoverseed_larg1"), 0, 0, 0);
        } catch (ResourceLookup.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        // The first list comes from an empty query at City level with First50 and parent id 0L.
        // The text watcher replaces it as the user types.
        final ArrayList<AddressItem> results = GeoDatabase.searchPlaces(searchMenu.mainActivity, searchMenu.mainActivity.getAddressDatabaseFile(),
                searchMenu.mainActivity.selectedRegion.additional, AddressLevel.City,
                MatchMode.First50, searchMenu.mainActivity.database, 0L, "");
        LinearLayout lay = new LinearLayout(searchMenu.mainActivity);
        lay.setOrientation(android.widget.LinearLayout.VERTICAL);
        lay.addView(filterText);
        lay.addView(list);
        dlgAlert.setView(lay);
        list.setAdapter(new PlaceAdapter(searchMenu.mainActivity, results));
        // results is a single instance shared with the watcher below, and the watcher refills it
        // in place rather than replacing it.
        list.setOnItemClickListener(new SearchResultClickListener(this,results));
        filterText.addTextChangedListener(new SearchTextWatcher(this,filterText,results,list));

        String cancelRes=null;
        try {
            cancelRes=searchMenu.mainActivity.getResources().getString(ResourceLookup.stringId("cancel"));
        } catch (ResourceLookup.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        dlgAlert.setNegativeButton(cancelRes,
                new CancelClickListener(this)
        );
        // show() returns the dialog. It is kept on the activity so SearchResultClickListener can
        // dismiss it after a pick.
        searchMenu.mainActivity.cityDialog = dlgAlert.show();
    }
}
