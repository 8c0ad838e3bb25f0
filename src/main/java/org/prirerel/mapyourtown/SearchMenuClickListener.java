/*
 * Reacts to a pick in the main search menu by comparing the chosen caption with two localized
 * strings. The street-search caption opens an address dialog with city, street and building
 * buttons. How far these are enabled follows what the main activity already holds as selected city
 * and street. Each button gets its own listener, and every listener holds this object to reach the
 * activity. The POI caption opens a list of point-of-interest types with icons, and
 * PoiSelectListener turns the picked row into a type search. The two checks are separate ifs, so a
 * caption matching neither does nothing.
 */
package org.prirerel.mapyourtown;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import resources.ResourceLookup;

import java.util.ArrayList;

import app.geo.AddressItem;
import app.geo.GeoDatabase;
import adapter.IconListAdapter;

/**
 * items holds the menu captions in the order the menu shows them, so which indexes straight into
 * it.
 */
class SearchMenuClickListener implements DialogInterface.OnClickListener{
    final MainActivity mainActivity;
    final String []items;
    SearchMenuClickListener(MainActivity mainActivity,String []items){
        this.mainActivity=mainActivity;
        this.items=items;
    }
    public void onClick(DialogInterface dialog, int which) {
        String searchStreetRes=null;
        try {
            searchStreetRes=mainActivity.getResources().getString(ResourceLookup.stringId("SearchStreet"));
        } catch (ResourceLookup.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        // The picked caption is compared by text with the localized "SearchStreet" text. If that
        // lookup fails, searchStreetRes stays null and matches no caption.
        if (items[which].equals(searchStreetRes)) {
            // The dialog is built fresh on each pick, so no view or listener carries over from an
            // earlier opening.
            final Dialog dialogNavigate = new Dialog(mainActivity);
            try {
                dialogNavigate.setTitle(mainActivity.getResources().getString(ResourceLookup.stringId("SearchStreet")));
                dialogNavigate.setContentView(ResourceLookup.layoutId("search_address"));
            } catch (ResourceLookup.ResourceNotFoundException e) {
                e.printStackTrace();
            }
            // Ids start at 0 and are filled by name. All eight lookups share one try, so a failing
            // name leaves it and every id after it at 0.
            int CityButtonId=0,StreetButtonId=0,BuildingButtonId=0,CancelButtonId=0,ToMapButtonId=0;
            int ResetCityId=0,ResetStreetId=0,ResetBuildingId=0;
            try {
                CityButtonId = ResourceLookup.viewId("CityButton");
                StreetButtonId=ResourceLookup.viewId("StreetButton");
                BuildingButtonId=ResourceLookup.viewId("BuildingButton");
                CancelButtonId=ResourceLookup.viewId("CancelButton");
                ToMapButtonId=ResourceLookup.viewId("ToMapButton");
                ResetCityId=ResourceLookup.viewId("ResetCity");
                ResetStreetId=ResourceLookup.viewId("ResetStreet");
                ResetBuildingId=ResourceLookup.viewId("ResetBuilding");
            } catch (ResourceLookup.ResourceNotFoundException e) {
                e.printStackTrace();
            }
            Button cityButton = (Button) dialogNavigate.findViewById(CityButtonId);
            Button streetButton = (Button) dialogNavigate.findViewById(StreetButtonId);
            Button buildingButton = (Button) dialogNavigate.findViewById(BuildingButtonId);
            Button cancelButton = (Button) dialogNavigate.findViewById(CancelButtonId);
            Button toMapButton = (Button) dialogNavigate.findViewById(ToMapButtonId);
            ImageButton resetCityButton = (ImageButton) dialogNavigate.findViewById(ResetCityId);
            ImageButton resetStreetButton = (ImageButton) dialogNavigate.findViewById(ResetStreetId);
            ImageButton resetBuildingButton = (ImageButton) dialogNavigate.findViewById(ResetBuildingId);
            // Each reset button receives only the buttons passed here. City reset gets city,
            // street, building and to-map; street reset gets street and building; building reset
            // gets building alone.
            resetCityButton.setOnClickListener(new ResetAllButtonsListener(this,cityButton,
                    streetButton, buildingButton, toMapButton));
            resetStreetButton.setOnClickListener(new ResetStreetButtonsListener(this,streetButton,buildingButton));
            resetBuildingButton.setOnClickListener(new ResetBuildingButtonListener(this,buildingButton));
            // All three buttons start disabled and dimmed with button_pressed_dark. The steps
            // below re-enable them in order, city then street then building, as each earlier level
            // gets a value.
            cityButton.setEnabled(false);
            try {
                cityButton.setTextColor(mainActivity.getResources().getColor(ResourceLookup.colorId("button_pressed_dark")));
            } catch (ResourceLookup.ResourceNotFoundException e) {
                e.printStackTrace();
            }
            streetButton.setEnabled(false);
            try {
                streetButton.setTextColor(mainActivity.getResources().getColor(ResourceLookup.colorId("button_pressed_dark")));
            } catch (ResourceLookup.ResourceNotFoundException e) {
                e.printStackTrace();
            }
            buildingButton.setEnabled(false);
            try {
                buildingButton.setTextColor(mainActivity.getResources().getColor(ResourceLookup.colorId("button_pressed_dark")));
            } catch (ResourceLookup.ResourceNotFoundException e) {
                e.printStackTrace();
            }
            toMapButton.setOnClickListener(new NavigateToSelectionListener(this,dialogNavigate));

            // A fresh address item is scoped to the current region. Later city and street searches
            // read its additional (the map name).
            mainActivity.selectedRegion = new AddressItem();
            mainActivity.selectedRegion.name = mainActivity.loadedRegion.name;
            mainActivity.selectedRegion.additional = mainActivity.loadedRegion.additional;

            // City is always pickable once the region is set, so it is enabled with white text.
            cityButton.setEnabled(true);
            try {
                cityButton.setTextColor(mainActivity.getResources().getColor(ResourceLookup.colorId("white")));
            } catch (ResourceLookup.ResourceNotFoundException e) {
                e.printStackTrace();
            }

            // A city kept from an earlier search is reused. Otherwise the first of the region's
            // top cities is preselected. In both cases the street button is enabled and the to-map
            // button shown.
            if (mainActivity.selectedCity != null) {

                cityButton.setText(mainActivity.selectedCity.name);

                streetButton.setEnabled(true);
                try {
                    streetButton.setTextColor(mainActivity.getResources().getColor(ResourceLookup.colorId("white")));
                } catch (ResourceLookup.ResourceNotFoundException e) {
                    e.printStackTrace();
                }

                toMapButton.setVisibility(View.VISIBLE);
            } else {
                // If the region has no cities, selectedCity stays null, the street button stays
                // disabled and the to-map button keeps the visibility given by the layout.
                ArrayList<AddressItem> cities = GeoDatabase.loadTopCities(mainActivity.getAddressDatabaseFile(),
                        mainActivity.loadedRegion.additional, mainActivity.database);
                if (cities.size() > 0) {
                    mainActivity.selectedCity = cities.get(0);
                    cityButton.setText(mainActivity.selectedCity.name);

                    streetButton.setEnabled(true);
                    try {
                        streetButton.setTextColor(mainActivity.getResources().getColor(ResourceLookup.colorId("white")));
                    } catch (ResourceLookup.ResourceNotFoundException e) {
                        e.printStackTrace();
                    }

                    toMapButton.setVisibility(View.VISIBLE);
                }
            }
            // A street kept from before shows its name. The building button is enabled only when
            // the database reports buildings for that street id in the current region, whose
            // additional was set above.
            if (mainActivity.selectedStreet != null) {
                streetButton.setText(mainActivity.selectedStreet.name);
                if (GeoDatabase.hasBuildings(mainActivity.getAddressDatabaseFile(),
                        mainActivity.selectedRegion.additional, mainActivity.selectedStreet.id)) {
                    buildingButton.setEnabled(true);
                    try {
                        buildingButton.setTextColor(mainActivity.getResources().getColor(ResourceLookup.colorId("white")));
                    } catch (ResourceLookup.ResourceNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                toMapButton.setVisibility(View.VISIBLE);
            }

            // Click listeners are attached only after the buttons have reached their starting
            // state.
            cancelButton.setOnClickListener(new ClearSelectionDismissListener(this, dialogNavigate));
            buildingButton.setOnClickListener(new BuildingSearchDialogListener(this, buildingButton, toMapButton));

            streetButton.setOnClickListener(new StreetSearchDialogListener(this, buildingButton, streetButton, toMapButton));
            // The city listener gets all four buttons because picking a city resets street and
            // building and reveals the to-map button.
            cityButton.setOnClickListener(new SearchDialogClickListener( this,streetButton,buildingButton,cityButton,toMapButton));
            dialogNavigate.show();
        }
        // The POI check runs whether or not the street branch ran. A failed lookup again leaves
        // null, which matches no caption.
        String poiRes=null;
        try {
            poiRes=mainActivity.getResources().getString(ResourceLookup.stringId("SearchPOI"));
        } catch (ResourceLookup.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        if (items[which].equals(poiRes)) {
            // Types are loaded on first use, with the device's language code, and cached on the
            // activity for later openings.
            if (mainActivity.poiTypes == null) {
                mainActivity.poiTypes = GeoDatabase.loadPoiTypes(mainActivity.getAddressDatabaseFile(), mainActivity.loadedRegion.additional,
                        mainActivity.getResources().getConfiguration().locale.getLanguage());
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

            // Captions and icons are parallel arrays indexed like poiTypes, so adapter row k is
            // type k.
            final String poiCaptions[] = new String[mainActivity.poiTypes.size()];
            Integer poiIcons[] = new Integer[mainActivity.poiTypes.size()];

            for (int k = 0; k < mainActivity.poiTypes.size(); k++) {
                poiCaptions[k] = mainActivity.poiTypes.get(k).typeName;
                // getIdentifier looks up the trimmed icon name as a drawable in this package and
                // returns 0 when no such drawable exists.
                poiIcons[k] = mainActivity.getResources().getIdentifier(mainActivity.poiTypes.get(k).nameIcon.trim(), "drawable",
                        mainActivity.getPackageName());
            }
            IconListAdapter adapter = new IconListAdapter(mainActivity, poiCaptions, poiIcons);
                try {
                    builder.setTitle(mainActivity.getResources().getString(ResourceLookup.stringId("Search")));
                } catch (ResourceLookup.ResourceNotFoundException e) {
                    e.printStackTrace();
                }

            // PoiSelectListener receives the same captions array so it can map the clicked index
            // back to a type name.
            builder.setAdapter(adapter, new PoiSelectListener(this,poiCaptions));
            builder.show();
        }
    }
}
