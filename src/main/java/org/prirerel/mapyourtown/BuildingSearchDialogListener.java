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

/**
 * Opens the building search dialog for the selected street; needs selectedRegion and
 * selectedStreet set.
 */
class BuildingSearchDialogListener implements View.OnClickListener {
    final AddressSearchListener group;
    final Button buildingButton;
    final Button buildingClearButton;

    BuildingSearchDialogListener(AddressSearchListener owner,Button buildingButton,Button buildingClearButton) {
        group = owner;
        this.buildingButton = buildingButton;
        this.buildingClearButton = buildingClearButton;
    }

    public void onClick(View v) {
        // Only one building dialog at a time. The flag is cleared by cancel, the Cancel button or
        // picking an item.
        if (group.activity.buildingDialogOpen) {
            return;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(group.activity);
            builder.setOnCancelListener(new BuildingDialogCancelListener(this));
            group.activity.buildingDialogOpen = Boolean.TRUE;
            EditText searchField = new EditText(group.activity);
            // Stays 0 if the attribute is missing, so no default style attribute is applied to the
            // list.
            int styleAttributeValue = 0;
            try {
                styleAttributeValue = ResourceLookup.getAttrId("customListViewStyle");
            } catch (ResourceLookup.ResourceNotFoundException e1) {
                e1.printStackTrace();
            }
            ListView listView = new ListView(group.activity, null, styleAttributeValue);
            try {
                searchField.setHint(group.activity.getResources().getString(ResourceLookup.getStringId("search_building_hint")));
                searchField.setCompoundDrawablesWithIntrinsicBounds(ResourceLookup.getDrawableId("discoverseed_larg1"), 0, 0, 0);
            } catch (ResourceLookup.ResourceNotFoundException e2) {
                e2.printStackTrace();
            }
            // The initial list uses MatchMode.First50 with an empty query.
            ArrayList<AddressItem> tmpSearchResult = GeoDatabase.searchPlaces(group.activity, group.activity.getAddressDatabaseFile(), group.activity.selectedRegion.code, AddressLevel.House, MatchMode.First50, group.activity.database, group.activity.selectedStreet.id, "");
            LinearLayout containerLayout = new LinearLayout(group.activity);
            containerLayout.setOrientation(LinearLayout.VERTICAL);
            containerLayout.addView(searchField);
            containerLayout.addView(listView);
            builder.setView(containerLayout);
            // The adapter, the click listener and the watcher share this one list. The watcher
            // refills it in place, so click positions always index what is shown.
            listView.setAdapter(new PlaceAdapter(group.activity, tmpSearchResult));
            listView.setOnItemClickListener(new BuildingItemClickListener(this,tmpSearchResult));
            searchField.addTextChangedListener(new BuildingSearchWatcher(this,searchField,tmpSearchResult,listView));
            String buttonLabel = null;
            try {
                buttonLabel = group.activity.getResources().getString(ResourceLookup.getStringId("cancel"));
            } catch (ResourceLookup.ResourceNotFoundException e3) {
                e3.printStackTrace();
            }
            builder.setNegativeButton(buttonLabel, new BuildingDialogNegativeListener(this));
            AlertDialog dialog = builder.show();
            // Kept so the item click listener can dismiss it.
            group.activity.buildingDialog = dialog;
        }
    }
}
