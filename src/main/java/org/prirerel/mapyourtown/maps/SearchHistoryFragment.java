/*
 * Shows the saved search history as a list grouped by day and passes a chosen entry to the host
 * activity. onActivityCreated sets an empty adapter on the list and starts loader 2.
 * HistoryCursorLoader reads the history rows from HistoryDatabase in the background, and
 * populateList marks the rows that begin a new day before handing the cursor to
 * HistoryCursorAdapter. A tap turns the row's HistoryRow tag into calls on the host's MapListener.
 * The context menu deletes one row or clears the whole history, then restarts the same loader so
 * the list reloads.
 */
package org.prirerel.mapyourtown.maps;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.geo.AddressItem;
import app.geo.HistoryManager;
import history.HistoryDatabase;
import history.HistoryRow;
import listeners.MapListener;
import org.prirerel.views.SmartProgressBar;
import resources.ResourceLookup;
import resources.ResourceLookup.ResourceNotFoundException;
import utils.DateFormatter;
import utils.TimeUtils;
import utils.TraceLog;

/**
 * The raw LoaderCallbacks type is implemented, so results arrive as Object and are cast to Cursor
 * in onLoadFinished.
 */
public class SearchHistoryFragment extends Fragment
	implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
		
	/**
	 * Set from the host activity in onAttach; it receives the region or point built from a tapped
	 * row.
	 */
	private MapListener mapListener;
	private BaseActivity baseActivity;
	private HistoryManager historyManager;
	/**
	 * Obtained in onActivityCreated; while it is still null, restartLoader does nothing.
	 */
	private LoaderManager loaderManager;
	private LoaderManager.LoaderCallbacks loaderCallbacks;
	
	// Keep track of the list view
	private ListView listView;
	// Marks the rows that start a new day section
	private boolean[] sectionStarts;
	// This is the Adapter being used to display the list's data.
	private HistoryCursorAdapter adapter;
	private Activity activity;
	private SmartProgressBar progressBar;
	/**
	 * Told to dismiss the search once a tapped row has been passed to mapListener.
	 */
	private HistorySearchListener historyListener;

	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
		populateList(loader, (Cursor) cursor);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// Neither id nor args is read, so any id would get the same history loader; the fragment
		// only uses id 2.
		return new HistoryCursorLoader(activity);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Dropping the cursor here stops the adapter from reading one the loader is about to
		// close.
		adapter.swapCursor(null);
	}

	/**
	 * The empty state is drawn by the progress bar view. If either resource name is missing, the
	 * stack trace is printed and the bar keeps its current state.
	 */
	public void showEmptyMessage() {
		if (progressBar != null) {
			try {
				progressBar.setEmptyMessage(ResourceLookup.getString("desc_empty"), ResourceLookup.getDrawableId("empty_list"));
				progressBar.showEmpty();
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The arguments are not read. The whole history is cleared, and the reload then reaches the
	 * empty branch of populateList.
	 */
	public void clearAllHistory(AdapterView<?> adapterView, View targetView, int position, long itemId) {
    	HistoryDatabase.clear(activity);
    	restartLoader();
	}

	public void deleteEntry(AdapterView<?> adapterView, View targetView, int position, long itemId) {
	    // bindView stores each row's HistoryRow as the view tag. A view without a tag deletes
	    // nothing and triggers no reload.
	    HistoryRow record = (HistoryRow)targetView.getTag();
	    if (record != null) {
	    	HistoryDatabase.delete(activity, record.id);
	    	restartLoader();
	    }
	}

	/**
	 * Runs for each finished load. A cursor with rows is shown only when it comes from loader 2; a
	 * null or empty cursor goes to the else branch.
	 */
	public void populateList(Loader loader, Cursor cursor) {
		if (cursor != null && cursor.getCount() > 0) {
			if (loader.getId() == 2) {
				showProgressBar();
				// One flag per row, so the indexes match the cursor positions that bindView reads.
				sectionStarts = new boolean[cursor.getCount()];
				long previousDate = -1;
				int i = 0;
				// The cursor is put before the first row, also when the loader delivers it again
				// after use, so this walk visits every row once. A row starts a section only when
				// its day differs from the row before. For example, rows on days D, D, E give true,
				// false, true. The first row always gets true because previousDate starts at -1.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					// Truncating to the start of the day makes two entries from the same day
					// compare equal even when their times differ.
					long modifiedTime = TimeUtils.truncateToDay(cursor.getLong(cursor.getColumnIndex("Modified")));
					sectionStarts[i++] = previousDate != modifiedTime;
					previousDate = modifiedTime;
				}
				hideProgressBar();
				// Swap Cursor into CursorAdapter when the query is finished
				if (adapter == null)
					adapter = new HistoryCursorAdapter(activity, cursor);
				else
					adapter.swapCursor(cursor);
			}
		} else {
			// An empty reload replaces the old cursor too, so removed entries leave the list.
			adapter.swapCursor(cursor);
			showEmptyMessage();
		}
	}
	
	public void showProgressBar() {
		if (progressBar != null) {
			if (!progressBar.isShowing()) progressBar.show();
		}
	}

	public void hideProgressBar() {
		if (progressBar != null) progressBar.hide();
	}

	public void restartLoader() {
		// Uses the same id as initLoader, so the running loader is replaced and onLoadFinished
		// runs again with fresh rows.
		if (loaderManager != null) loaderManager.restartLoader(2, null, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    historyManager = HistoryManager.load(activity);
        // The adapter starts without a cursor so the first load result can be swapped into it;
        // listView must already have been set by onCreateView.
        adapter = new HistoryCursorAdapter(activity, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// Lets a long press on a row open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
        // Initialize the history loader
        loaderCallbacks = this;
        loaderManager = getLoaderManager();
        // initLoader reuses loader 2 if it already exists, for example after a configuration
        // change, and delivers its last result again.
        loaderManager.initLoader(2, null, loaderCallbacks);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = null;
		try {
			// If any resource lookup fails, the stack trace is printed and the partly built view,
			// or null, is returned, leaving the later fields unset.
			rootView = inflater.inflate(ResourceLookup.getLayoutId("fragment_search_history"), container, false);
		    progressBar = (SmartProgressBar) rootView.findViewById(ResourceLookup.getId("smartProgressBar"));
		    progressBar.bringToFront();
		    listView = (ListView) rootView.findViewById(ResourceLookup.getId("historySearchList"));
		    listView.setEmptyView(rootView.findViewById(ResourceLookup.getId("emptyHistorySearch")));
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}	    
	    return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// This cast is not guarded, so a host of another type fails here with a plain
		// ClassCastException before the listener checks run.
		this.baseActivity = (BaseActivity) activity;
		try {
			mapListener = (MapListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnMapListener");
		}
		try {
			historyListener = (HistorySearchListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement HistorySearchListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDetach() {
	    try {
	      // Destroying loader 2 and calling changeCursor(null) close the current cursor. Any
	      // Throwable is swallowed so that super.onDetach always runs.
	      getLoaderManager().destroyLoader(2);
	      if (adapter != null) {
	        adapter.changeCursor(null);
	        adapter = null;
	      }
	    } catch (Throwable ignored) {
	    }
	    super.onDetach();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View targetView, int position, long itemId) {
	    // The tag comes from bindView; a view without one ignores the tap.
	    HistoryRow record = (HistoryRow)targetView.getTag();
	    if (record != null) {
	    	// A non-point record describes an area and, optionally, a city, street and building;
	    	// the area is always filled.
	    	if (!record.isPoint) {
			    AddressItem area = new AddressItem();
			    AddressItem city = null;
			    AddressItem street = null;
			    AddressItem building = null;

			    area.id = record.areaId;
			    area.name = record.areaName;
			    area.additional = record.areaDetails;
			    area.latitude = record.areaLatitude;
			    area.longitude = record.areaLongitude;
	            // Each level is read only when the one above it exists: a street needs a city,
	            // and a building needs a street. Any level not read is passed on as null.
	            if(record.hasCity) {
	              city = new AddressItem(); 
	              city.id = record.cityId;
	              city.name = record.cityName;
	              city.additional = record.cityDetails;
	              city.latitude = record.cityLatitude;
	              city.longitude = record.cityLongitude;
	      
		          if(record.hasStreet) {
			          street = new AddressItem();
			          street.id = record.streetId;
			          street.name = record.streetName;
			          street.additional = record.streetDetails;
			          street.latitude = record.streetLatitude;
			          street.longitude = record.streetLongitude;
		                
	                if(record.hasBuilding) {
				          building = new AddressItem();
				          building.id = record.buildingId;
				          building.name = record.buildingName;
				          building.additional = record.buildingDetails;
				          building.latitude = record.buildingLatitude;
				          building.longitude = record.buildingLongitude;
	                }
	              }
	            }
			    mapListener.onRegionChanged(area, city, street, building);
	    	} else {
			    // A point entry goes to one location; it carries no city, street or building.
			    mapListener.onLocationSelected(record.areaName, record.areaLatitude, record.areaLongitude);
	    	}
	    	// Runs after both kinds of entry, but only when the row carried a record.
	    	historyListener.onSearchDismissed();
		}
	}
	   
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View targetView, int position, long itemId) {
		// Returning false leaves the long press unconsumed, so the list goes on to open the
		// context menu registered in onActivityCreated.
		return false;
	}

	@Override
	public void onResume() {
		TraceLog.trace("AddressFragment.onResume");
		super.onResume();
	}

	@Override
	public void onStart() {
		TraceLog.trace("AddressFragment.onStart");
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info comes from the list registered for the context menu; its targetView holds
		// the row's HistoryRow tag.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// Handle item selection
		try {
			// Only items in group4 are handled here. Other groups, unknown items and failed
			// lookups fall back to the superclass.
			if (item.getGroupId() == ResourceLookup.getId("group4")) {
			    if (item.getItemId() == ResourceLookup.getId("clearItem")) {
			    	deleteEntry(listView, menuInfo.targetView, menuInfo.position, menuInfo.id);
			    	return true;
			    } else if (item.getItemId() == ResourceLookup.getId("clearHistoryItem")) {
			    	clearAllHistory(listView, menuInfo.targetView, menuInfo.position, menuInfo.id);
			    	return true;
			    } else {
			    	return super.onContextItemSelected(item);
			    }
			} else {
				return super.onContextItemSelected(item);
			}
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
			return super.onContextItemSelected(item);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			// Items are added only for a long press on the history list on a row that carries a
			// record; otherwise the menu stays empty.
			if (v.getId() == ResourceLookup.getId("historySearchList")) {
				HistoryRow record = (HistoryRow)((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.getTag();
				if (record != null) {
					getActivity().getMenuInflater().inflate(ResourceLookup.getMenuId("history_search_context"), menu);
					menu.setHeaderTitle(ResourceLookup.getString("text_menu_actions"));
				}
			}
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds each list row from the cursor, reusing the views made by newView.
	 */
	private class HistoryCursorAdapter extends CursorAdapter {
		private LayoutInflater inflater;
		private Context context;
		
		public HistoryCursorAdapter(Context context, Cursor c) {
			// The third argument turns on CursorAdapter's auto-requery.
			super(context, c, true);
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			try {
				HistoryRow record = HistoryDatabase.fromCursor(cursor);
				// onItemClick, deleteEntry and onCreateContextMenu all read this tag back.
				view.setTag(record);
				Resources resources = getResources();
				TextView sectionTimeText = ((TextView) view.findViewById(ResourceLookup.getId("sectionText")));
				sectionTimeText.setText(DateFormatter.formatDate(resources, record.time));
				TextView sectionSeparator = ((TextView) view.findViewById(ResourceLookup.getId("sectionSeparator")));
				// sectionStarts was sized from the cursor in populateList, and this check keeps
				// the position inside that array. For example, rows on days D, D, E show the date
				// header and separator at positions 0 and 2 only.
				if (cursor.getPosition() < sectionStarts.length) {
					sectionTimeText.setVisibility(sectionStarts[cursor.getPosition()] ? View.VISIBLE : View.GONE);
					sectionSeparator.setVisibility(sectionStarts[cursor.getPosition()] ? View.VISIBLE : View.GONE);
				}
				// Point entries and address searches get different icons.
				if ((record.isPoint)) {
					((ImageView) view.findViewById(ResourceLookup.getId("iconImage"))).setImageResource(ResourceLookup.getDrawableId("btn_point"));
				} else {
					((ImageView) view.findViewById(ResourceLookup.getId("iconImage"))).setImageResource(ResourceLookup.getDrawableId("btn_search"));
				}
			    ((TextView) view.findViewById(ResourceLookup.getId("titleText"))).setText(record.title);
				((TextView) view.findViewById(ResourceLookup.getId("timeText"))).setText(DateFormatter.formatTime(resources, record.time));
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			try {
				View view = LayoutInflater.from(context).inflate(ResourceLookup.getLayoutId("history_search_item"), parent, false);
				return view;
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
				return parent;
			}
		}
	}

	/**
	 * Loads through HistoryDatabase instead of CursorLoader's content-resolver query, with the
	 * read running on the loader's background thread.
	 */
	static class HistoryCursorLoader extends CursorLoader {
		Context context;

		public HistoryCursorLoader(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public Cursor loadInBackground() {
			return HistoryDatabase.queryAll(context);
		}

	}
	
	public interface HistorySearchListener {
		/**
		 * Called after a tapped history entry has been passed to the MapListener.
		 */
		public void onSearchDismissed();
	}

}
