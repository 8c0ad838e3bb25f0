/*
 * Drives a three-step address search (city, then street, then building) inside a host
 * BaseActivity, with one text field and one sticky-header list per step. Each list is filled from
 * GeoDatabase.searchPlaces, scoped by region.additional and by the id of the item chosen one step
 * up. Typing refilters a list, and picking a row stores it in selectedCity, selectedStreet or
 * selectedBuilding. A pick then either opens the next step or finishes: the keyboard is hidden, a
 * history row is written, MapListener.onRegionChanged gets the selections, the fields are emptied
 * and onSearchDismissed is called. The host must call restoreSelection after the view exists so
 * that region is set before any search runs.
 */
package org.prirerel.mapyourtown.maps;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import listeners.MapListener;
import history.HistoryDatabase;
import history.HistoryRow;
import resources.ResourceLookup;
import utils.TraceLog;

import app.geo.GeoDatabase;
import app.geo.HistoryManager;
import app.geo.AddressLevel;
import app.geo.MatchMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.prirerel.mapyourtown.search.SearchFrame;
import org.prirerel.views.SmartProgressBar;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The host activity must be a BaseActivity that also implements MapListener and
 * AddressFragmentListener; onAttach casts it to all three and throws ClassCastException when a
 * cast fails.
 */
public class AddressFragment extends Fragment {

	/**
	 * Set in onAttach from the host; only onSearchDismissed is called on it, as the last step of
	 * every finished selection.
	 */
	private AddressFragmentListener addressListener;
	/**
	 * Each of these is registered as its list's empty view in onCreateView, so it shows while that
	 * list's adapter has no rows.
	 */
	TextView emptyCityView;
	TextView emptyStreetView;
	TextView emptyBuildingView;
	
	ArrayList recentList = null;
	/**
	 * Captured from baseActivity.selection by restoreSelection; region's name and additional are
	 * copied from it.
	 */
	app.geo.AddressItem activityRegion = null;
	
	private BaseActivity baseActivity;
	/**
	 * Loaded in onActivityCreated, or on demand when still null; its savedCityId remembers the
	 * last city picked with a non-zero id, and restoreSelection uses it to pick the starting city.
	 */
	private HistoryManager savedLocation;
	
	/**
	 * Set in onAttach; the text watchers, the hint setup and sendSelection use it as the Context.
	 */
	private Activity activity;
	
	EditText edtSearchCity;
	private Button btnDeleteCity;
	EditText edtSearchStreet;
	private Button btnDeleteStreet;
	EditText edtSearchBuilding;
	private Button btnDeleteBuilding;
	private Button btnChangeToLetter; 
	private Button btnChangeToNumber;
	private SearchFrame searchFrame;
	private StickyListHeadersListView listViewCity;
	private StickyListHeadersListView listViewStreet;
	private LinearLayout llCitySearch;
	private LinearLayout llStreetSearch;
	private LinearLayout llBuildingSearch;
	private LinearLayout llInputFields;
	private StickyListHeadersListView listViewBuilding;
	
	/**
	 * Each list is replaced by a new one on every search, and a fresh adapter is built around it;
	 * the adapter keeps the same list object, not a copy.
	 */
	private List<AddressItem> cityItems;
	private AddressListAdapter cityListAdap;

	private List<AddressItem> streetItems;
	private AddressListAdapter streetListAdap;

	private List<AddressItem> buildingItems;
	private AddressListAdapter buildingListAdap;
	
	/**
	 * Null until restoreSelection runs; while it is null the show methods skip the query and show
	 * an empty list, but the text watchers read region.additional without a check, so typing needs
	 * restoreSelection first.
	 */
	private app.geo.AddressItem region = null;
	/**
	 * The current pick at each step: restoreSelection reads them to choose which step to open,
	 * clearSelection clears them one step at a time, and sendSelection and onRegionChanged receive
	 * all three.
	 */
	private app.geo.AddressItem selectedCity = null;
	private app.geo.AddressItem selectedStreet = null;
	private app.geo.AddressItem selectedBuilding = null;
	
	
	
	/**
	 * Empty base type for list rows; AddressItem is its only subclass here.
	 */
	public abstract class AddressRecord {
		
	}

	/**
	 * Flat copy of an app.geo.AddressItem's id, name, additional and coordinates, used as a list row.
	 */
	public class AddressItem extends AddressRecord {
		public long id;
		public String name;
		public String details;
		public double latitude;
		public double longitude;
		
		public AddressItem(long id, String name, String details, double latitude, double longitude) {
			super();
			this.id = id;
			this.name = name;
			this.details = details;
			this.latitude = latitude;
			this.longitude = longitude;
		}
		
	}

	/**
	 * Shows only each row's name, puts every row under one empty header, and reports the row
	 * position as the item id.
	 */
	private class AddressListAdapter extends BaseAdapter implements StickyListHeadersAdapter
	{

		private Context context;

		/**
		 * Holds the caller's list itself, so clearing cityItems, streetItems or buildingItems also
		 * empties whichever adapter was built on that list.
		 */
		private List items;
		private LayoutInflater inflater;

		public AddressListAdapter(Context context, List items)
		{
			super();

			this.inflater = LayoutInflater.from(context);
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public final AddressItem getItem(int position)
		{
			return itemAt(position);
		}

		/**
		 * Casts the stored entry, so an entry that is not an inner AddressItem throws
		 * ClassCastException.
		 */
		public final AddressItem itemAt(int position)
		{
			return (AddressItem) items.get(position);
		}

		@Override
		public final long getItemId(int position)
		{
			// This is the row position, not the place id; click handlers read AddressItem.id
			// through getItemAtPosition instead.
			return position;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent)
		{
			// Rows have no section headers
			return new View(parent.getContext());
		}

		@Override
		public long getHeaderId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			try {
				// Reuses the recycled row when one is given; the row layout is inflated only when
				// there is none.
				if (convertView == null)
				{
					LayoutInflater inflater = (LayoutInflater) parent.getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					int layoutResource = ResourceLookup.layout("address_listview_row");

					convertView = inflater.inflate(layoutResource, parent, false);

				}

				AddressItem row = (AddressItem) items.get(position);

				if (row != null)
				{
					TextView text = (TextView) convertView
							.findViewById(ResourceLookup.id("textView_item"));

					text.setText(row.name);

				}
			} catch (ResourceLookup.ResourceNotFoundException e) {
				
				// On a failed resource lookup the trace is printed and convertView is returned as
				// it is at that point.
				e.printStackTrace();
			}

			return convertView;
		}

	}

