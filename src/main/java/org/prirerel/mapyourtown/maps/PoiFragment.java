/*
 * Lets the user find points of interest near the map center in three panels: a list of POI
 * categories, the results for one chosen category with a local text filter, and a free-text name
 * search across all categories. Category taps and typed text lead to GeoDatabase queries bounded
 * by a box of about 4 km around the first entry of the host activity's mapPositions, and the
 * results are sorted by distance and wrapped as PoiSearchResult rows. Typing is debounced through
 * one Handler, which reposts searchTask or allSearchTask 500 ms after the last change. Tapping a
 * result writes it to the history database, marks a selection, reports the location to the
 * MapListener and asks the host to dismiss the search. The host must be a BaseActivity that
 * implements MapListener and SearchFragmentListener, and onCreateView must have run before the
 * search methods touch the views.
 */
package org.prirerel.mapyourtown.maps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.prirerel.views.SmartProgressBar;
import org.mapsforge.map.model.MapViewPosition;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import listeners.MapListener;
import app.geo.AddressItem;
import app.geo.GeoDatabase;
import app.geo.HistoryManager;
import app.geo.PoiType;
import history.HistoryDatabase;
import history.HistoryRow;
import utils.NumberCheck;
import resources.ResourceLookup;
import resources.ResourceLookup.ResourceNotFoundException;
import utils.TraceLog;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class PoiFragment extends Fragment {
	/**
	 * Empty base type that PoiSearchResult extends; it adds no members.
	 */
	public abstract class PoiResultBase {

	}

	/**
	 * Empty base type that PoiTypeItem extends; it adds no members.
	 */
	public abstract class PoiTypeBase {

	}

	/**
	 * One POI row built from an AddressItem returned by GeoDatabase; PoiDataAdapter prints its
	 * distance followed by the meter label, and compares its category with category type ids to
	 * choose an icon.
	 */
	public class PoiSearchResult extends PoiResultBase {
		public long poiId;
		public String name;
		public String category;
		public double latitude;
		public double longitude;
		public double distance;

		/**
		 * Longitude comes before latitude in the parameter list, and both call sites pass them in
		 * that order, so swapping the arguments would silently move the point on the map.
		 */
		public PoiSearchResult(long poiId, String name, String category, double longitude, double latitude, double distance) {
			this.poiId = poiId;
			this.name = name;
			this.category = category;
			this.latitude = latitude;
			this.longitude = longitude;
			this.distance = distance;
		}
	}

	/**
	 * One category row: typeId is passed to searchPoiByType when the row is tapped, and iconRes is
	 * the drawable id resolved by name in loadPoiCategories, or 0 when no drawable had that name.
	 */
	public class PoiTypeItem extends PoiTypeBase {
		public String title;
		public int iconRes;
		public int typeId;

		public PoiTypeItem(int typeId, String title, int iconRes) {
			this.title = title;
			this.iconRes = iconRes;
			this.typeId = typeId;
		}
	}

	/**
	 * Interface for containing activity use
	 */
	public interface SearchFragmentListener {
		public void onSearchDismissed();
	}

	/**
	 * Adapter for result rows in both the per-type list and the all-POI list; it keeps a reference
	 * to the list it is given, so later clear or add calls on that list change what it shows.
	 */
	private class PoiDataAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		private LayoutInflater inflater;
		private List items;
		private Context context;

		/**
		 * Casts without checking, so the list must hold only PoiSearchResult objects.
		 */
		public final PoiSearchResult getResult(int position) {
			return (PoiSearchResult) items.get(position);
		}

		@Override
		public final PoiSearchResult getItem(int position) {
			return getResult(position);
		}

		/**
		 * Every row has header id 0, so the sticky list treats all results as one group whose
		 * header is an empty View.
		 */
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			return new View(parent.getContext());
		}

		@Override
		public long getHeaderId(final int position) {
			return 0;
		}

		public PoiDataAdapter(Context context, List items) {
			super();
			this.inflater = LayoutInflater.from(context);
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			try {
				if (view == null) {
					LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = vi.inflate(ResourceLookup.getLayoutId("poidata_listview_row"), parent, false);
				}
				PoiSearchResult r = (PoiSearchResult) items.get(position);
				if (r != null) {

					TextView title = (TextView) view.findViewById(ResourceLookup.getViewId("textView_title"));
					TextView desc = (TextView) view.findViewById(ResourceLookup.getViewId("textView_dist"));
					title.setText(r.name);
					// The distance goes through the pattern #.##, so 1234.5678 is shown as 1234.57
					// followed by the meter string, and 12.0 as 12.
					desc.setText(new DecimalFormat("#.##").format(r.distance) + " " + getResources().getString(ResourceLookup.getStringId("l_meter_value")));
					ImageView descpoint = (ImageView) view.findViewById(ResourceLookup.getViewId("descpoint"));
					try {
						if (descpoint != null) {
							// An icon is set only when the category is a numeric string equal to a
							// loaded type id; otherwise the row shows none. The loop does not stop
							// at a match, so the last matching type wins.
							descpoint.setImageDrawable(null);
							if (categoryItems != null && !TextUtils.isEmpty(r.category) && NumberCheck.isNumeric(r.category)) {
								int intcategory = Integer.parseInt(r.category);
								for (PoiTypeItem ptitem : (List<PoiTypeItem>) categoryItems) {
									if (intcategory == ptitem.typeId) {
										descpoint.setImageDrawable(getResources().getDrawable(ptitem.iconRes));
									}
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			} catch (ResourceNotFoundException e1) {
				e1.printStackTrace();
			}
			return view;
		}
	}

	/**
	 * Adapter for the category list; rows are grouped by the hash of their title, but every header
	 * view is hidden, so no header strip appears above the categories.
	 */
	private class PoiTypeAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		private LayoutInflater inflater;
		private List items;
		private Context context;

		public final PoiTypeItem getType(int position) {
			return (PoiTypeItem) items.get(position);
		}

		public PoiTypeAdapter(Context context, List items) {
			super();
			this.inflater = LayoutInflater.from(context);
			this.context = context;
			this.items = items;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			try {
				HeaderHolder holder;
				if (convertView == null) {
					holder = new HeaderHolder();
					convertView = inflater.inflate(ResourceLookup.getLayoutId("poi_listview_header"), parent, false);
					convertView.setTag(holder);
				} else {
					holder = (HeaderHolder) convertView.getTag();
				}
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
			}
			// Hiding every header keeps the sticky list from drawing any heading above the
			// category rows.
			convertView.setVisibility(View.GONE);
			return convertView;
		}

		@Override
		public long getHeaderId(final int position) {
			// Equal titles give equal ids, so categories sharing a title share one header group.
			return ((PoiTypeItem) items.get(position)).title.hashCode();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getType(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			try {
				if (view == null) {
					LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = vi.inflate(ResourceLookup.getLayoutId("poi_listview_row"), parent, false);
				}
				PoiTypeItem m = (PoiTypeItem) items.get(position);
				if (m != null) {
					ImageView image = (ImageView) view.findViewById(ResourceLookup.getViewId("listview_icon"));
					TextView text = (TextView) view.findViewById(ResourceLookup.getViewId("listview_text"));
					try {
						// 0 means no drawable was found; the icon view is then hidden.
						if (m.iconRes != 0) {
							image.setImageDrawable(getResources().getDrawable(m.iconRes));
							image.setVisibility(View.VISIBLE);
						} else {
							image.setVisibility(View.GONE);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					text.setText(m.title);
				}
			} catch (ResourceNotFoundException e1) {
				e1.printStackTrace();
			}
			return view;
		}

		class HeaderHolder {
		}
	}

	/**
	 * Runs 500 ms after the last qualifying edit in searchAllEdit; it reads the field at run time,
	 * so the query is whatever the field holds then, lowercased with the default locale.
	 */
	Runnable allSearchTask = new Runnable() {
		@Override
		public void run() {
			String s = searchAllEdit.getText().toString();
			s = s.toLowerCase(Locale.getDefault());
			searchAllPois(s);
		}
	};

	/**
	 * Same object as baseActivity after onAttach; used for context calls and resource access.
	 */
	private Activity activity;

	private SearchFragmentListener listener;
	/**
	 * Receives the chosen POI name and coordinates when a result row is tapped.
	 */
	MapListener mapListener;
	/**
	 * Copied from baseActivity.mapPositions by loadPoiCategories and searchPoiByType; only its
	 * first element is read, as a MapViewPosition whose center anchors every search.
	 */
	ArrayList mapPositions = null;
	AddressItem currentCenter = null;
	private HistoryManager dataManager;
	private BaseActivity baseActivity;
	/**
	 * Category rows from the latest loadPoiCategories call; PoiDataAdapter also reads this list to
	 * pick result icons, so result rows get icons only after categories have been loaded.
	 */
	private List categoryItems;
	private PoiTypeAdapter typeAdapter;
	EditText searchEdit;
	private Button deleteButton;
	/**
	 * Unfiltered results of the latest type search; searchTask filters it into filteredItems, and
	 * clearing the filter text shows it again.
	 */
	private List searchSource;
	private PoiDataAdapter allDataAdapter;
	/**
	 * Reused across filter runs: searchTask clears and refills this same list and then wraps it in
	 * a new adapter.
	 */
	private List filteredItems;
	private PoiDataAdapter dataAdapter;
	private StickyListHeadersListView poiList;
	private StickyListHeadersListView poiDataList;
	/**
	 * Cached on the first successful load and never reset, so later calls to loadPoiCategories
	 * reuse these types even if the selection changes.
	 */
	private ArrayList poiCategories;
	private LinearLayout poiLayout;
	private LinearLayout poiDataLayout;
	private LinearLayout poiTypeLayout;
	private LinearLayout poiAllDataLayout;
	/**
	 * False from the start of each search until a result is tapped; read through isSelected.
	 */
	private Boolean hasSelection = false;
	private StickyListHeadersListView poiAllDataList;
	/**
	 * Results of the latest name search; deleteAllButton rebinds the all-POI list to it after
	 * clearing the text.
	 */
	private List allItems;
	private SmartProgressBar progressBar;
	EditText searchAllEdit;
	private Button deleteAllButton;
	TextView emptyAllView;
	TextView emptyView;
	/**
	 * Created with the looper of the thread that constructs the fragment; both search tasks are
	 * posted and cancelled through it.
	 */
	private Handler handler = new Handler();

	/**
	 * Keeps the type results whose lowercased name contains the lowercased text, e.g. text "caf"
	 * keeps "Café Central" and drops "Bakery"; the length test only rejects names shorter than the
	 * query, which could not contain it anyway.
	 */
	Runnable searchTask = new Runnable() {
		@Override
		public void run() {
			String s = searchEdit.getText().toString();
			s = s.toLowerCase(Locale.getDefault());
			int len = s.length();
			// The list is cleared in place, so the adapter still bound to it sees an empty list
			// until the new adapter is set below.
			if (filteredItems != null) {
				filteredItems.clear();
			}
			for (int i = 0; i < searchSource.size(); i++) {
				PoiSearchResult result = (PoiSearchResult) searchSource.get(i);
				if (len <= result.name.length() && result.name.toLowerCase(Locale.getDefault()).contains(s)) {
					filteredItems.add(result);
				}
			}
			// Hidden when nothing matches; an adapter is still attached so the list is ready when
			// a later filter finds rows.
			poiDataList.setVisibility((filteredItems == null || filteredItems.size() == 0) ? View.GONE : View.VISIBLE);
			dataAdapter = new PoiDataAdapter(getActivity(), filteredItems);
			poiDataList.setAdapter(dataAdapter);
			hideProgress();
		}
	};

	/**
	 * Hides the soft keyboard for whichever view has focus in the host; with no focused view it
	 * does nothing.
	 */
	private void hideKeyboard() {
		View view = baseActivity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Records the tapped POI as a point entry in the history database, using its name as both area
	 * name and title and its category as the details.
	 */
	private void showPoiDetail(PoiSearchResult result) {
		HistoryRow hr = new HistoryRow();
		hr.areaName = result.name;
		hr.isPoint = true;
		hr.areaId = result.poiId;
		hr.title = hr.areaName;
		hr.areaLatitude = result.latitude;
		hr.areaLongitude = result.longitude;
		hr.areaDetails = result.category;
		HistoryDatabase.addEntry(activity, hr);
	}

	/**
	 * Runs a name search around the map center for str and shows the hits in the all-POI panel.
	 * Returns true on every path, including when the fragment is detached.
	 */
	public Boolean searchAllPois(String str) {
		if (activity == null || baseActivity == null) {
			return true;
		}
		try {
			hasSelection = false;
			poiTypeLayout.setVisibility(LinearLayout.GONE);
			poiAllDataLayout.setVisibility(LinearLayout.VISIBLE);
			// Shadows the field of the same name; only its additional value is used, passed where
			// loadPoiCategories passes the country, and a null selection throws into the catch.
			AddressItem currentCenter = baseActivity.selection;
			if (dataManager == null) {
				dataManager = HistoryManager.load(activity);
			}
			// centerLat holds the center latitude and centerLon the longitude, taken from the first entry
			// of mapPositions. This method does not refresh mapPositions, so it relies on
			// loadPoiCategories or searchPoiByType having set it. A null or empty list throws into
			// the catch below after the layouts have already been switched; the catch stops the
			// progress bar.
			double centerLat = ((MapViewPosition) mapPositions.get(0)).getCenter().latitude;
			double centerLon = ((MapViewPosition) mapPositions.get(0)).getCenter().longitude;
			// Bounding box of about 4 km around the map center, in degrees
			double maxD = 1000.0 * 4.0;
			double radius = 6378000.0f;
			// At latitude 60 cos is 0.5, so asin(4000 / 3189000) is about 0.001254 rad, about
			// 0.0719 degrees either side; east-west degrees shrink toward the poles, hence the
			// division by cos.
			double lonDelta = Math.asin(maxD / (Math.cos((centerLat * Math.PI) / 180.0) * radius)) * 180.0 / Math.PI;
			double bound = 4000.0 / radius;
			double boundS1 = Math.asin(bound);
			// asin(4000 / 6378000) is about 0.000627 rad, about 0.0359 degrees either side at any
			// latitude.
			double latDelta = boundS1 * 180.0 / Math.PI;
			// After the center, the selection's additional value, the UI language and the query,
			// the bounds go in the order center plus latDelta, center minus latDelta, center plus
			// lonDelta, center minus lonDelta.
			ArrayList<AddressItem> resultPois = GeoDatabase.searchPoisByName(baseActivity.getPurchaseFile(), centerLat, centerLon, currentCenter.additional,
					activity.getResources().getConfiguration().locale.getLanguage(), str, centerLat + latDelta, centerLat - latDelta, centerLon + lonDelta, centerLon - lonDelta);
			if (resultPois != null && resultPois.size() != 0) {
				// Ascending distance puts the nearest POI first; Double.compare sorts any NaN
				// distance last.
				Collections.sort(resultPois, new Comparator<AddressItem>() {
					public int compare(AddressItem left, AddressItem right) {
						return Double.compare(left.distance, right.distance);
					}
				});
			}
			List result = new ArrayList();
			if (resultPois != null && resultPois.size() != 0) {
				for (int i = 0; i < resultPois.size(); i++) {
					long newId = resultPois.get(i).id;
					String newName = resultPois.get(i).name;
					String newCategory = resultPois.get(i).additional;
					double newDist = resultPois.get(i).distance;
					double newLongtitude = resultPois.get(i).longitude;
					double newLatitude = resultPois.get(i).latitude;
					result.add(new PoiSearchResult(newId, newName, newCategory, newLongtitude, newLatitude, newDist));
				}
			}

			// Visibility is set before the adapter is bound; a null or empty result hides the
			// list, and the progress bar stops either way.
			poiAllDataList.setVisibility((resultPois != null && resultPois.size() != 0) ? View.VISIBLE : View.GONE);
			hideProgress();
			allItems = result;
			allDataAdapter = new PoiDataAdapter(activity, allItems);
			if (poiAllDataList != null) {
				poiAllDataList.setAdapter(allDataAdapter);
				poiAllDataList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				// A new listener replaces the previous one on every search; tapping a row stores
				// it in history, flags a selection, reports it to the map and asks the host to
				// close the search.
				poiAllDataList.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, View view, int position, long id) {
						PoiSearchResult item = (PoiSearchResult) poiAllDataList.getItemAtPosition(position);
						if (item != null) {
							hideKeyboard();
							showPoiDetail(item);
							hasSelection = true;
							mapListener.onLocationSelected(item.name, item.latitude, item.longitude);
							listener.onSearchDismissed();
						}
					}
				});
			}
			searchAllEdit.requestFocus();
		} catch (Exception e) {
			hideProgress();
		}
		return true;
	}

	/**
	 * Builds the category list for the current selection and binds it to poiList, refreshing
	 * mapPositions and currentCenter from the host first. Types are loaded only while
	 * poiCategories is still null and a selection exists; with no selection and no cache the list
	 * is bound empty.
	 */
	public void loadPoiCategories() {
		if (activity == null || baseActivity == null) {
			return;
		}
		hideProgress();
		try {
			mapPositions = baseActivity.mapPositions;
			currentCenter = baseActivity.selection;
			String country = (currentCenter != null) ? currentCenter.additional : "";
			if (poiCategories == null && (currentCenter != null)) {
				poiCategories = GeoDatabase.loadPoiTypes(baseActivity.getPurchaseFile(), country, activity.getResources().getConfiguration().locale.getLanguage());
			}
			List items = new ArrayList();
			if (poiCategories != null) {
				for (int i = 0; i < poiCategories.size(); i++) {
					int newCategoryId = ((PoiType) poiCategories.get(i)).typeId;
					String newCategoryTitle = ((PoiType) poiCategories.get(i)).typeName;
					// getIdentifier returns 0 when no drawable has the trimmed name, which
					// PoiTypeAdapter turns into a hidden icon.
					int newCategoryImage = activity.getResources().getIdentifier(((PoiType) poiCategories.get(i)).nameIcon.trim(), "drawable", activity.getPackageName());
					items.add(new PoiTypeItem(newCategoryId, newCategoryTitle, newCategoryImage));
				}
			}

			categoryItems = items;
			typeAdapter = new PoiTypeAdapter(activity, categoryItems);
			if (poiList != null) {
				poiList.setAdapter(typeAdapter);
				poiList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				// Tapping a category starts the progress bar, runs the type search on this thread,
				// then swaps the category panel for the results panel.
				poiList.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, View view, int position, long id) {
						showProgress();
						PoiTypeItem selected = (PoiTypeItem) poiList.getItemAtPosition(position);
						searchPoiByType(selected.typeId);
						poiLayout.setVisibility(LinearLayout.GONE);
						poiDataLayout.setVisibility(LinearLayout.VISIBLE);
					}
				});
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Loads POIs of one type inside the same 4 km box as searchAllPois, sorts them by distance and
	 * binds them as the unfiltered source for the text filter. Unlike searchAllPois it refreshes
	 * mapPositions and currentCenter from the host first, and it stops the progress bar on every
	 * path past the attach check.
	 */
	public void searchPoiByType(int typeId) {
		// Set before the attach check, so poiDataList must already be inflated even if the
		// fragment is detached.
		poiDataList.setVisibility(View.VISIBLE);
		if (activity == null || baseActivity == null) {
			return;
		}
		showProgress();
		try {
			hasSelection = false;
			mapPositions = baseActivity.mapPositions;
			currentCenter = baseActivity.selection;
			if (dataManager == null) {
				dataManager = HistoryManager.load(activity);
			}
			double centerLat = ((MapViewPosition) mapPositions.get(0)).getCenter().latitude;
			double centerLon = ((MapViewPosition) mapPositions.get(0)).getCenter().longitude;
			// Bounding box of about 4 km around the map center, in degrees
			double maxD = 1000.0 * 4.0;
			double radius = 6378000.0f;
			double lonDelta = Math.asin(maxD / (Math.cos((centerLat * Math.PI) / 180.0) * radius)) * 180.0 / Math.PI;
			double bound = 4000.0 / radius;
			double boundS1 = Math.asin(bound);
			double latDelta = boundS1 * 180.0 / Math.PI;
			// Bounds follow the same order as in searchAllPois, with typeId in place of the query
			// text.
			ArrayList<AddressItem> resultPois = GeoDatabase.loadPoisByType(baseActivity.getPurchaseFile(), centerLat, centerLon, currentCenter.additional, activity.getResources().getConfiguration().locale.getLanguage(), typeId, centerLat + latDelta, centerLat - latDelta, centerLon + lonDelta, centerLon - lonDelta);
			// An empty result stops the progress bar early; a null result binds an empty list.
			if (resultPois != null && resultPois.size() == 0) {
				hideProgress();
			}
			if (resultPois != null) {
				Collections.sort(resultPois, new Comparator<AddressItem>() {
					public int compare(AddressItem left, AddressItem right) {
						return Double.compare(left.distance, right.distance);
					}
				});
			}
			List result = new ArrayList();
			if (resultPois != null) {
				for (int i = 0; i < resultPois.size(); i++) {
					long newId = resultPois.get(i).id;
					String newName = resultPois.get(i).name;
					String newCategory = resultPois.get(i).additional;
					double newDist = resultPois.get(i).distance;
					double newLongtitude = resultPois.get(i).longitude;
					double newLatitude = resultPois.get(i).latitude;
					result.add(new PoiSearchResult(newId, newName, newCategory, newLongtitude, newLatitude, newDist));
				}
			}
			// Replacing searchSource means a later filter run or a cleared filter reads these
			// results, not the previous type's.
			searchSource = result;

			dataAdapter = new PoiDataAdapter(activity, searchSource);
			if (poiDataList != null) {

				poiDataList.setAdapter(dataAdapter);
				poiDataList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				// Focus and an implicit keyboard request go to the filter field so the user can
				// narrow the results at once.
				searchEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
				poiDataList.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, View view, int position, long id) {
						PoiSearchResult item = (PoiSearchResult) poiDataList.getItemAtPosition(position);
						if (item != null) {
							hideKeyboard();
							showPoiDetail(item);

							hasSelection = true;
							mapListener.onLocationSelected(item.name, item.latitude, item.longitude);
							listener.onSearchDismissed();
						}
					}
				});
			}

		} catch (Exception e) {
		}
		hideProgress();
	}

	/**
	 * Starts the bar only when stopped, so repeated keystrokes don't restart it.
	 */
	public void showProgress() {
		if (progressBar != null && !progressBar.isRunning()) {
			progressBar.start();
		}
	}

	public void hideProgress() {
		if (progressBar != null) {
			progressBar.stop();
		}
	}

	/**
	 * Unboxes hasSelection; true only after a result row was tapped since the last search started.
	 */
	public boolean isSelected() {
		return hasSelection;
	}

	public boolean isPoiLayoutVisible() {
		return (poiLayout != null && poiLayout.getVisibility() == View.VISIBLE);
	}

	public boolean isAllDataLayoutVisible() {
		return (poiAllDataLayout != null && poiAllDataLayout.getVisibility() == View.VISIBLE);
	}

	public boolean isPoiDataLayoutVisible() {
		return (poiDataLayout != null && poiDataLayout.getVisibility() == View.VISIBLE);
	}

	/**
	 * Returns from type results to the category panel; the all-POI panel is left as it is.
	 */
	public void showPoiLayout() {
		poiLayout.setVisibility(LinearLayout.VISIBLE);
		poiDataLayout.setVisibility(LinearLayout.GONE);
	}

	/**
	 * Resets to the category view: shows the outer and category panels and hides both result
	 * panels.
	 */
	public void showPoiTypeLayout() {
		poiLayout.setVisibility(LinearLayout.VISIBLE);
		poiDataLayout.setVisibility(LinearLayout.GONE);
		poiAllDataLayout.setVisibility(LinearLayout.GONE);
		poiTypeLayout.setVisibility(LinearLayout.VISIBLE);
	}

	public PoiFragment() {
		super();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The host must be a BaseActivity, MapListener and SearchFragmentListener; the BaseActivity
	 * cast is outside the try, so its ClassCastException keeps the default message. The four lists
	 * are replaced by empty lists on every attach.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		baseActivity = (BaseActivity) activity;
		try {
			mapListener = (MapListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnMapListener");
		}
		try {
			listener = (SearchFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement SearchFragmentListener");
		}
		categoryItems = new ArrayList();
		searchSource = new ArrayList();
		filteredItems = new ArrayList();
		allItems = new ArrayList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * Looks up the layout and each view by name through ResourceLookup and wires the watchers and
	 * buttons; a missing name prints the stack trace and skips the later wiring, and the result is
	 * null if the layout itself is missing.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		try {
			v = inflater.inflate(ResourceLookup.getLayoutId("fragment_poi"), container, false);

			progressBar = (SmartProgressBar) v.findViewById(ResourceLookup.getViewId("smartProgressBar"));
			// Keeps the progress bar drawn above the lists that share its parent.
			progressBar.bringToFront();
			poiList = (StickyListHeadersListView) v.findViewById(ResourceLookup.getViewId("poiList"));
			poiDataList = (StickyListHeadersListView) v.findViewById(ResourceLookup.getViewId("poiDataList"));
			poiAllDataList = (StickyListHeadersListView) v.findViewById(ResourceLookup.getViewId("poiAllDataList"));
			poiLayout = (LinearLayout) v.findViewById(ResourceLookup.getViewId("linearLayoutPoi"));
			poiDataLayout = (LinearLayout) v.findViewById(ResourceLookup.getViewId("linearLayoutPoiData"));
			poiTypeLayout = (LinearLayout) v.findViewById(ResourceLookup.getViewId("linearLayoutPoiType"));
			poiAllDataLayout = (LinearLayout) v.findViewById(ResourceLookup.getViewId("linearLayoutPoiAllData"));
			searchEdit = (EditText) v.findViewById(ResourceLookup.getViewId("edtSearchPOI"));
			deleteButton = (Button) v.findViewById(ResourceLookup.getViewId("deletePOI"));
			searchAllEdit = (EditText) v.findViewById(ResourceLookup.getViewId("edtSearchAllPOI"));
			deleteAllButton = (Button) v.findViewById(ResourceLookup.getViewId("deleteAllPOI"));
			searchEdit.setLongClickable(false);
			searchAllEdit.setLongClickable(false);
			emptyAllView = (TextView) v.findViewById(ResourceLookup.getViewId("emptyAllElementList"));
			// Each result list shows its own empty-state text when its adapter has no rows.
			poiAllDataList.setEmptyView(emptyAllView);
			emptyView = (TextView) v.findViewById(ResourceLookup.getViewId("emptyElementList"));
			poiDataList.setEmptyView(emptyView);
			searchEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.toString().toLowerCase(Locale.getDefault()).length() > 0) {
						showProgress();
						handler.removeCallbacks(searchTask);
						handler.postDelayed(searchTask, 500);
					} else {
						if (filteredItems != null) {
							filteredItems.clear();
						}
						dataAdapter = new PoiDataAdapter(getActivity(), searchSource);
						poiDataList.setAdapter(dataAdapter);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					poiDataList.setVisibility(View.VISIBLE);
					if (searchEdit.getText().length() > 0) {
						searchEdit.setText("");
						dataAdapter = new PoiDataAdapter(getActivity(), searchSource);
						poiDataList.setAdapter(dataAdapter);
					} else {
						showPoiLayout();
						hideKeyboard();
					}
					hideProgress();
				}
			});
			deleteAllButton.setVisibility((searchEdit.getText().length() > 0) ? View.VISIBLE : View.GONE);
			searchAllEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Search across all types starts at two characters; shorter text drops a
					// pending search and falls back to the category list.
					if (s.toString().toLowerCase(Locale.getDefault()).length() >= 2) {
						showProgress();
						handler.removeCallbacks(allSearchTask);
						handler.postDelayed(allSearchTask, 500);
					} else {
						handler.removeCallbacks(allSearchTask);
						loadPoiCategories();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// The clear button follows the same two-character threshold as the search;
					// emptying the field returns to the category panel.
					deleteAllButton.setVisibility((s.length() >= 2) ? View.VISIBLE : View.GONE);
					if (s.length() == 0) {
						poiTypeLayout.setVisibility(View.VISIBLE);
						poiAllDataLayout.setVisibility(View.GONE);
					}
				}
			});
			deleteAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (searchAllEdit != null) {
						searchAllEdit.setText("");
						allDataAdapter = new PoiDataAdapter(getActivity(), allItems);
						poiAllDataList.setAdapter(allDataAdapter);
						poiTypeLayout.setVisibility(View.VISIBLE);
						poiAllDataLayout.setVisibility(View.GONE);
					}
					hideProgress();
				}
			});
		} catch (ResourceNotFoundException e2) {
			e2.printStackTrace();
		}
		return v;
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
		super.onDetach();
	}

	@Override
	public void onResume() {
		// Trace calls mark the start and resume callbacks; the other lifecycle overrides only
		// delegate to the superclass.
		TraceLog.trace("PoiFragment.onResume");
		super.onResume();
	}

	@Override
	public void onStart() {
		TraceLog.trace("PoiFragment.onStart");
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
