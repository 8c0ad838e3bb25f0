/*
 * Turns a row picked in the POI type list into that type's id, then opens the POI page searching
 * by it.
 */
package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class PoiSelectListener implements DialogInterface.OnClickListener {
    final SearchMenuClickListener searchMenu;
    final String []items;
    PoiSelectListener(SearchMenuClickListener searchMenu,String[]items){
        this.searchMenu=searchMenu;
        this.items=items;
    }
        public void onClick(DialogInterface dialog, int which) {

            if (searchMenu.mainActivity.poiTypes != null) {
                // which indexes items, which SearchMenuClickListener builds in the same order as
                // poiTypes.
                String tpe = items[which];
                int tid = 0;
                // Linear scan by name. With duplicate names the last match wins, and 0 stands for
                // no match, so a type whose id is 0 never triggers a search.
                for (int i = 0; i < searchMenu.mainActivity.poiTypes.size(); i++) {
                    if (searchMenu.mainActivity.poiTypes.get(i).typeName.equals(tpe)) {
                        tid = searchMenu.mainActivity.poiTypes.get(i).typeId;
                    }
                }
                if (tid != 0)
                    searchMenu.mainActivity.showPoiPage().searchPoiByType(tid);
            }
        }
    }