	/**
	 * Callbacks to the host; the code here invokes only onSearchDismissed.
	 */
	public static interface AddressFragmentListener {
		
		public void onSearchDismissed();
		
		public void onSearchBack();
		
		public void onStreetRefresh();
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = null;
		
		try {
			
			// Every lookup sits in one try, so a ResourceNotFoundException at any step skips all
			// later wiring and returns the view as inflated so far, or null if the layout itself
			// was missing.
			view = inflater.inflate(ResourceLookup.layout("fragment_address"), container, false);
			
			searchFrame = (SearchFrame) view.findViewById(ResourceLookup.id("searchFrame"));
	
			progressBar1 = (SmartProgressBar) view.findViewById(ResourceLookup.id("smartProgressBar1"));
			// Raising each bar keeps it drawn above the list that shares its parent.
			progressBar1.bringToFront();
			
			progressBar2 = (SmartProgressBar) view.findViewById(ResourceLookup.id("smartProgressBar2"));
			progressBar2.bringToFront();
			
			progressBar3 = (SmartProgressBar) view.findViewById(ResourceLookup.id("smartProgressBar3"));
			progressBar3.bringToFront();
			
			llCitySearch = (LinearLayout) view.findViewById(ResourceLookup.id("linearLayoutCity"));
			llStreetSearch = (LinearLayout) view.findViewById(ResourceLookup.id("linearLayoutStreet"));
			llBuildingSearch = (LinearLayout) view.findViewById(ResourceLookup.id("linearLayoutBuilding"));
			llInputFields = (LinearLayout) view.findViewById(ResourceLookup.id("linearLayoutInput"));
	
			listViewCity = (StickyListHeadersListView) view
					.findViewById(ResourceLookup.id("cityList"));
			listViewStreet = (StickyListHeadersListView) view
					.findViewById(ResourceLookup.id("streetList"));
			listViewBuilding = (StickyListHeadersListView) view
					.findViewById(ResourceLookup.id("buildingList"));
			
			edtSearchCity = (EditText) view.findViewById(ResourceLookup.id("edtSearchCity"));
			btnDeleteCity = (Button) view.findViewById(ResourceLookup.id("deleteCity"));
			edtSearchStreet = (EditText) view.findViewById(ResourceLookup.id("edtSearchStreet"));
			btnDeleteStreet = (Button) view.findViewById(ResourceLookup.id("deleteStreet"));
			edtSearchBuilding = (EditText) view.findViewById(ResourceLookup.id("edtSearchBuilding"));
			btnDeleteBuilding = (Button) view.findViewById(ResourceLookup.id("deleteBuilding"));
			btnChangeToLetter = (Button) view.findViewById(ResourceLookup.id("btnChangeToLetter"));
			btnChangeToNumber = (Button) view.findViewById(ResourceLookup.id("btnChangeToNumber"));
			// Both buttons share one listener, which tells them apart by view id.
			btnChangeToLetter.setOnClickListener(keyboardClickListener);
			btnChangeToNumber.setOnClickListener(keyboardClickListener);
	
			
			
			// Each delete button is visible only while its field holds text; afterTextChanged in
			// the watchers keeps this in step afterwards.
			btnDeleteCity.setVisibility(edtSearchCity.getText().length() > 0 ? View.VISIBLE
					: View.GONE);
	
			btnDeleteStreet.setVisibility(edtSearchStreet.getText().length() > 0 ? View.VISIBLE
					: View.GONE);
	
			btnDeleteBuilding.setVisibility(edtSearchBuilding.getText().length() > 0 ? View.VISIBLE
					: View.GONE);
	
			
			// Relies on this.activity, which onAttach sets before onCreateView in the fragment
			// lifecycle.
			edtSearchCity.setHint(this.activity.getResources().getString(
					ResourceLookup.string("search_city_hint")));
			edtSearchStreet.setHint(this.activity.getResources().getString(
					ResourceLookup.string("search_street_hint")));
			edtSearchBuilding.setHint(this.activity.getResources().getString(
					ResourceLookup.string("search_building_hint")));
	
			edtSearchCity.setLongClickable(false);
			edtSearchStreet.setLongClickable(false);
			edtSearchBuilding.setLongClickable(false);
	
			emptyCityView = (TextView) view.findViewById(ResourceLookup.id("emptyElementCity"));
	
			// From now on the list view switches to emptyCityView whenever its adapter has no
			// rows.
			listViewCity.setEmptyView(emptyCityView);
	
			emptyStreetView = (TextView) view.findViewById(ResourceLookup.id("emptyElementStreet"));
	
			listViewStreet.setEmptyView(emptyStreetView);
	
			emptyBuildingView = (TextView) view.findViewById(ResourceLookup.id("emptyElementBuilding"));
	
			listViewBuilding.setEmptyView(emptyBuildingView);
	
	
			edtSearchCity.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					// The query is lowercased with the default locale; the length check runs on
					// the untrimmed text while the search receives text.trim().
					String text = s.toString().toLowerCase(Locale.getDefault());
	
					int length = text.length();
					
					// An emptied field goes back to the unfiltered first-50 city list instead of
					// searching.
					if (length == 0) {
						
						showCityResults();
						
						return;
					}
					
					// Clears the old list in place, which also empties the adapter currently built
					// on it.
					if (cityItems != null)
						cityItems.clear();
	
					MatchMode matchMode;
					
					// Example: "m" gives length 1 and ByOneLetter, "ma" gives All; " m" also gives
					// All because the leading space counts before trimming.
					if (length >= 2) {
						
						matchMode = MatchMode.All;
					}
					else {
						
						matchMode = MatchMode.ByOneLetter;
					}
					
					// Cities are searched with parent id 0, inside the region given by
					// region.additional.
					ArrayList nameList = GeoDatabase.searchPlaces(
							activity, 
							baseActivity.getPurchaseFile(),
							region.additional, 
							AddressLevel.City,
							matchMode, 
							baseActivity.mapLanguage,
							0,
							text.trim());
					
					List filteredItems = new ArrayList();
					AddressItem filteredItem;
					for (int i = 0; i < nameList.size(); i++) {
						
						// Copies each app.geo.AddressItem into an inner AddressItem, with
						// additional carried as details.
						filteredItem = new AddressItem(((app.geo.AddressItem)nameList.get(i)).id, 
								((app.geo.AddressItem)nameList.get(i)).name, 
								((app.geo.AddressItem)nameList.get(i)).additional,
								((app.geo.AddressItem)nameList.get(i)).latitude,
								((app.geo.AddressItem)nameList.get(i)).longitude);
						
						filteredItems.add(filteredItem);		
						
					}
					
					nameList.clear();
					
					// The list is hidden when nothing matches.
					listViewCity.setVisibility(
							(filteredItems.size() == 0) ? View.GONE : View.VISIBLE);
					
					cityItems = filteredItems;
					// A new adapter is built for every keystroke instead of notifying the old one.
					cityListAdap = new AddressListAdapter(activity, cityItems);
					listViewCity.setAdapter(cityListAdap);
	
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				// Keeps the delete button in step with whether the field holds text.
				@Override
				public void afterTextChanged(Editable s) {
					
					if (s.length() > 0)
						btnDeleteCity.setVisibility(View.VISIBLE);
					else
						btnDeleteCity.setVisibility(View.GONE);
					
				}
			});
			
			
			edtSearchStreet.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					String text = s.toString().toLowerCase(Locale.getDefault());
					
					int length = text.length();
					
					if (length == 0) {
						
						showStreetResults();
						
						return;
					}
					
					if (streetItems != null)
						streetItems.clear();
	
					MatchMode matchMode;
					
					if (length >= 2) {
						
						matchMode = MatchMode.All;
					}
					else {
						
						matchMode = MatchMode.ByOneLetter;
					}
					
					// Streets are scoped to selectedCity.id, so a city must already be selected
					// when the user types here.
					ArrayList nameList = GeoDatabase.searchPlaces(
							activity, 
							baseActivity.getPurchaseFile(),
							region.additional, 
							AddressLevel.Street,
							matchMode, 
							baseActivity.mapLanguage, 
							selectedCity.id,
							text.trim());
					
					List filteredItems = new ArrayList();
					AddressItem filteredItem;
					String name;
					for (int i = 0; i < nameList.size(); i++) {
						
						// Streets from another locality show that locality in brackets
						if ((((app.geo.AddressItem)nameList.get(i)).additional != null) &&
							(!((app.geo.AddressItem)nameList.get(i)).additional.equals(selectedCity.name)) &&
							(((app.geo.AddressItem)nameList.get(i)).additional.length() > 0)) {
							
							// Example: with selectedCity.name "Elmwood", a street "Main" whose
							// additional is "Oakton" becomes "Main (Oakton)"; the source item's
							// name is overwritten, so the bracketed form is what a later pick
							// stores in selectedStreet and shows in the search frame.
							name = ((app.geo.AddressItem)nameList.get(i)).name + " (" + ((app.geo.AddressItem)nameList.get(i)).additional + ")";
							
							((app.geo.AddressItem)nameList.get(i)).name = name;
							
						}
						
						filteredItem = new AddressItem(((app.geo.AddressItem)nameList.get(i)).id, 
								((app.geo.AddressItem)nameList.get(i)).name, 
								((app.geo.AddressItem)nameList.get(i)).additional,
								((app.geo.AddressItem)nameList.get(i)).latitude,
								((app.geo.AddressItem)nameList.get(i)).longitude);
						
						filteredItems.add(filteredItem);		
						
					}
					
					nameList.clear();
					
					listViewStreet.setVisibility((filteredItems.size() == 0) ? View.GONE : View.VISIBLE);
					
					streetItems = filteredItems;
					streetListAdap = new AddressListAdapter(activity, streetItems);
					listViewStreet.setAdapter(streetListAdap);
	
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
					if (s.length() > 0)
						btnDeleteStreet.setVisibility(View.VISIBLE);
					else
						btnDeleteStreet.setVisibility(View.GONE);
					
				}
			});
	
			edtSearchBuilding.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					// Unlike city and street, the building search always uses ByOneLetter,
					// whatever the length, and is scoped to selectedStreet.id.
					String text = s.toString().toLowerCase(Locale.getDefault());
					
					int length = text.length();
					
					if (length == 0) {
						
						// An empty field reloads the full building list through
						// showBuildingLayout, which also switches back to the number keyboard.
						showBuildingLayout();
						
						return;
					}
					
					if (buildingItems != null)
						buildingItems.clear();
	
					ArrayList nameList = GeoDatabase.searchPlaces(
							activity, 
							baseActivity.getPurchaseFile(),
							region.additional, 
							AddressLevel.House,
							MatchMode.ByOneLetter, 
							baseActivity.mapLanguage, 
							selectedStreet.id,
							text.trim());
					
					List filteredItems = new ArrayList();
					AddressItem filteredItem;
					for (int i = 0; i < nameList.size(); i++) {
						
						filteredItem = new AddressItem(((app.geo.AddressItem)nameList.get(i)).id, 
								((app.geo.AddressItem)nameList.get(i)).name, 
								((app.geo.AddressItem)nameList.get(i)).additional,
								((app.geo.AddressItem)nameList.get(i)).latitude,
								((app.geo.AddressItem)nameList.get(i)).longitude);
						
						filteredItems.add(filteredItem);		
						
					}
					
					nameList.clear();
					
					listViewBuilding.setVisibility(filteredItems.size() == 0 ? View.GONE : View.VISIBLE);
					
					buildingItems = filteredItems;
					buildingListAdap = new AddressListAdapter(activity, buildingItems);
					listViewBuilding.setAdapter(buildingListAdap);
	
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
					if (s.length() > 0)
						btnDeleteBuilding.setVisibility(View.VISIBLE);
					else
						btnDeleteBuilding.setVisibility(View.GONE);
					
				}
			});
	
			// When the field held text, setText("") fires the city watcher, whose empty-text
			// branch already calls showCityResults; the adapter rebuild and the showCityResults
			// call that follow then run that load a second time.
			btnDeleteCity.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (null != edtSearchCity) {
						
						edtSearchCity.setText("");
						
						cityListAdap = new AddressListAdapter(activity, cityItems);
						
						listViewCity.setAdapter(cityListAdap);
						
						showCityResults();
						
					}
				
				}
			});
	
			// Same sequence as the city delete button, for the street field and showStreetResults.
			btnDeleteStreet.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					
					if (null != edtSearchStreet) {
						
						edtSearchStreet.setText("");
						
						streetListAdap = new AddressListAdapter(activity, streetItems);
						
						listViewStreet.setAdapter(streetListAdap);
						
						showStreetResults();
						
					}
				
				}
			});
	
			// Same sequence for the building field; showBuildingLayout also resets the keyboard to
			// digits.
			btnDeleteBuilding.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					
					if (null != edtSearchBuilding) {
						
						edtSearchBuilding.setText("");
						
						buildingListAdap = new AddressListAdapter(activity, buildingItems);
						
						listViewBuilding.setAdapter(buildingListAdap);
						
						showBuildingLayout();
						
					}
				
				}
			});
			
		} catch (ResourceLookup.ResourceNotFoundException e) {
			
			e.printStackTrace();
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		TraceLog.log("AddressFragment.onResume");
		
		super.onResume();
	}
	
	@Override
	public void onStart() {
		TraceLog.log("AddressFragment.onStart");
		
		super.onStart();
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
	
	/**
	 * Set in onAttach from the host; gets onRegionChanged with region and the three selections
	 * whenever a selection is finished.
	 */
	private MapListener mapListener;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs once the activity exists, so savedCityId is normally available before
		// restoreSelection.
		savedLocation = HistoryManager.load(this.activity);
	}

	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		// The same host is kept twice, once as Activity and once as BaseActivity; this cast is not
		// wrapped, so a non-BaseActivity host fails here.
		this.activity = activity;
		this.baseActivity = (BaseActivity) activity;
		
		try {
			
			// Each interface cast is rethrown with a message naming the interface the host lacks.
			mapListener = (MapListener) activity;
			
		} catch (ClassCastException e) {
			
			throw new ClassCastException(activity.toString()
					+ " must implement OnMapListener");
		}
		
		try {
			
			addressListener = (AddressFragmentListener) activity;
			
		} catch (ClassCastException e) {
			
			throw new ClassCastException(activity.toString()
					+ " must implement AddressFragmentListener");
		}

	}

	@Override
	public void onDetach() {
		
		super.onDetach();
	}

	/**
	 * Shows the city panel and loads the first 50 cities of the region with an empty query and
	 * parent 0. It rebuilds the adapter, focuses the field and installs the row click handler. Any
	 * exception inside is swallowed, and the progress bars are stopped either way.
	 */
	private void showCityResults() {
		
		llCitySearch.setVisibility(View.VISIBLE);
		llStreetSearch.setVisibility(View.GONE);
		llBuildingSearch.setVisibility(View.GONE);
		llInputFields.setVisibility(View.GONE);

		listViewCity.setVisibility(View.VISIBLE);
		
		showCityProgress();
		
		try {
			
			searchFrame.setToMap(searchFrame.getToMapIcon(1));
			searchFrame.setClear(searchFrame.getClearIcon(1));
			
			ArrayList nameList = null;

			// Without a region nameList stays null and the list is filled with no rows.
			if (region != null) {
				
				nameList = GeoDatabase.searchPlaces(
					baseActivity, 
					baseActivity.getPurchaseFile(),
					region.additional, 
					AddressLevel.City, 
					MatchMode.First50, 
					baseActivity.mapLanguage, 
					0,
					"");
			}

			List filteredItems = new ArrayList();

			if (nameList != null)
				for (int i = 0; i < nameList.size(); i++) {
					
					AddressItem item = new AddressItem(((app.geo.AddressItem) nameList.get(i)).id, 
						((app.geo.AddressItem) nameList.get(i)).name, 
						((app.geo.AddressItem) nameList
								.get(i)).additional,
						((app.geo.AddressItem) nameList.get(i)).latitude,
						((app.geo.AddressItem) nameList.get(i)).longitude);

					filteredItems.add(item);
				}

			if (listViewCity != null) {

				cityItems = filteredItems;
				cityListAdap = new AddressListAdapter(baseActivity, cityItems);
				listViewCity.setAdapter(cityListAdap);
				
				listViewCity.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				edtSearchCity.setFocusableInTouchMode(true);
				edtSearchCity.requestFocus();
				
				// A new click handler is installed on each call, replacing the previous one.
				listViewCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						AddressItem hitRecord = (AddressItem) listViewCity.getItemAtPosition(position);
						
						if (null != hitRecord) {
							
							// The row is turned back into an app.geo.AddressItem, with details
							// mapped back to additional.
							selectedCity = new app.geo.AddressItem();
							selectedCity.id = hitRecord.id;
							selectedCity.name = hitRecord.name;
							selectedCity.additional = hitRecord.details;
							selectedCity.latitude = hitRecord.latitude;
							selectedCity.longitude = hitRecord.longitude;
							
							// Level indexes used with expandLevel here: 0 for city, 1 for street,
							// 2 for building.
							searchFrame.expandLevel(0, hitRecord.name, true);
							searchFrame.setToMap(searchFrame.getToMapIcon(1));
							
							if (savedLocation == null) {
								
								savedLocation = HistoryManager.load(activity);
							}
							
							// A zero id is not stored as the saved city, so the previous saved
							// value is kept.
							if (hitRecord.id != 0) {
								
								savedLocation.savedCityId = Long.toString(hitRecord.id);
							
								savedLocation.save(activity);
							}
							
							// The id is narrowed to int for this call; a long id above
							// Integer.MAX_VALUE wraps, for example 2147483648 becomes -2147483648.
							boolean hasStreets = GeoDatabase.hasStreets(
									baseActivity.getPurchaseFile(),
							        region.additional,
									(int) selectedCity.id);
							
							// A city that has streets opens the street step; otherwise the city is
							// the final selection.
							if (hasStreets)
							    showStreetResults();
							else {
	
								llCitySearch.setVisibility(View.GONE);
								llStreetSearch.setVisibility(View.GONE);
								llBuildingSearch.setVisibility(View.GONE);
								llInputFields.setVisibility(View.GONE);
								
								// The keyboard is hidden through whichever view holds focus; with
								// nothing focused this step is skipped.
								View focusView = baseActivity.getCurrentFocus();
								
								if (focusView != null) {  
								    
									InputMethodManager imm = (InputMethodManager)baseActivity.getSystemService(
									  Context.INPUT_METHOD_SERVICE);
								    
									if (imm != null)
										imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
								}
								
								// The finish order is to record history, notify the map with the
								// current selections, empty the fields and then tell the host to
								// dismiss the search.
								sendSelection();
								
								mapListener.onRegionChanged(region, selectedCity, selectedStreet, selectedBuilding);	
	
								clearInputs();
								
								addressListener.onSearchDismissed();
							}
						}
					}
				});
			}
		} catch (Exception e) {
			
		}
		
		hideProgressBars();
	}

	/**
	 * Street counterpart of showCityResults: loads the first 50 streets under selectedCity.id. A
	 * null selectedCity throws inside the try and is swallowed, leaving the street list as it was.
	 */
	private void showStreetResults() {
		
		llCitySearch.setVisibility(View.GONE);
		llStreetSearch.setVisibility(View.VISIBLE);
		llBuildingSearch.setVisibility(View.GONE);
		llInputFields.setVisibility(View.GONE);
		listViewStreet.setVisibility(View.VISIBLE);

		showStreetProgress();
		
		try {
			
			searchFrame.setToMap(searchFrame.getToMapIcon(1));
			
			searchFrame.setClear(searchFrame.getClearIcon(1));
			
			ArrayList nameList = null;

			if (region != null) {
				
				nameList = GeoDatabase.searchPlaces(
					baseActivity, 
					baseActivity.getPurchaseFile(),
					region.additional, 
					AddressLevel.Street, 
					MatchMode.First50, 
					baseActivity.mapLanguage, 
					selectedCity.id,
					"");
			}

			List filteredItems = new ArrayList();

			if (nameList != null)
				for (int i = 0; i < nameList.size(); i++) {
					
					// Streets from another locality show that locality in brackets
					if (!((app.geo.AddressItem) nameList.get(i)).additional.equals(selectedCity.name)
							&& ((app.geo.AddressItem) nameList.get(i)).additional.length() > 0) {
						
						((app.geo.AddressItem) nameList.get(i)).name = ((app.geo.AddressItem) nameList.get(i)).name + " (" + 
								((app.geo.AddressItem) nameList.get(i)).additional + ")";
					}
					
					AddressItem item = new AddressItem(((app.geo.AddressItem) nameList.get(i)).id, 
							((app.geo.AddressItem) nameList.get(i)).name, 
							((app.geo.AddressItem) nameList.get(i)).additional,
							((app.geo.AddressItem) nameList.get(i)).latitude,
							((app.geo.AddressItem) nameList.get(i)).longitude);

					filteredItems.add(item);
				}

			if (listViewStreet != null) {

				streetItems = filteredItems;
				streetListAdap = new AddressListAdapter(baseActivity, streetItems);
				listViewStreet.setAdapter(streetListAdap);
				listViewStreet.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				edtSearchStreet.setFocusableInTouchMode(true);
				edtSearchStreet.requestFocus();
				
				// Replaces any earlier street click handler.
				listViewStreet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	
						AddressItem hitRecord = (AddressItem) listViewStreet
								.getItemAtPosition(position);
						
						if (null != hitRecord) {
							
							// Rebuilt from the row, so the name may carry the bracketed locality
							// added above.
							selectedStreet = new app.geo.AddressItem();
							selectedStreet.id = hitRecord.id;
							selectedStreet.name = hitRecord.name;
							selectedStreet.additional = hitRecord.details;
							selectedStreet.latitude = hitRecord.latitude;
							selectedStreet.longitude = hitRecord.longitude;
							
							searchFrame.expandLevel(1, hitRecord.name, true);
							
							searchFrame.setToMap(searchFrame.getToMapIcon(1));
	
							// Unlike hasStreets, this check takes the full long id.
							boolean hasBuildings = GeoDatabase.hasBuildings(
									baseActivity.getPurchaseFile(),
							        region.additional,
									selectedStreet.id);
							
							// A street with buildings opens the building step; otherwise the
							// street is the final selection.
							if (hasBuildings)
							    showBuildingLayout();
							else {
	
								llCitySearch.setVisibility(View.GONE);
								llStreetSearch.setVisibility(View.GONE);
								llBuildingSearch.setVisibility(View.GONE);
								llInputFields.setVisibility(View.GONE);
	
								View focusView = baseActivity.getCurrentFocus();
								
								if (focusView != null) {  
								    
									InputMethodManager imm = (InputMethodManager)baseActivity.getSystemService(
									  Context.INPUT_METHOD_SERVICE);
								    
									imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
								}
								
								sendSelection();
								
								mapListener.onRegionChanged(region, selectedCity, selectedStreet, selectedBuilding);	
	
								clearInputs();
								
								addressListener.onSearchDismissed();
							}
						}
					}
				});
			}
		} catch (Exception e) {
			
		}
		
		hideProgressBars();
		
	}

	/**
	 * Emptying a field that held text fires its watcher, whose empty-text branch calls
	 * showCityResults, showStreetResults or showBuildingLayout and so changes which panel is
	 * visible.
	 */
	private void clearInputs() {
		
		if (edtSearchCity != null)
			edtSearchCity.setText("");

		if (edtSearchStreet != null)
			edtSearchStreet.setText("");

		if (edtSearchBuilding != null)
			edtSearchBuilding.setText("");
	}

	/**
	 * Panel switch only, with no query; clearSelection uses this and showStreetLayout to step back
	 * without reloading.
	 */
	private void showCityLayout() {
		
		llCitySearch.setVisibility(View.VISIBLE);
		llStreetSearch.setVisibility(View.GONE);
		llBuildingSearch.setVisibility(View.GONE);
		llInputFields.setVisibility(View.GONE);
	}

	private void showStreetLayout() {
		
		llCitySearch.setVisibility(View.GONE);
		llStreetSearch.setVisibility(View.VISIBLE);
		llBuildingSearch.setVisibility(View.GONE);
		llInputFields.setVisibility(View.GONE);
	}

	/**
	 * Shows the building panel together with the input-fields row, forces the digit keyboard, then
	 * loads the first 50 buildings under selectedStreet.id. Exceptions are swallowed like in the
	 * other show methods.
	 */
	private void showBuildingLayout() {
		
		llCitySearch.setVisibility(View.GONE);
		llStreetSearch.setVisibility(View.GONE);
		llBuildingSearch.setVisibility(View.VISIBLE);
		llInputFields.setVisibility(View.VISIBLE);
		
		showNumberKeyboard(edtSearchBuilding);

		listViewBuilding.setVisibility(View.VISIBLE);

		showBuildingProgress();
		
		try {
			
			searchFrame.setToMap(searchFrame.getToMapIcon(1));
			
			searchFrame.setClear(searchFrame.getClearIcon(1));
			
			ArrayList nameList = null;

			if (region != null) {
				
				nameList = GeoDatabase.searchPlaces(
					baseActivity, 
					baseActivity.getPurchaseFile(),
					region.additional, 
					AddressLevel.House, 
					MatchMode.First50, 
					baseActivity.mapLanguage, 
					selectedStreet.id,
					"");
			}

			List filteredItems = new ArrayList();

			if (nameList != null)
				for (int i = 0; i < nameList.size(); i++) {
					
					AddressItem item = new AddressItem(((app.geo.AddressItem) nameList.get(i)).id, 
						((app.geo.AddressItem) nameList.get(i)).name, 
						((app.geo.AddressItem) nameList
								.get(i)).additional,
						((app.geo.AddressItem) nameList.get(i)).latitude,
						((app.geo.AddressItem) nameList.get(i)).longitude);

					filteredItems.add(item);
				}

			if (listViewBuilding != null) {
			
				buildingItems = filteredItems;
				buildingListAdap = new AddressListAdapter(baseActivity, buildingItems);
				listViewBuilding.setAdapter(buildingListAdap);			
				listViewBuilding.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				
				edtSearchBuilding.setFocusableInTouchMode(true);
				edtSearchBuilding.requestFocus();
				
				// Building is the last step, so any pick here finishes the selection; there is no
				// has-more check.
				listViewBuilding.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	
						AddressItem hitRecord = (AddressItem) listViewBuilding
								.getItemAtPosition(position);
						
						if (null != hitRecord) {
							
							selectedBuilding = new app.geo.AddressItem();
							selectedBuilding.id = hitRecord.id;
							selectedBuilding.name = hitRecord.name;
							selectedBuilding.additional = hitRecord.details;
							selectedBuilding.latitude = hitRecord.latitude;
							selectedBuilding.longitude = hitRecord.longitude;
							
							searchFrame.expandLevel(2, hitRecord.name, true);
							searchFrame.setToMap(searchFrame.getToMapIcon(1));
	
							View focusView = baseActivity.getCurrentFocus();
							
							if (focusView != null) {  
							    
								InputMethodManager imm = (InputMethodManager)baseActivity.getSystemService(
								  Context.INPUT_METHOD_SERVICE);
							    
								if (imm != null)
									imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
							}
							
							sendSelection();
							
							mapListener.onRegionChanged(region, selectedCity, selectedStreet, selectedBuilding);	
							
							clearInputs();
							
							addressListener.onSearchDismissed();
						}
					}
				});
			}
		} catch (Exception e) {
			
		}
		
		hideProgressBars();
	}

	/**
	 * Writes the current selections to HistoryDatabase as one row; each selection's fields and has
	 * flag are set only when it is non-null.
	 */
	private void sendSelection() {
		
		HistoryRow historyRow = new HistoryRow();
		
		historyRow.title = "";
		
		if (selectedCity != null) {
			
			historyRow.hasCity = true;
			historyRow.cityId = selectedCity.id;
			historyRow.cityName = selectedCity.name;
			historyRow.cityLongitude = selectedCity.longitude;
			historyRow.cityLatitude = selectedCity.latitude;
			historyRow.cityDetails = selectedCity.additional;
			
			// Each level is prepended to the title. Example: city "Elmwood", street "Main",
			// building "12" give "Elmwood, ", then "Main, Elmwood, ", then "12, Main, Elmwood, ",
			// keeping the trailing separator.
			historyRow.title = selectedCity.name + ", " + historyRow.title;
		}
		
		if (selectedStreet != null) {
			
			historyRow.hasStreet = true;
			historyRow.streetId = selectedStreet.id;
			historyRow.streetName = selectedStreet.name;
			historyRow.streetLongitude = selectedStreet.longitude;
			historyRow.streetLatitude = selectedStreet.latitude;
			historyRow.streetDetails = selectedStreet.additional;
			historyRow.title = selectedStreet.name + ", " + historyRow.title;
		}
		
		if (selectedBuilding != null) {
			
			historyRow.hasBuilding = true;
			historyRow.buildingId = selectedBuilding.id;
			historyRow.buildingName = selectedBuilding.name;
			historyRow.buildingLongitude = selectedBuilding.longitude;
			historyRow.buildingLatitude = selectedBuilding.latitude;
			historyRow.buildingDetails = selectedBuilding.additional;
			historyRow.title = selectedBuilding.name + ", " + historyRow.title;

		}
		
		HistoryDatabase.addEntry(activity, historyRow);
	}
	
	/**
	 * Switches the building field between keyboards; the ids are looked up on each click, and only
	 * edtSearchBuilding is ever changed.
	 */
	private View.OnClickListener keyboardClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			try {
				
				int viewId = v.getId();
				
				if (viewId == ResourceLookup.id("btnChangeToLetter")) {
					
					showLetterKeyboard(edtSearchBuilding);
					
				}
				else if (viewId == ResourceLookup.id("btnChangeToNumber")) {
	
					showNumberKeyboard(edtSearchBuilding);
				} 
			} catch (ResourceLookup.ResourceNotFoundException e) {
				
				e.printStackTrace();
			}

		}

	};

	// Accepts the localized alphabet, universal symbols and digits
	class LetterNumberKeyListener extends NumberKeyListener {

		/**
		 * NumberKeyListener filters typed characters against this set, built from two string
		 * resources plus digits and newline; if a lookup fails the trace is printed and null is
		 * returned.
		 */
		@Override
		protected char[] getAcceptedChars() {

			try {
				
				Resources resources = activity.getResources();
				
				return (resources
						.getString(ResourceLookup.string("key_alphabet"))
						+ resources.getString(ResourceLookup.string("key_universal")) + "0123456789\n")
						.toCharArray();
				
			} catch (ResourceLookup.ResourceNotFoundException e) {
				
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		public int getInputType() {
			// A plain text input type without suggestions, which TextView takes over when this
			// listener is set.
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
	}

	/**
	 * Returns early when there is no InputMethodManager; otherwise sets the letter listener, which
	 * also changes the field's input type, and shows the soft keyboard.
	 */
	public void showLetterKeyboard(EditText edit) {

		InputMethodManager imeMgr = (InputMethodManager) edit.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		
		if (imeMgr == null)
			return;
		
		List<InputMethodInfo> methods = imeMgr.getEnabledInputMethodList();
		
		for (InputMethodInfo m : methods) {
		
			List<InputMethodSubtype> submethods = imeMgr.getEnabledInputMethodSubtypeList(m, true);
			
			for (InputMethodSubtype im : submethods) {
			
				if (im.getMode().equals("keyboard")) {
				
					im.getLocale();
				}
			}
		}
	
		edit.setImeOptions(EditorInfo.IME_ACTION_NONE);
		edit.setKeyListener(new LetterNumberKeyListener());
		imeMgr.showSoftInput(edit, 0);
	}

	// Accepts digits only
	class NumberOnlyKeyListener extends NumberKeyListener {

		@Override
		protected char[] getAcceptedChars() {
			return "0123456789\n".toCharArray();
		}

		@Override
		public int getInputType() {
			// The keyboard is asked for a signed decimal number pad, but the accepted set still
			// holds only digits and newline, so a typed '-' or '.' is rejected.
			return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
					| InputType.TYPE_NUMBER_FLAG_DECIMAL;
		}

	}

	/**
	 * Applies the digit-only listener and shows the soft keyboard; showBuildingLayout calls this
	 * every time it opens.
	 */
	public void showNumberKeyboard(EditText edit) {
		
		edit.setKeyListener(new NumberOnlyKeyListener());
		edit.setImeOptions(EditorInfo.IME_ACTION_NONE);
		
		InputMethodManager imeMgr = (InputMethodManager) edit.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		
		imeMgr.showSoftInput(edit, 0);
	}
	
	/**
	 * Entry point for the host; it does nothing before onAttach. It needs searchFrame from
	 * onCreateView, sets region, picks an initial city when none is chosen, expands the frame for
	 * each existing pick and opens the matching step.
	 */
	public void restoreSelection() {
		
		if (activity == null || baseActivity == null)
			return;

		recentList = baseActivity.mapPositions;
		activityRegion = baseActivity.selection;
		
		// The region is rebuilt on every call as a new app.geo.AddressItem that carries only name and
		// additional. region.additional is the value every GeoDatabase search and check in this class
		// receives.
		region = new app.geo.AddressItem();
		// With no activity selection, region is still a non-null object whose name and additional
		// are null, so searches run with a null region value.
		region.name = (activityRegion != null) ? activityRegion.name : null;
		region.additional = (activityRegion != null) ? activityRegion.additional : null;

		// An existing city pick survives repeated calls; the saved or top city is looked up only
		// when there is none.
		if (selectedCity == null) {

			if (savedLocation == null) {

				savedLocation = HistoryManager.load(this.activity);
			}

			// Prefer the last chosen city, otherwise the first of the region
			if ((savedLocation.savedCityId != null)
					&& (!TextUtils.isEmpty(savedLocation.savedCityId))) {
				
				try {
					
					// Looks the saved id up in Saved mode and accepts it only on exactly one
					// match; any exception leaves selectedCity null.
					ArrayList nameList = GeoDatabase.searchPlaces(
							baseActivity, 
							baseActivity.getPurchaseFile(),
							region.additional, 
							AddressLevel.City, 
							MatchMode.Saved, 
							baseActivity.mapLanguage, 
							0,
							savedLocation.savedCityId);
					
					if (nameList.size() == 1) {
						
						selectedCity = new app.geo.AddressItem();
						selectedCity.id = ((app.geo.AddressItem)nameList.get(0)).id;
						selectedCity.name = ((app.geo.AddressItem)nameList.get(0)).name;
						selectedCity.additional = ((app.geo.AddressItem)nameList.get(0)).additional;
						selectedCity.latitude = ((app.geo.AddressItem)nameList.get(0)).latitude;
						selectedCity.longitude = ((app.geo.AddressItem)nameList.get(0)).longitude;

					}
				} catch (Exception e) {
					
				}
			}
			else {
				
				// The first top city is stored as returned, not copied into a new item.
				ArrayList nameList = GeoDatabase.loadTopCities(
						baseActivity.getPurchaseFile(),
						region.additional, 
						baseActivity.mapLanguage);
				
				if (nameList.size() > 0)
					selectedCity = (app.geo.AddressItem)nameList.get(0);
			}
		}

		searchFrame.setToMap(searchFrame.getToMapIcon(1));
		searchFrame.setClear(searchFrame.getClearIcon(1));

		if (selectedCity != null) {
			
			searchFrame.expandLevel(0, selectedCity.name, true);
		}
		
		if (selectedStreet != null) {
			
			searchFrame.expandLevel(1, selectedStreet.name, true);
		}
		
		if (selectedBuilding != null) {
			
			searchFrame.expandLevel(2, selectedBuilding.name, true);
		}
		
		// Example: city and street chosen opens buildings if the street has any, else the street
		// list; city only opens streets if it has any, else the city list; with no city no panel
		// is switched.
		if ((selectedCity != null) && (selectedStreet != null)) {

			boolean hasBuildings = GeoDatabase.hasBuildings(
					baseActivity.getPurchaseFile(),
			        region.additional,
					selectedStreet.id);
			
			if (hasBuildings)
			    showBuildingLayout();
			else 
				showStreetResults();
		}
		else if ((selectedCity != null) && (selectedStreet == null)) {

			boolean hasStreets = GeoDatabase.hasStreets(
					baseActivity.getPurchaseFile(),
			        region.additional,
					(int) selectedCity.id);
			
			if (hasStreets)
			    showStreetResults();
			else
			    showCityResults();

		}

	}

	/**
	 * Undoes one step. A city alone clears everything and resets the frame hint; a street without
	 * a building clears street and buildings but keeps the city; a building clears only itself.
	 * Nothing selected does nothing.
	 */
	public void clearSelection() {
		
		if ((selectedBuilding == null) && (selectedStreet == null) && (selectedCity != null)) {
			
			if (null != edtSearchCity)
				edtSearchCity.setText("");
			
			selectedBuilding = null;			
			
			// Clearing in place also empties the adapter built on this list; the new adapter wraps
			// the same emptied list.
			if (buildingItems != null) {
				
				buildingItems.clear();
				
				buildingListAdap = new AddressListAdapter(baseActivity, buildingItems);
				
				listViewBuilding.setAdapter(buildingListAdap);
			}
			
			selectedStreet = null;
			
			if (streetItems != null) {
				
				streetItems.clear();
				
				streetListAdap = new AddressListAdapter(baseActivity, streetItems);
				
				listViewStreet.setAdapter(streetListAdap);
			}
			
			selectedCity = null;
			
			searchFrame.restoreBubble();
			
			searchFrame.resetHint();
			
			showCityLayout();
			
			return;
		}
		else if ((selectedBuilding == null) && (selectedStreet != null)) {
			
			if (null != edtSearchStreet)
				edtSearchStreet.setText("");
			
			selectedBuilding = null;			
			
			if (buildingItems != null) {
				
				buildingItems.clear();
				
				buildingListAdap = new AddressListAdapter(baseActivity, buildingItems);
				
				listViewBuilding.setAdapter(buildingListAdap);
			}
			
			selectedStreet = null;
			
			if (streetItems != null) {
				
				streetItems.clear();
				
				streetListAdap = new AddressListAdapter(baseActivity, streetItems);
				
				listViewStreet.setAdapter(streetListAdap);
			}
			
			searchFrame.restoreBubble();
			
			showCityLayout();

			return;
			
		}
		else if (selectedBuilding != null) {

			if (null != edtSearchBuilding)
				edtSearchBuilding.setText("");
			
			selectedBuilding = null;			
			
			if (buildingItems != null) {
				
				buildingItems.clear();
				
				buildingListAdap = new AddressListAdapter(baseActivity, buildingItems);
				
				listViewBuilding.setAdapter(buildingListAdap);
			}
			
			searchFrame.restoreBubble();
			
			showStreetLayout();
			
			return;
			
		}
		else
			return;
	}

	/**
	 * Finishes with whatever is selected at the current depth, using the same steps as a final
	 * list pick: hide keyboard, record history, notify the map, empty the fields, dismiss.
	 */
	public void confirmSelection() {
		
		View view = baseActivity.getCurrentFocus();
		
		if (view != null) {  
		    
			InputMethodManager imm = (InputMethodManager)baseActivity.getSystemService(
			  Context.INPUT_METHOD_SERVICE);
		    
			if (imm != null)
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		
		sendSelection();
		
		mapListener.onRegionChanged(region, selectedCity, selectedStreet, selectedBuilding);	
		
		clearInputs();
		
		addressListener.onSearchDismissed();

	}


	/**
	 * One bar per step, assigned in onCreateView; every use checks for null, since a failed
	 * resource lookup can leave them unset.
	 */
	private SmartProgressBar progressBar1, progressBar2, progressBar3;

	/**
	 * Starts the bar only if it is not already running, so repeated calls do not restart it.
	 */
	public void showCityProgress() {
		
		if ((progressBar1 != null) && (!progressBar1.isRunning()))
			progressBar1.start();

	}
	
	public void showStreetProgress() {
		
		if ((progressBar2 != null) && (!progressBar2.isRunning()))
			progressBar2.start();

	}
	
	public void showBuildingProgress() {
		
		if ((progressBar3 != null) && (!progressBar3.isRunning()))
			progressBar3.start();

	}
	
	/**
	 * Stops all three bars whichever was started; each show method calls this after its load.
	 */
	public void hideProgressBars() {

		if (progressBar1 != null)
		    progressBar1.stop();
		
		if (progressBar2 != null)
		    progressBar2.stop();
		
		if (progressBar3 != null)
		    progressBar3.stop();
	}

}
