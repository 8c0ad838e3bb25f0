/*
 * Shows an offline vector map from a .map file in the map directory, with overlays for the device
 * position, user favorites, distance measuring and GraphHopper routes. onAttach stores the host
 * activity and listener. onActivityCreated registers the map view, its position and its layer
 * manager in three parallel lists and creates the tile cache. Each onStart runs loadMap to rebuild
 * the tile layer, location tracker, favorites and route overlays and to start loading the routing
 * graph in the background; onStop destroys those layers again. Long presses open a menu that
 * either adds a favorite or advances the two-step route choice held in routeFrom and routeTo,
 * while taps feed measuring mode. Favorites are read from and written to the HistoryManager store
 * under the current map's additional value, and most overlays go into layerManagers.get(0).
 */
package org.prirerel.mapyourtown.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.GPXEntry;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.graphhopper.util.shapes.GHPoint;

import adapter.IconListAdapter;
import app.geo.AddressItem;
import common.FavoriteAdapter;
import common.FavoriteItem;
import app.geo.GeoDatabase;
import app.geo.HistoryManager;
import common.PermissionUtils;
import app.geo.ViewBitmapUtils;
import drawer.DrawerAdapter;
import drawer.DrawerItem;
import location.LocationTracker;
import resources.ResourceLookup;
import resources.ResourceLookup.ResourceNotFoundException;
import transport.TravelMode;
import task.BackgroundTask;
import util.NetworkUtils;
import utils.TraceLog;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.prirerel.mapyourtown.QuickPrefsActivity;
import org.prirerel.mapyourtown.TownMapApplication;
import org.prirerel.views.STextView;
import org.prirerel.views.SmartProgressBar;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.util.MapViewPositionObserver;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileInfo;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;


public class ImprovedMapFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener {

	/**
	 * Used as the log tag when a route cannot be built in calculateRoute.
	 */
	public static final String TAG = "org.prirerel.mapyourtown.maps.ImprovedMapFragment";

	/**
	 * Incremented by each click on the icon in the about dialog.
	 */
	public int tapCount = 0;
	/**
	 * These four fields hold the last selection passed to showSearchResult: the map, city, street
	 * and POI entries, any of which may be null.
	 */
	private AddressItem cityPoint = null;
	private AddressItem streetPoint = null;
	private AddressItem poiPoint = null;
	private AddressItem selectedMapItem = null;

	/**
	 * Map entry whose additional value names the .map file and keys every favorites read and
	 * write. loadMap resets it to null and then sets it to the first listed map, so methods that
	 * read currentMap.additional expect loadMap to have run with at least one map present.
	 */
	public AddressItem currentMap = null;
	private Activity activity;
	private BaseActivity baseActivity;
	/**
	 * layerManagers, positionList and mapViews are parallel lists filled in onActivityCreated:
	 * initObservers adds mapView to mapViews, and registerPositions and registerLayerManagers then
	 * copy each view's position and layer manager. Index 0 is the entry the overlay code uses, so
	 * the lists must be filled before loadMap runs in onStart.
	 */
	public ArrayList layerManagers = new ArrayList();
	public ArrayList positionList = new ArrayList();
	protected ArrayList mapViews = new ArrayList();
	/**
	 * Created by initMapViews and purged by loadMap before the tile layer is rebuilt, and again in
	 * onDestroy.
	 */
	public TileCache tileCache;
	/**
	 * Holds the single MapFile that loadMap opens; RETURN_ALL returns data from every store added
	 * to it.
	 */
	public MultiMapDataStore dataStore;
	/**
	 * Created by loadMap or ActivateMyPlace, and only when location permission is granted, so it
	 * can be null. It is also added as a layer so it draws the position icon.
	 */
	private LocationTracker myLocation;
	/**
	 * Set only by onLocationChanged with a non-null fix. It is read for the accuracy check, for
	 * the share text and as the route start in onMapLongPress, so each of these must allow for
	 * null.
	 */
	private Location lastLocation;
	/**
	 * Scratch bitmap shared by every marker builder: each one renders a view into it and
	 * increments its reference count before handing it to a Marker. The field therefore refers to
	 * the most recent bitmap only, and each Marker keeps its own reference.
	 */
	private Bitmap tempBitmap;
	/**
	 * Partial wake lock taken by loadMap while the keep-screen-on preference is set; it is
	 * released and set back to null in loadMap, onStop and onDestroy.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Number of maps found by the last loadMap. When it is 0, ActivateMyPlace returns at once and
	 * the search button skips its refresh callbacks.
	 */
	private int mapCount;
	private String mapDirPath;
	/**
	 * Last known position in degrees. A latitude of exactly 0.0 is read as no position, both by
	 * loadMap and by ActivateMyPlace, and onLocationChanged(null) sets both values back to 0.
	 */
	private double myLatitude, myLongitude;

	private Dialog gpsDialog, aboutDialog;
	private Dialog favoritesDialog = null;
	private MapFragmentListener listener;
	/**
	 * Full favorites list for the favorites dialog. The search box filters it into favoriteItems,
	 * which is the list the ListView and its click handlers index into.
	 */
	private List searchResults;
	private ArrayList favoriteItems;
	private FavoriteItem selectedFavorite;
	private Marker selectedFavoriteMarker;
	private int searchLength = 0;
	private TextView latitudeText, longitudeText, speedText,
	qualityText, satsTotalText, satsUsedText;
	Button exitButton;
	/**
	 * Display density from onAttach; it scales the route stroke width and the size and spacing of
	 * the direction arrows.
	 */
	private float density;
	private Bitmap myLocationIcon;
	/**
	 * Balloon placed by showPlaceMarker; the dialog buttons in that balloon's tap handler remove
	 * it through this field.
	 */
	private Marker placeMarker;

	private ListView drawerList;
	private TypedArray drawerItemIcons;
	private String[] drawerNames;
	private ArrayList drawerItems;
	private DrawerAdapter drawerAdapter;
	private ActionBarDrawerToggle drawerToggle;

	private ImageButton searchButton;
	private ImageButton myPlaceButton;
	private ImageButton measureButton;
	private ImageButton measureClearButton;
	private ImageButton infoButton;
	private ImageView zoomSlider;
	private ImageView zoomInButton;
	private ImageView zoomOutButton;

	private DrawerLayout drawerLayout;
	private SmartProgressBar progressBar;

	public MapView mapView;
	public TileRendererLayer mapLayer;
	private MapViewPositionObserver positionObserver;

	private HistoryManager favoriteStore;
	public MapFile mapFile;

	/**
	 * Captured in onPause together with the map id. loadMap restores the position only if the map
	 * id still equals currentMap.additional, and clears savedPosition in both cases.
	 */
	private MapPosition savedPosition;
	private String savedMapId;

	/**
	 * Balloon for the last tapped instruction marker. A new tap on an instruction marker, or any
	 * long press on the map, removes the old balloon first, so at most one is shown.
	 */
	Marker routeInfoMarker = null;
	private AdView adView = null;
	CheckBox skipCheckBox = null;
	/**
	 * Vehicle handed to GraphHopper. onMapLongPress resets it from the "route_profile" preference
	 * just before each route is calculated.
	 */
	TravelMode routeProfile = TravelMode.CAR;
	private final byte tagByteFirst = 122;
	private final byte tagByteSecond = 123;
	/**
	 * Measuring state: measurePoints holds taps in order and measureDistance sums the segment
	 * lengths in metres. stopMeasure resets all of these fields and clears measuring.
	 */
	List measurePoints = null;
	Polyline measureLine = null;
	double measureDistance = 0;
	Marker measureEndMarker = null;
	Marker measureStartMarker = null;
	boolean measuring = false;
	/**
	 * Drawable ids resolved the first time the route item of the long-press menu is chosen. A
	 * value of 0 means the lookup has not run or failed, and the matching marker is then skipped.
	 */
	int routeEndIcon = 0, routeStartIcon = 0, waitIcon = 0;

	/**
	 * Set on the UI thread once the background graph load in startGraphLoading finishes. Route
	 * requests made before that are refused in onMapLongPress.
	 */
	private boolean graphReady = false;
	/**
	 * Routing state: with routeFrom null, the next "from here" choice sets it. With routeFrom set
	 * and routeTo null, the next choice sets routeTo and starts calculateRoute. A finished route,
	 * found or not, clears both, so the next long press starts over.
	 */
	private LatLong routeFrom, routeTo;
	/**
	 * Last route that was built without errors. refreshRouteLayers uses it to rebuild the
	 * instruction markers after loadMap has recreated the layers.
	 */
	PathWrapper currentRoute;
	Polyline routeLine;
	Polyline routeOutline;
	ArrayList instructionMarkers;
	Marker routeStartMarker, routeEndMarker, waypointMarker;
	protected SharedPreferences prefs;
	/**
	 * Loaded routing graph. Each new load closes the previous instance before replacing it, and
	 * onDestroy closes it and sets the field to null.
	 */
	private GraphHopper graphHopper = null;

	/**
	 * Maps drawer rows to actions by position: 0 favorites, 1 GPS info, 2 settings, 3 about, 4
	 * purchase check. onCreateView adds row 4 only when the store is not marked purchased.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			switch (position) {
			case 0: {
				showFavoritesDialog();
				break;
			}
			case 1: {
				showDialogIfNeeded();
				break;
			}
			case 2: {
				// Failures from opening settings or the about dialog are swallowed, so the drawer
				// still closes below.
				try {
					openSettings();
				} catch (Exception e) {}
				break;
			}
			case 3: {
				try {
					showAboutDialog();
				} catch (Exception e) {}
				break;
			}
			case 4: {
				baseActivity.startPurchaseCheck();
				break;
			}
			default:
				// Any other position returns without closing the drawer.
				return;
			}
			drawerLayout.closeDrawers();
		}
	}

	/**
	 * Builds one tappable marker per route instruction, all sharing one cursor bitmap.
	 * GraphHopper's instruction maps are copied into JSONObjects, and each instruction's sign,
	 * text and interval are read from them. The first index of the interval selects the point in
	 * the GPX list where the marker goes. The method returns null when the cursor view cannot be
	 * rendered, and otherwise a list that may be empty.
	 */
	private ArrayList createInstructionMarkers(PathWrapper wrapper) {
		ArrayList markers = new ArrayList();
		InstructionList instructions = wrapper.getInstructions();
		List instructionMaps = instructions.createJson();
		List gpxList = instructions.createGPXList();
		int cursorIcon;
		try {
			cursorIcon = ResourceLookup.drawable("cursor");
		} catch (ResourceNotFoundException re) {
			re.printStackTrace();
			cursorIcon = -1;
		}
		TextView tv = new TextView(activity);
		// The cursor drawable becomes the background of an empty TextView, and viewToBitmap
		// renders that view; the resulting bitmap is shared by every marker in this call.
		ViewBitmapUtils.setBackground(tv, getResources().getDrawable(cursorIcon));
		tempBitmap = ViewBitmapUtils.viewToBitmap(activity, tv);
		if (tempBitmap == null) return null;
		// The reference count is raised once here, although every instruction marker built below
		// holds this same bitmap.
		tempBitmap.incrementRefCount();

		JSONArray instructionArray = new JSONArray();
		// Each instruction map is copied entry by entry; an entry that JSONObject.put rejects is
		// logged and left out, while the rest of the object is still added.
		for (Map map : (List<Map>) instructionMaps) {
			JSONObject object = new JSONObject();
			for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
				String key = (String) entry.getKey();
				Object value = entry.getValue();
				try {
					object.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			instructionArray.put(object);
		}
		for (int i = 0; i < instructionArray.length(); i++) {
			try {
				JSONObject instruction = instructionArray.getJSONObject(i);
				// sign and text are final because the tap handler of the anonymous marker below
				// captures them.
				final String sign = instruction.get("sign").toString();
				final String text = instruction.get("text").toString();
				// These two reads keep no value, but JSONObject.get throws JSONException when a
				// key is missing, so an instruction without "time" or "distance" is skipped by the
				// catch at the end of the loop.
				instruction.get("time").toString();
				instruction.get("distance").toString();
				// The interval arrives as text such as "[12, 18]"; removing the brackets and
				// spaces and splitting on commas gives {"12","18"}, which is parsed into {12, 18}.
				String[] parts = instruction.get("interval").toString().replaceAll("\\[", "").replaceAll("\\]", "")
						.replaceAll(" ", "").split(",");
				int[] interval = new int[parts.length];
				for (int j = 0; j < parts.length; j++) {
					try {
						interval[j] = Integer.parseInt(parts[j]);
					} catch (NumberFormatException e) {}
				}
				int start = interval[0];
				int end = interval[1];
				// For the interval {12, 18} the marker is placed at GPX entry 12, the point where
				// the instruction starts.
				GHPoint point = (GPXEntry) gpxList.get(start);
				markers.add(new Marker(new LatLong(point.lat, point.lon), tempBitmap, 0, 0) {
					@Override
					public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
						// contains tests whether the tap lies on this marker's bitmap; taps
						// elsewhere fall through to the default handling at the end.
						if (contains(layerXY, tapXY)) {
							if (routeInfoMarker != null) {
								((LayerManager) layerManagers.get(0)).getLayers().remove(routeInfoMarker);
							}
							LinearLayout layout = new LinearLayout(activity);
							layout.setOrientation(LinearLayout.HORIZONTAL);
							try {
								ImageView signIcon = new ImageView(activity);
								int signIconId;
								// Sign values from -3 to 6 map to turn, finish, via and roundabout
								// icons; any other value uses the neutral icon. A failed lookup
								// leaves the balloon with text only.
								switch (Integer.parseInt(sign)) {
								case -3:
									signIconId = ResourceLookup.drawable("routing_turn_sharp_left");
									break;
								case -2:
									signIconId = ResourceLookup.drawable("routing_turn_left");
									break;
								case -1:
									signIconId = ResourceLookup.drawable("routing_turn_slight_left");
									break;
								case 0:
									signIconId = ResourceLookup.drawable("routing_turn_straight");
									break;
								case 1:
									signIconId = ResourceLookup.drawable("routing_turn_slight_right");
									break;
								case 2:
									signIconId = ResourceLookup.drawable("routing_turn_right");
									break;
								case 3:
									signIconId = ResourceLookup.drawable("routing_turn_sharp_right");
									break;
								case 4:
									signIconId = ResourceLookup.drawable("routing_finish");
									break;
								case 5:
									signIconId = ResourceLookup.drawable("routing_via");
									break;
								case 6:
									signIconId = ResourceLookup.drawable("routing_roundabout");
									break;
								default:
									signIconId = ResourceLookup.drawable("routing_turn_none");
									break;
								}
								signIcon.setImageResource(signIconId);
								layout.addView(signIcon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT));
							} catch (ResourceNotFoundException re) {
								re.printStackTrace();
							}
							TextView instructionText = new STextView(activity);
							instructionText.setTypeface(null, Typeface.BOLD);
							// The text is capped at 14 ems so long instructions wrap rather than
							// widening the balloon.
							instructionText.setMaxEms(14);
							instructionText.setTextSize(16);
							instructionText.setTextColor(Color.BLACK);
							instructionText.setText(text);
							layout.addView(instructionText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
							try {
								ViewBitmapUtils.setBackground(layout,
										getResources().getDrawable(ResourceLookup.drawable("balloon_overlay_unfocused")));
							} catch (ResourceNotFoundException re) {
								re.printStackTrace();
							}
							tempBitmap = ViewBitmapUtils.viewToBitmap(activity, layout);
							// If rendering fails the tap is still consumed, but no balloon is
							// shown.
							if (tempBitmap == null) return true;
							tempBitmap.incrementRefCount();
							// The negative half-height offset raises the balloon so its bottom
							// edge sits on the tapped point; for a balloon 80 px high the offset
							// is -40.
							routeInfoMarker = new Marker(tapLatLong, tempBitmap, 0, -tempBitmap.getHeight() / 2) {
								@Override
								public boolean onTap(LatLong tapPos, Point thisXY, Point tapPosXY) {
									// Tapping the balloon removes it; returning false lets the tap
									// continue to the layers below.
									if (contains(thisXY, tapPosXY)) {
										((LayerManager) layerManagers.get(0)).getLayers().remove(this);
									}
									return false;
								}
							};
							((MapViewPosition) positionList.get(0)).animateTo(tapLatLong);
							((LayerManager) layerManagers.get(0)).getLayers().add(routeInfoMarker);
							return true;
						}
						return super.onTap(tapLatLong, layerXY, tapXY);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return markers;
	}

	/**
	 * Offsets of 0, 0 centre the bitmap on the point, unlike createPinMarker, which raises the
	 * bitmap by half its height.
	 */
	private Marker createCenteredIconMarker(LatLong geoPoint, int resourceIdentifier) {
		Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(resourceIdentifier));
		return new Marker(geoPoint, bitmap, 0, 0);
	}

	/**
	 * Route line drawn as a stroke 8 density units wide in a blue with alpha 210 of 255; at
	 * density 2 the stroke is 16 px wide. The route shape is copied point by point into the
	 * polyline's own LatLong list.
	 */
	private Polyline createRoutePolyline(PathWrapper wrapper) {
		Paint routePaint = AndroidGraphicFactory.INSTANCE.createPaint();

		routePaint.setStyle(Style.STROKE);
		routePaint.setColor(Color.argb(210, 113, 105, 252));
		routePaint.setStrokeWidth(this.density * 8);

		Polyline routeLine = new Polyline(routePaint, AndroidGraphicFactory.INSTANCE);
		List<LatLong> latLongs = routeLine.getLatLongs();

		PointList shape = wrapper.getPoints();
		// Adds one LatLong per point of shape, with getLatitude(i) as latitude and getLongitude(i) as longitude.
		for (int i = 0; i < wrapper.getPoints().size(); i++) {
			double lat = shape.getLatitude(i);
			double lng = shape.getLongitude(i);
			latLongs.add(new LatLong(lat, lng));
		}
		return routeLine;
	}

	/**
	 * Second polyline over the same points that stamps black arrow heads along the route. With
	 * density 2 each arrow is 16 px long and 12 px wide, and one is placed every 64 px from phase
	 * 0. PathDashPathEffect.Style.ROTATE turns each arrow to follow the direction of the path.
	 */
	private Polyline createDashedPolyline(PathWrapper wrapper) {
		Paint arrowPaint = AndroidGraphicFactory.INSTANCE.createPaint();
		arrowPaint.setColor(Color.BLACK);
		arrowPaint.setStyle(Style.STROKE);
		AndroidGraphicFactory.getPaint(arrowPaint).setPathEffect(new PathDashPathEffect(
				createArrowPath(8 * density, density * 6), 32 * density, density * 0, PathDashPathEffect.Style.ROTATE));

		Polyline dashedLine = new Polyline(arrowPaint, AndroidGraphicFactory.INSTANCE);
		List<LatLong> latLongs = dashedLine.getLatLongs();

		PointList shape = wrapper.getPoints();
		for (int i = 0; i < wrapper.getPoints().size(); i++) {
			latLongs.add(new LatLong(shape.getLatitude(i), shape.getLongitude(i)));
		}
		return dashedLine;
	}

	/**
	 * Tile layer over the shared cache and data store whose long presses go to onMapLongPress and
	 * whose taps go to addMeasurePoint. isTransparent and renderLabels are passed straight to
	 * TileRendererLayer together with a fixed false.
	 */
	public TileRendererLayer createTileLayer(TileCache cache, MapViewPosition position, MultiMapDataStore store,
			XmlRenderTheme theme, boolean isTransparent, boolean renderLabels) {
		TileRendererLayer layer = new TileRendererLayer(cache, store, position, isTransparent, renderLabels, false,
				AndroidGraphicFactory.INSTANCE) {
			@Override
			public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
				return onMapLongPress(tapLatLong, layerXY, tapXY);
			}

			// Every tap that reaches the tile layer goes to addMeasurePoint, which acts only
			// while measuring. The tap is consumed either way.
			@Override
			public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
				addMeasurePoint(tapLatLong);
				return true;
			}
		};
		// The render theme has to be set before the layer is added to a layer manager so that
		// tiles render with it.
		layer.setXmlRenderTheme(theme);
		return layer;
	}

	/**
	 * Runs on the UI thread from the graph loader's onPostExecute, so onMapLongPress reads the
	 * flag on the thread that sets it.
	 */
	private void onGraphLoaded() {
		graphReady = true;
	}

	/**
	 * True only when the tracker exists with a location provider enabled and the last fix has an accuracy above 0 and
	 * at most 50 metres. Location reports 0 when it has no accuracy, so such fixes count as
	 * inaccurate.
	 */
	private boolean isLocationAccurate() {
		if (myLocation == null || (!myLocation.isNetworkEnabled() && !myLocation.isGpsEnabled())) {
			return false;
		}
		if (lastLocation == null || lastLocation.getAccuracy() == 0 || lastLocation.getAccuracy() > 50) {
			return false;
		}
		return true;
	}

	/**
	 * The info button shares the current position, so it is shown only while isLocationAccurate
	 * holds.
	 */
	private void updateMyPlaceVisibility() {
		boolean hasFix = isLocationAccurate();
		if (hasFix) {
			if (infoButton != null) infoButton.setVisibility(View.VISIBLE);
		} else {
			if (infoButton != null) infoButton.setVisibility(View.INVISIBLE);
		}
	}

	// Arrow head used as the dash shape of the route direction line.
	static Path createArrowPath(float length, float width) {
		Path path = new Path();
		path.moveTo(0, -width / 2);
		path.lineTo(length, 0);
		path.lineTo(0, width / 2);
		// The fourth point is a notch a quarter of the width behind the base, which makes the
		// arrow's back concave. For length 16 and width 12 the outline is (0,-6), tip (16,0),
		// (0,6), then notch (3,0).
		path.lineTo(width / 4 + 0, 0);
		path.close();
		return path;
	}

	/**
	 * Returns an ImageView whose Integer tag holds the chosen color index from 1 to 8; it starts
	 * at 1, shown as blue. Clicking it opens a palette dialog with two rows of four swatches, and
	 * picking one sets both the icon and the tag and then dismisses the palette. Callers read the
	 * tag as the FavoriteItem type when they save.
	 */
	private ImageView createFavoriteIcon() {

		final ImageView poiIcon = new ImageView(activity);

		try {
			poiIcon.setImageResource(ResourceLookup.drawable("fav_blue"));
		} catch (ResourceNotFoundException re) {
			re.printStackTrace();
		}
		poiIcon.setClickable(true);
		poiIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The layout is built in code: two centred horizontal rows padded by p pixels,
				// inside a vertical container.
				final Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
				int p = 10;

				LinearLayout mainll = new LinearLayout(activity);
				mainll.setOrientation(LinearLayout.VERTICAL);
				LinearLayout ll = new LinearLayout(activity);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setGravity(Gravity.CENTER);
				ll.setPadding(p, p, p, p);

				ImageView item1 = new ImageView(activity);
				// Weight 1 on every swatch spreads the four items of a row evenly across its
				// width.
				TableLayout.LayoutParams tr11 = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams. WRAP_CONTENT, 1);
				item1.setLayoutParams(tr11);
				try {
					item1.setImageResource(ResourceLookup.drawable("fav_blue_pr"));
				} catch (ResourceNotFoundException re) {
					re.printStackTrace();
				}
				item1.setClickable(true);
				item1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							poiIcon.setImageResource(ResourceLookup.drawable("fav_blue"));
							poiIcon.setTag(1);
							dialog.dismiss();
						} catch (ResourceNotFoundException re) {
							re.printStackTrace();
						}
					}
				});
				ImageView item2 = new ImageView(activity);
				try {

					item2.setImageResource(ResourceLookup.drawable("fav_brown_pr"));
				} catch (ResourceNotFoundException re) {
					re.printStackTrace();
				}

				TableLayout.LayoutParams tr12 = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams. WRAP_CONTENT, 1);
				item2.setLayoutParams(tr12);
				item2.setClickable(true);
				item2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							poiIcon.setImageResource(ResourceLookup.drawable("fav_brown"));
							poiIcon.setTag(2);
							dialog.dismiss();
						} catch (ResourceNotFoundException re) {
							re.printStackTrace();
						}
					}
				});
				ImageView item3 = new ImageView(activity);
				TableLayout.LayoutParams tr13 = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams. WRAP_CONTENT, 1);
				item3.setLayoutParams(tr13);

				try {
					item3.setImageResource(ResourceLookup.drawable("fav_green_pr"));
				} catch (ResourceNotFoundException re) {
					re.printStackTrace();
				}
				item3.setClickable(true);
				item3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {

							poiIcon.setImageResource(ResourceLookup.drawable("fav_green"));
							poiIcon.setTag(3);
							dialog.dismiss();
						} catch (ResourceNotFoundException re) {
							re.printStackTrace();
						}
					}
				});
				ImageView item4 = new ImageView(activity);
				TableLayout.LayoutParams tr14 = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams. WRAP_CONTENT, 1);
				item4.setLayoutParams(tr14);

				try {
					item4.setImageResource(ResourceLookup.drawable("fav_orange_pr"));
				} catch (ResourceNotFoundException re) {
					re.printStackTrace();
				}
				item4.setClickable(true);
				item4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							poiIcon.setImageResource(ResourceLookup.drawable("fav_orange"));
							poiIcon.setTag(4);
							dialog.dismiss();
						} catch (ResourceNotFoundException re) {
							re.printStackTrace();
						}
					}
				});
				ll.addView(item1);
				ll.addView(item2);
				ll.addView(item3);
				ll.addView(item4);

				LinearLayout ll2 = new LinearLayout(activity);
				ll2.setOrientation(LinearLayout.HORIZONTAL);
				ll2.setGravity(Gravity.CENTER);
				ll2.setPadding(p, p, p, p);

				ImageView item5 = new ImageView(activity);
				TableLayout.LayoutParams tr15 = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams. WRAP_CONTENT, 1);
				item5.setLayoutParams(tr15);

				try {
					item5.setImageResource(ResourceLookup.drawable("fav_pink_pr"));
				} catch (ResourceNotFoundException re) {
					re.printStackTrace();
				}
				item5.setClickable(true);
				item5.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							poiIcon.setImageResource(ResourceLookup.drawable("fav_pink"));
							poiIcon.setTag(5);
							dialog.dismiss();
						} catch (ResourceNotFoundException re) {
							re.printStackTrace();
						}
					}
				});
				ImageView item6 = new ImageView(activity);

				try {
					item6.setImageResource(ResourceLookup.drawable("fav_purple_pr"));
				} catch (ResourceNotFoundException re) {
					re.printStackTrace();
				}
				TableLayout.LayoutParams tr16 = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams. WRAP_CONTENT, 1);
				item6.setLayoutParams(tr16);
				item6.setClickable(true);
				item6.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							poiIcon.setImageResource(ResourceLookup.drawable("fav_purple"));
							poiIcon.setTag(6);
							dialog.dismiss();
						} catch (ResourceNotFoundException re) {
							re.printStackTrace();
						}
					}
				});
				ImageView item7 = new ImageView(activity);
				TableLayout.LayoutParams tr17 = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams. WRAP_CONTENT, 1);
				item7.setLayoutParams(tr17);

				try {
					item7.setImageResource(ResourceLookup.drawable("fav_red_pr"));
				} catch (ResourceNotFoundException re) {
					re.printStackTrace();
				}
				item7.setClickable(true);
				item7.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							poiIcon.setImageResource(ResourceLookup.drawable("fav_red"));
							poiIcon.setTag(7);
							dialog.dismiss();
						} catch (ResourceNotFoundException re) {
							re.printStackTrace();
						}
					}
				});
				ImageView item8 = new ImageView(activity);
				TableLayout.LayoutParams tr18 = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams. WRAP_CONTENT, 1);
				item8.setLayoutParams(tr18);
				try {
					item8.setImageResource(ResourceLookup.drawable("fav_yellow_pr"));
				} catch (ResourceNotFoundException re) {
					re.printStackTrace();
				}
				item8.setClickable(true);
				item8.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {

							poiIcon.setImageResource(ResourceLookup.drawable("fav_yellow"));
							poiIcon.setTag(8);
							dialog.dismiss();
						} catch (ResourceNotFoundException re) {
							re.printStackTrace();
						}
					}
				});
				ll2.addView(item5);
				ll2.addView(item6);
				ll2.addView(item7);
				ll2.addView(item8);

				dialog.setTitle(getResources().getString(ResourceLookup.string("fv_color")));

				mainll.addView(ll);
				mainll.addView(ll2);
				dialog.setContentView(mainll);
				dialog.show();

			}
		});
		// Tag 1 matches the blue icon set above, so a favorite saved without opening the palette
		// gets type 1.
		poiIcon.setTag(1);
		return poiIcon;
	}

	/**
	 * Copies tracker readings into the GPS info dialog: latitude and longitude with six decimals,
	 * speed with its unit label, quality and satellite counts. Any exception, including from text
	 * views left null when createGpsDialog could not find them, is swallowed so the update does
	 * nothing.
	 */
	private void updateGpsInfo() {
		try {
			if (myLocation != null) {
				double latitude = myLocation.getCurrentLatitude();
				double longitude = myLocation.getCurrentLongitude();
				int speed = myLocation.getSpeed();
				latitudeText.setText(String.format("%.6f", latitude));
				longitudeText.setText(String.format("%.6f", longitude));
				speedText.setText(speed + " " + getResources().getString(ResourceLookup.string("gpsinfo_Speed_Meter")));
				qualityText.setText(myLocation.getQuality());
				satsTotalText.setText(Integer.toString(myLocation.getSatellitesTotal()));
				satsUsedText.setText(Integer.toString(myLocation.getSatellitesUsed()));
			}
		} catch (Exception e) {}
	}

	/**
	 * Takes the route overlays off the first layer manager. The fields keep their references, so
	 * refreshRouteLayers can still add the line and outline back later.
	 */
	private void clearRouteMarkers() {
		if (routeStartMarker != null) ((LayerManager) layerManagers.get(0)).getLayers().remove(routeStartMarker);
		if (routeEndMarker != null) ((LayerManager) layerManagers.get(0)).getLayers().remove(routeEndMarker);
		if (routeOutline != null) ((LayerManager) layerManagers.get(0)).getLayers().remove(routeOutline);
		if (routeLine != null) ((LayerManager) layerManagers.get(0)).getLayers().remove(routeLine);
		if (instructionMarkers != null) {
			for (int i = 0; i < instructionMarkers.size(); i++) {
				((LayerManager) layerManagers.get(0)).getLayers().remove((Layer) instructionMarkers.get(i));
			}
		}
		if (waypointMarker != null) ((LayerManager) layerManagers.get(0)).getLayers().remove(waypointMarker);
	}

	/**
	 * Builds the share message from lastLocation, which must be non-null; the callers wrap the
	 * call in a try. DecimalFormat("#.######") keeps up to six decimals, so 45.12345678 becomes
	 * 45.123457. The comma is replaced because the default locale may use it as the decimal
	 * separator, and the same values feed the OpenStreetMap link with zoom 18.
	 */
	private String buildShareText() {
		String cGetLocation1 = getResources().getString(ResourceLookup.string("GetLocation1"));
		String sendBy = getResources().getString(ResourceLookup.string("sendBy"));
		String userAppName = getResources().getString(ResourceLookup.string("app_name"));
		String latitudeLabel = getResources().getString(ResourceLookup.string("gpsinfo_Latitude"));
		String longitudeLabel = getResources().getString(ResourceLookup.string("gpsinfo_Longitude"));

		NumberFormat formatter = new DecimalFormat("#.######");

		return cGetLocation1 + " \n\n " + latitudeLabel + " " + formatter.format(lastLocation.getLatitude()).replace(",", ".") + "\n\n " + longitudeLabel + " "
				+ formatter.format(lastLocation.getLongitude()).replace(",", ".") + "\n\n http://www.openstreetmap.org/?mlat="
				+ formatter.format(lastLocation.getLatitude()).replace(",", ".") + "&mlon="
				+ formatter.format(lastLocation.getLongitude()).replace(",", ".") + "#map=18/"
				+ formatter.format(lastLocation.getLatitude()).replace(",", ".") + "/"
				+ formatter.format(lastLocation.getLongitude()).replace(",", ".") + "\n\n " + sendBy + " " + userAppName;
	}

	/**
	 * Offers two choices when the device position lies outside the loaded map: share the position
	 * or centre the map. The click handler finds the choice by comparing the chosen label with
	 * each option string.
	 */
	private void showOutsideMapDialog(final MapFileInfo mapInfo) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		final String options[] = { getResources().getString(ResourceLookup.string("outsideLocation3")),
				getResources().getString(ResourceLookup.string("outsideLocation4")) };

		alertDialog.setTitle(getResources().getString(ResourceLookup.string("outsideLocation1")));

		alertDialog.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (options[arg1].equals(getResources().getString(ResourceLookup.string("outsideLocation2")))) {
					try {
						Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.example.cityguide"));
						startActivity(goToMarket);
					} catch (Exception e) {

						Intent i2 = new Intent(Intent.ACTION_VIEW);
						i2.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.cityguide"));
						startActivity(i2);
					}
				}
				if (options[arg1].equals(getResources().getString(ResourceLookup.string("outsideLocation3")))) {
					try {
						shareText(getResources().getString(ResourceLookup.string("SendSimpleEmail")), buildShareText());
					} catch (Exception ignore) {}
				}
				if (options[arg1].equals(getResources().getString(ResourceLookup.string("outsideLocation4")))) {
					centerMap(mapInfo);
				}
			}
		});
		alertDialog.show();
	}

	/**
	 * Re-adds route overlays after loadMap has destroyed and cleared all layers. The line and
	 * outline are added again as they are. The start and end pins are rebuilt at their old
	 * positions because stopAllLayers called onDestroy on the old ones. Instruction markers are
	 * removed and then rebuilt from currentRoute.
	 */
	private void refreshRouteLayers() {
		if (routeLine != null) {
			mapView.getLayerManager().getLayers().add(routeLine);
			mapView.getLayerManager().getLayers().add(routeOutline);
			// A pin is rebuilt only when its icon id was resolved; createPinMarker reads the
			// position from the old marker before the field is replaced.
			if (routeStartIcon != 0 && routeStartMarker != null) {
				((LayerManager) layerManagers.get(0)).getLayers().remove(routeStartMarker);
				routeStartMarker = createPinMarker(routeStartMarker.getLatLong(), routeStartIcon);
				if (routeStartMarker != null) ((LayerManager) layerManagers.get(0)).getLayers().add(routeStartMarker);
			}
			if (routeEndIcon != 0 && routeEndMarker != null) {
				((LayerManager) layerManagers.get(0)).getLayers().remove(routeEndMarker);
				routeEndMarker = createPinMarker(routeEndMarker.getLatLong(), routeEndIcon);
				if (routeEndMarker != null) ((LayerManager) layerManagers.get(0)).getLayers().add(routeEndMarker);
			}
			if (instructionMarkers != null) {
				for (int i = 0; i < instructionMarkers.size(); i++) {
					((LayerManager) layerManagers.get(0)).getLayers().remove((Layer) instructionMarkers.get(i));
				}
			}
			// The assignment inside the condition replaces instructionMarkers before its size is
			// checked, so the list always comes from the last successful route.
			if (currentRoute != null && (instructionMarkers = createInstructionMarkers(currentRoute)).size() > 0) {
				for (int i = 0; i < instructionMarkers.size(); i++) {
					((LayerManager) layerManagers.get(0)).getLayers().add((Layer) instructionMarkers.get(i));
				}
			}
		}
	}

	/**
	 * Chooses the start view in order: the position saved in onPause, the single top city when the
	 * database lists exactly one, or the centre of the map's bounding box. The last two use zoom
	 * 17, and any exception leaves the view where it was.
	 */
	private void centerMap(MapFileInfo mapInfo) {
		try {
			if (savedPosition != null) {
				mapView.getModel().mapViewPosition.setMapPosition(savedPosition);
			} else {
				ArrayList mapCityItems = GeoDatabase.loadTopCities(getMapDir(), currentMap.additional, baseActivity.mapLanguage);

				if (mapCityItems.size() == 1) {
					mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(
							((AddressItem) mapCityItems.get(0)).latitude, ((AddressItem) mapCityItems.get(0)).longitude), (byte) 17));
				} else {
					mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(mapInfo.boundingBox.getCenterPoint(), (byte) 17));
				}
			}
		} catch (Exception ignore) {}
	}

	/**
	 * Zoom in is allowed below level 19 and zoom out above level 8: at 19 only minus works, at 8
	 * only plus, and between them both do. A disabled plus button shows its pressed icon.
	 */
	private void updateZoomButtons(int zoomLevel) {
		boolean enableZoomIn = zoomLevel < 19;
		boolean enableZoomOut = zoomLevel > 8;

		zoomInButton.setEnabled(enableZoomIn);
		zoomOutButton.setEnabled(enableZoomOut);

		if (zoomInButton.isEnabled()) {
			try {
				zoomInButton.setImageResource(ResourceLookup.drawable("zoom_plus_translucent"));
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			try {
				zoomInButton.setImageResource(ResourceLookup.drawable("zoom_plus_pressed_translucent"));
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
			}
		}
		if (zoomOutButton.isEnabled()) {
			try {
				zoomOutButton.setImageResource(ResourceLookup.drawable("zoom_minus_translucent"));
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			try {
				zoomOutButton.setImageResource(ResourceLookup.drawable("zoom_minus_translucent"));
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the marker for a stored favorite. resourceIdentifier is a color index where 2 to 8
	 * select colors and any other value gives blue. The icon is raised by half its height so its
	 * bottom edge sits on the point. Tapping it opens a dialog to edit, share or delete the
	 * matching store entry.
	 */
	private Marker createFavoriteMarker(String description, LatLong geoPoint, int resourceIdentifier) {

		String iconName = "fav_blue";
		TextView tv = new TextView(activity);
		int txtBitmapId = 1;
		try {

			// Blue is resolved first so that txtBitmapId holds a usable id even if the colored
			// lookup after the switch throws.
			txtBitmapId = ResourceLookup.drawable("fav_blue");
			switch (resourceIdentifier) {
			case 2:
			{
				iconName = "fav_brown";
				break;
			}
			case 3:
			{

				iconName = "fav_green";
				break;
			}
			case 4:
			{

				iconName = "fav_orange";
				break;
			}
			case 5:
			{

				iconName = "fav_pink";
				break;
			}
			case 6:
			{

				iconName = "fav_purple";
				break;
			}
			case 7:
			{

				iconName = "fav_red";
				break;
			}
			case 8:
			{

				iconName = "fav_yellow";
				break;
			}
			default:
				break;
			}
			txtBitmapId = ResourceLookup.drawable(iconName);
		} catch (ResourceNotFoundException re) {
			re.printStackTrace();
		}
		Drawable drawable = getResources().getDrawable(txtBitmapId);
		ViewBitmapUtils.setBackground(tv, drawable);

		tempBitmap = ViewBitmapUtils.viewToBitmap(activity, tv);
		if (tempBitmap == null) return null;
		tempBitmap.incrementRefCount();
		Marker newMarker = new Marker(geoPoint, tempBitmap, 0, -tempBitmap.getHeight() / 2) {

			@Override
			public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY) {

				// A long press on the marker is consumed, so the map's route and favorite menu
				// does not open over it.
				return contains(thisXY, tapXY) ? true : false;

			}

			@Override
			public boolean onTap(LatLong tapLatLong, Point thisXY, Point tapXY) {
				if (contains(thisXY, tapXY))

				{
					// The store entry is found by exact double equality between the marker
					// position and the stored coordinates. Both come from the same stored values,
					// which loadFavorites and the dialog handlers pass through unchanged.
					List mapPois = favoriteStore.getFavorites(activity, currentMap.additional);
					if ( mapPois != null && mapPois.size() > 0) {
						for (int i = 0; i < mapPois.size(); i++) {

							// Both fields are set on each pass of the loop, and the dialog buttons
							// read them when clicked, so they refer to whichever favorite was
							// tapped last.
							selectedFavorite = (FavoriteItem) mapPois.get(i);
							selectedFavoriteMarker = this;
							if ((this.getLatLong().latitude == selectedFavorite.getLatitude())
									&& (this.getLatLong().longitude == selectedFavorite.getLongitude())) {

								if (lastLocation != null) {
									NumberFormat formatter = new DecimalFormat("#.##");
									Double distance = GeoDatabase.distanceMeters(lastLocation.getLatitude(),
											lastLocation.getLongitude(),
											this.getLatLong().latitude,
											this.getLatLong().longitude);
									String dist = formatter.format(distance) + " " + getResources().getString(ResourceLookup.string("l_meter_value"));
								}
								String text = selectedFavorite.getComment()
										+
										"\n " + getResources().getString(ResourceLookup.string("mp_added")) + ": " + selectedFavorite.getDate();

								final ImageView poiIcon = createFavoriteIcon();

								try {
									// Type 0 keeps the blue icon and tag 1 from
									// createFavoriteIcon. Any other type shows its color, with
									// unknown values shown in blue, and is stored as the tag so
									// that saving keeps the existing type.
									if (selectedFavorite.getType() != 0) {
										int imgId;
										switch (selectedFavorite.getType()) {

										case 2:
										{
											imgId = ResourceLookup.drawable("fav_brown");
											break;
										}
										case 3:
										{

											imgId = ResourceLookup.drawable("fav_green");
											break;
										}
										case 4:
										{

											imgId = ResourceLookup.drawable("fav_orange");
											break;
										}
										case 5:
										{

											imgId = ResourceLookup.drawable("fav_pink");
											break;
										}
										case 6:
										{

											imgId = ResourceLookup.drawable("fav_purple");
											break;
										}
										case 7:
										{

											imgId = ResourceLookup.drawable("fav_red");
											break;
										}
										case 8:
										{

											imgId = ResourceLookup.drawable("fav_yellow");
											break;
										}
										default: {

											imgId = ResourceLookup.drawable("fav_blue");
											break;
										}
										}
										poiIcon.setImageResource( imgId);
										poiIcon.setTag(selectedFavorite.getType());
									}
								} catch (ResourceNotFoundException re) {
									re.printStackTrace();
								}

								final EditText commentInput = new EditText(activity);
								final LatLong favPoi = new LatLong(selectedFavorite.getLatitude(), selectedFavorite.getLongitude());

								LinearLayout ll = new LinearLayout(activity);
								ll.setOrientation(LinearLayout.HORIZONTAL);
								final EditText colorLbl = new EditText(activity);
								colorLbl.setText(getResources().getString(ResourceLookup.string("fv_color")) + "  ");
								// Label fields are EditTexts made unfocusable, which keeps them
								// read-only inside the dialog.
								colorLbl.setFocusable(false);
								final EditText faveDate = new EditText(activity);
								faveDate.setText(getResources().getString(ResourceLookup.string("mp_added")) + " " + selectedFavorite.getDate());
								faveDate.setFocusable(false);
								ll.addView(colorLbl);
								ll.addView(poiIcon);

								commentInput.setHint(getResources().getString(ResourceLookup.string("mp_addcomment")));
								commentInput.setText(selectedFavorite.getComment());

								LinearLayout ll2 = new LinearLayout(activity);
								ll2.setOrientation(LinearLayout.VERTICAL);
								ll2.setPadding(10, 10, 10, 10);

								ll2.addView(ll);
								ll2.addView(commentInput);
								ll2.addView(faveDate);

								try {
									new AlertDialog.Builder(activity)
									.setIcon(getResources().getIdentifier("smartmaps", "drawable", activity.getPackageName()))
									.setTitle(getResources().getString(ResourceLookup.string("mp_favorites")))
									.setView(ll2)
									.setPositiveButton(getResources().getString(ResourceLookup.string("ok")), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											((LayerManager) layerManagers.get(0)).getLayers().remove(selectedFavoriteMarker);
											FavoriteItem newItem = new FavoriteItem();
											newItem.setMapName(currentMap.additional);
											String comment = "";
											// An empty comment falls back to the coordinates with
											// three decimals, so 48.85661 and 2.35222 become
											// "48.857, 2.352".
											if (commentInput.getText().toString().trim().length() > 0) {
												comment = commentInput.getText().toString().trim();
											} else {
												NumberFormat formatter = new DecimalFormat("#.000");
												comment = formatter.format(favPoi.latitude).replace(",", ".") + ", " + formatter.format(favPoi.longitude).replace(",", ".");
											}
											newItem.setComment(comment);
											newItem.setLatitude(favPoi.latitude);
											newItem.setLongitude(favPoi.longitude);
											// The date is reset to the time of the edit, not kept
											// from the original entry.
											newItem.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
											newItem.setType(Integer.valueOf(poiIcon.getTag().toString()));

											favoriteStore.updateFavorite(activity, newItem, selectedFavorite, currentMap.additional);
											((LayerManager) layerManagers.get(0)).getLayers().add(
													createFavoriteMarker(newItem.getComment(), favPoi, Integer.valueOf(poiIcon.getTag().toString()).intValue()));
										}
									})
									.setNeutralButton(getResources().getString(ResourceLookup.string("share")), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {

											NumberFormat formatter = new DecimalFormat("#.######");
											String currentLoc;
											try {
												// The neutral button shares the favorite's name and
												// its coordinates to six decimals, followed by the
												// app name.
												currentLoc = formatter.format(selectedFavorite.getLatitude()).replace(",", ".") + "," + formatter.format(selectedFavorite.getLongitude()).replace(",", ".") + ". "
														+ getResources().getString(ResourceLookup.string("sendBy")) + " " + getResources().getString(ResourceLookup.string("app_name"));

											} catch (Resources.NotFoundException nE) {
												nE.printStackTrace();
												currentLoc = "";
											}

											try {
												shareText(getResources().getString(ResourceLookup.string("bookmark_share_sms")), getResources().getString(ResourceLookup.string("bookmark_share_sms")) + " " + selectedFavorite.getComment() + ". " +
														getResources().getString(ResourceLookup.string("bookmark_share_coordinates")) + currentLoc );

											} catch (Resources.NotFoundException nE) {
												nE.printStackTrace();
											}
										}
									})
									.setNegativeButton(getResources().getString(ResourceLookup.string("mp_Delete")), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											for (LayerManager lm : ((ArrayList<LayerManager>) layerManagers)) {
												for (Layer lay : lm.getLayers()) {
													// Deletion removes the first Marker at exactly these
													// coordinates in each layer manager, then stops
													// iterating that manager because of the break, and
													// finally deletes the entry from the store.
													if (lay instanceof Marker && (lay.getPosition().latitude == selectedFavorite.getLatitude())
															&& (lay.getPosition().longitude == selectedFavorite.getLongitude())) {
														lm.getLayers().remove(lay);
														break;
													}
												}
											}
											favoriteStore.removeFavorite(activity, selectedFavorite, currentMap.additional);
										}
									}).show();
								} catch (Resources.NotFoundException nE) {
									nE.printStackTrace();
								}
								return false;
							}
						}
					}
					return false;
				}
				return false;
			}
		};
		return newMarker;
	}

	/**
	 * Rebuilds the whole map on every onStart: it lists the maps, clears the old layers and cache,
	 * creates the location tracker, opens the first map file, adds the tile layer, positions the
	 * view, and then adds the tracker, favorites and route overlays in that order. It also applies
	 * display preferences and starts loading the routing graph. Any Throwable is logged, and the
	 * progress bar is hidden in finally on every path.
	 */
	private void loadMap() {
		showProgress();
		try {
			if (favoriteStore == null) favoriteStore = HistoryManager.load(activity);
			ArrayList mapCityItems = GeoDatabase.listMapNames(getMapDir(), TownMapApplication.getMapFilter());
			mapCount = mapCityItems.size();

			// With no map present, the method leaves existing layers untouched and returns;
			// finally still hides the progress bar.
			if (mapCount == 0) return;

			currentMap = null;
			mapLayer = null;

			// Old layers are removed and destroyed, and cached tiles dropped, so nothing from the
			// previous map or theme is drawn.
			stopAllLayers();
			purgeTileCache();

			Drawable drawable;
			try {
				drawable = getResources().getDrawable(ResourceLookup.drawable("follow_cursor"));
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
				drawable = null;
			}
			if (drawable != null) {
				myLocationIcon = AndroidGraphicFactory.convertToBitmap(drawable);
			}
			// Without the position icon the tracker cannot be built, so loading stops here with no
			// tile layer added.
			if (myLocationIcon == null) return;

			if (PermissionUtils.hasLocationPermission(baseActivity)) {
				myLocation = new LocationTracker(baseActivity, (MapViewPosition) positionList.get(0), myLocationIcon, true, false);
				myLocation.setMinDistance(0);
				myLocation.setMinTime(0);
				Location location = null;
				// The last GPS fix is preferred; the network fix is used only when GPS gave none,
				// and if neither exists the previous myLatitude and myLongitude stay.
				if (myLocation.isGpsEnabled()) {
					location = myLocation.getLastGpsLocation();
					if (location != null) {
						myLatitude = location.getLatitude();
						myLongitude = location.getLongitude();
					}
				}
				if (myLocation.isNetworkEnabled()) {
					if (location == null) {
						Location networkLocation = myLocation.getLastNetworkLocation();
						if (networkLocation != null) {
							myLatitude = networkLocation.getLatitude();
							myLongitude = networkLocation.getLongitude();
						}
					} else {
						myLatitude = location.getLatitude();
						myLongitude = location.getLongitude();
					}
				}
				if (searchButton != null) searchButton.setVisibility(View.VISIBLE);
			}

			// The "language_map" preference "default" opens the file without a language. Any other
			// value passes that language to MapFile for labels. The file name is the first map's
			// additional value plus ".map".
			mapFile = !(prefs = PreferenceManager.getDefaultSharedPreferences(activity)).getString("language_map", "default").equals("default") ? new MapFile(
					getMapFile(((AddressItem) mapCityItems.get(0)).additional + ".map"), prefs.getString(
							"language_map", "default")) : new MapFile(getMapFile(((AddressItem) mapCityItems.get(0)).additional + ".map"));

			baseActivity.mapLanguage = prefs.getString("language_map", "default");
			dataStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
			dataStore.addMapDataStore(mapFile, false, false);

			currentMap = (AddressItem) mapCityItems.get(0);

			mapLayer = createTileLayer(tileCache, (MapViewPosition) positionList.get(0), dataStore, this.createRenderTheme(), false, true);

			((LayerManager) layerManagers.get(0)).getLayers().add(mapLayer);

			MapFileInfo mapInfo = mapFile.getMapFileInfo();
			// A known position inside the map's bounds opens the view there at zoom 18. Outside
			// the bounds, the user is offered the outside-map choices and the map is centred.
			// Without a position the map is only centred. Each case applies only when no position
			// was saved in onPause.
			if (myLatitude != 0.0) {

				LatLong ll = new LatLong(myLatitude, myLongitude);
				if (!mapInfo.boundingBox.contains(ll)) {
					if (savedPosition == null) {
						showOutsideMapDialog(mapInfo);
						centerMap(mapInfo);
					}
				} else {
					if (savedPosition == null) {
						mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(myLatitude, myLongitude), (byte) 18));
					}
				}
			} else {

				if (savedPosition == null) {
					centerMap(mapInfo);
				}
			}

			// The tracker is added after the tile layer so its icon draws above the tiles.
			if (PermissionUtils.hasLocationPermission(baseActivity)) {
				((LayerManager) layerManagers.get(0)).getLayers().add(myLocation);
				myLocation.enableMyLocation(false);
			}

			// Favorites come before refreshRouteLayers because loadFavorites removes every Marker
			// layer; route pins and instruction markers are then added back on top.
			loadFavorites();

			refreshRouteLayers();

			mapView.getMapScaleBar().setVisible(false);

			if (TownMapApplication.isSoftwareRenderingRequired()) mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			boolean showZoom = prefs.getBoolean("is_showzoombuttons", true);
			if (!showZoom) {
				zoomInButton.setVisibility(View.INVISIBLE);
				zoomOutButton.setVisibility(View.INVISIBLE);
			} else {
				zoomInButton.setVisibility(View.VISIBLE);
				zoomOutButton.setVisibility(View.VISIBLE);
			}

			// Keeping the screen on also takes a partial wake lock. It is taken at each start and
			// released when the preference is turned off, in onStop, or in onDestroy.
			if (prefs.getBoolean("is_keepscreenon", true)) {
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				try {
					if (wakeLock == null) {
						PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
						wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
						wakeLock.acquire();
					}
				} catch (Exception e) {}
			} else {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				try {
					if (wakeLock != null) {
						wakeLock.release();
						wakeLock = null;
					}
				} catch (Exception e) {}
			}

			if (prefs.getBoolean("is_center_position", false)) {
				myLocation.setCenterOnLocation(true);
			}

			// The preference is stored as a string; "1.5", for example, draws map labels at 1.5
			// times the default size, and the default factor leaves the text scale unchanged.
			float userScaleFactor = Float.valueOf(prefs.getString("settextmapsize_vector", "1.0"));
			if (userScaleFactor != DisplayModel.getDefaultUserScaleFactor()) mapLayer.setTextScale(userScaleFactor);

			// The saved position is used once: it is applied only for the same map id and cleared
			// in both branches.
			if (savedPosition != null) {
				if (savedMapId.equals(currentMap.additional)) {
					if (positionList != null && positionList.get(0) != null) ((MapViewPosition) positionList.get(0)).setMapPosition(savedPosition);
					savedPosition = null;
				} else {
					savedPosition = null;
				}
			}
			startGraphLoading();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			hideProgress();
		}
	}

	/**
	 * Shown when a permission request ends with any denial. The positive button opens this app's
	 * details screen in system settings with request code 123, and the dialog cannot be cancelled
	 * by tapping outside it.
	 */
	private void showLocationServicesDialog() {

		try {
			String locationServiceDisabledHeader = getResources().getString(ResourceLookup.string("location_services_disabled_header"));
			String locationServiceDisabledMessage = getResources().getString(ResourceLookup.string("location_services_disabled_message"));
			String errorMsg = locationServiceDisabledHeader + ". " + locationServiceDisabledMessage;
			final String packageName = baseActivity.getPackageName();

			new AlertDialog.Builder(activity).setIcon(ResourceLookup.drawable("smartmaps"))
			.setTitle(ResourceLookup.string("onboarding_storage_permissions_title"))
			.setMessage(errorMsg)
			.setPositiveButton(ResourceLookup.string("action_settings"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", packageName, null);
					intent.setData(uri);
					startActivityForResult(intent, 123);
				}
			}).setNegativeButton(ResourceLookup.string("dialog_exit"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			}).setCancelable(false).show();

		} catch (Exception e) {}
	}

	/**
	 * Marker for route pins: the bitmap is raised by half its height so its bottom edge marks the
	 * point. A 48 px tall pin gets a y offset of -24.
	 */
	private Marker createPinMarker(LatLong geoPoint, int resourceIdentifier) {
		Drawable drawable = getResources().getDrawable(resourceIdentifier);
		Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);

		int pinCoordx = 0;
		int pinCoordy = -bitmap.getHeight() / 2;
		return new Marker(geoPoint, bitmap, pinCoordx, pinCoordy);
	}

	/**
	 * Sizes the tile cache from the first map view's tile size, the screen ratio and the frame
	 * buffer overdraw factor. The final true makes the cache persistent under the id from
	 * getPersistableId, so tiles can survive restarts.
	 */
	protected void initMapViews() {
		tileCache = AndroidUtil.createTileCache(activity, getPersistableId(),
				((MapView) mapViews.get(0)).getModel().displayModel.getTileSize(), getScreenRatio(),
				((MapView) mapViews.get(0)).getModel().frameBufferModel.getOverdrawFactor(), true);
	}

	/**
	 * Removes each layer from its manager and calls onDestroy on it, so the removed layers must
	 * not be added again; refreshRouteLayers recreates the route markers for that reason.
	 */
	protected void stopAllLayers() {
		for (LayerManager lm : (ArrayList<LayerManager>) layerManagers) {
			for (Layer layer : lm.getLayers()) {
				lm.getLayers().remove(layer);
				layer.onDestroy();
			}
		}
	}

	protected void destroyPositions() {
		for (MapViewPosition position : (ArrayList<MapViewPosition>) positionList) {
			position.destroy();
		}
	}

	protected void destroyMapViews() {
		for (MapView map : (ArrayList<MapView>) mapViews) {
			map.destroy();
		}
		// The position observer is removed after the views are destroyed; it was created in
		// initObservers, which must therefore have run.
		positionObserver.removeObserver();
	}

	protected void purgeTileCache() {
		tileCache.purge();
	}

	protected File getMapFile(String fileName) {
		return new File(getMapDir(), fileName);
	}

	/**
	 * Creates favoriteStore if needed, because the map directory is its path.
	 */
	public final File getMapDir() {
		if (favoriteStore == null) favoriteStore = HistoryManager.load(activity);
		mapDirPath = String.valueOf(favoriteStore.path);
		return new File(mapDirPath);
	}

	/**
	 * The class's simple name serves as the on-disk id of the persistent tile cache.
	 */
	protected String getPersistableId() {
		return getClass().getSimpleName();
	}

	/**
	 * Loads the theme from the app's assets and falls back to the built-in osmarender theme on any
	 * exception, logging the failure.
	 */
	public XmlRenderTheme createRenderTheme() {
		try {
			return new AssetsRenderTheme(baseActivity.getAssets(), "", "renderthemes/osmarender.xml", null);
		} catch (Exception e) {
			TraceLog.log("ImprovedMapFragment.getRenderTheme", "Render theme failure " + e.toString());
			return InternalRenderTheme.OSMARENDER;
		}
	}

	protected float getScreenRatio() {
		return 1.0f;
	}

	/**
	 * Loads the routing graph only when a "graph" directory exists under the map directory.
	 * GraphHopper loads it on a background thread in read-only mobile mode with contraction
	 * hierarchies off. onPostExecute then finishes the task and sets graphReady on the UI thread.
	 * loadGraph always returns null, so the Path passed to onGraphReady is null.
	 */
	void startGraphLoading() {
		try {
			if (new File(getMapDir() + "/graph").exists()) {
				new BackgroundTask() {
					@Override
					protected Object doWork(Object[] params) {
						return loadGraph((Void[]) params);
					}

					protected void onGraphReady(Path path) {
						finish();
						onGraphLoaded();
					}

					protected Path loadGraph(Void... v) {
						GraphHopper hopper = new GraphHopper().forMobile();
						hopper.setCHEnabled(false);
						hopper.setAllowWrites(false);
						hopper.load(getMapDir() + "/graph");
						// A previously loaded graph is closed before the new one replaces the
						// field.
						if (graphHopper != null) graphHopper.close();
						graphHopper = hopper;
						return null;
					}

					@Override
					protected void onPostExecute(Object result) {
						onGraphReady((Path) result);
					}
				}.execute(new Void[0]);
			}
		} catch (AssertionError e) {
			e.printStackTrace();
		}
	}

	public void onRouteDataChanged() {
		updateGpsInfo();
	}

	public void onMapRefresh() {
		updateMyPlaceVisibility();
	}

	/**
	 * A null location resets the position to 0, which means unknown, and hides the share button. A
	 * real fix is stored in lastLocation before updateMyPlaceVisibility runs, because the accuracy
	 * check reads that field.
	 */
	public void onLocationChanged(Location location) {
		if (location == null) {
			myLatitude = 0;
			myLongitude = 0;
			if (infoButton != null) infoButton.setVisibility(View.INVISIBLE);
		} else {
			lastLocation = location;
			updateMyPlaceVisibility();
			myLatitude = location.getLatitude();
			myLongitude = location.getLongitude();
		}
	}

	/**
	 * Asks for a favorite at point and prefills the comment with the name of the first POI found
	 * near it. The POI search box takes its longitude half-width from cos(latitude): at latitude
	 * 60 the cosine is 0.5, 10 / (0.5 × 6.378E06) is about 3.136e-6 radians, or about 1.797e-4
	 * degrees. The bounds go to loadPoisInArea as north, south, east, west.
	 */
	public void showAddFavoriteDialog(final LatLong point) {
		double latitude = point.latitude;
		double longitude = point.longitude;
		// Degree offsets of a box of about 10 m around the point
		double lonDelta = Math.asin(10.0 / (Math.cos(latitude * Math.PI / 180.0) * 6.378E06)) * 180.0 / Math.PI;
		double latDelta = Math.asin(1.5678896205707118e-06) * 180.0 / Math.PI;
		String mapName = currentMap.additional;
		ArrayList places = GeoDatabase.loadPoisInArea(getMapDir(), point.latitude, point.longitude, mapName,
				getResources().getConfiguration().locale.getLanguage(), latitude + latDelta, latitude - latDelta,
				longitude + lonDelta, longitude - lonDelta);

		final EditText message = new EditText(activity);
		message.setHint(getResources().getString(ResourceLookup.string("mp_addcomment")));
		if (places.size() > 0) {
			message.setText(((AddressItem) places.get(0)).name);
		}
		final ImageView poiIcon = createFavoriteIcon();
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		EditText colorLbl = new EditText(activity);
		colorLbl.setText(getResources().getString(ResourceLookup.string("fv_color")) + " ");
		colorLbl.setFocusable(false);
		ll.addView(colorLbl);
		ll.addView(poiIcon);
		LinearLayout ll2 = new LinearLayout(activity);
		ll2.setOrientation(LinearLayout.VERTICAL);
		ll2.addView(ll);
		ll2.addView(message);
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setView(ll2);
		alert.setIcon(activity.getResources().getIdentifier("smartmaps", "drawable", activity.getPackageName()));
		alert.setTitle(getResources().getString(ResourceLookup.string("mp_favorites")));
		alert.setMessage(getResources().getString(ResourceLookup.string("mp_addfavoritestext")));
		// Saving uses the same rules as editing: a trimmed comment or three-decimal coordinates,
		// the current date and the palette tag as type. The new marker is added only when it could
		// be built.
		alert.setPositiveButton(getResources().getString(ResourceLookup.string("mp_addfavorites")), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				FavoriteItem newItem = new FavoriteItem();
				newItem.setMapName(currentMap.additional);
				String comment;
				if (message.getText().toString().trim().length() > 0) {
					comment = message.getText().toString().trim();
				} else {
					NumberFormat formatter = new DecimalFormat("#.000");
					comment = formatter.format(point.latitude).replace(",", ".") + ", " + formatter.format(point.longitude).replace(",", ".");
				}
				newItem.setComment(comment);
				newItem.setLatitude(point.latitude);
				newItem.setLongitude(point.longitude);
				newItem.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				newItem.setType((Integer) poiIcon.getTag());
				favoriteStore.addFavorite(activity, newItem, currentMap.additional);
				Marker newFavoriteMarker = createFavoriteMarker(newItem.getComment(), point, (Integer) poiIcon.getTag());
				if (newFavoriteMarker != null) ((LayerManager) layerManagers.get(0)).getLayers().add(newFavoriteMarker);
			}
		});
		alert.setNegativeButton(getResources().getString(ResourceLookup.string("cancel")), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	/**
	 * Opens a two-item menu, route and favorite, at the long-pressed point, and always consumes
	 * the press. If lastLocation is known and both it and the tap lie inside the map bounds,
	 * routeFrom becomes the current position and the route item reads "to here", so one long press
	 * routes from the device to the tap. Otherwise the first route choice sets the start and a
	 * second long press sets the end.
	 */
	protected boolean onMapLongPress(final LatLong tapLatLong, Point thisXY, Point tapXY) {
		// Placeholder titles and -1 icons remain when a resource lookup fails, so the menu can
		// still be shown.
		String routeTitle = "1", favoriteTitle = "2";
		String carTitle = "", bikeTitle = "", footTitle = "";
		int routeIcon = -1, favoriteIcon = -1, carIcon = -1, bikeIcon = -1, footIcon = -1;
		if (routeInfoMarker != null)
			((LayerManager) layerManagers.get(0)).getLayers().remove(routeInfoMarker);

		if (lastLocation != null && mapLayer.getMapDataStore().boundingBox().contains(tapLatLong)
				&& mapLayer.getMapDataStore().boundingBox().contains(new LatLong(lastLocation.getLatitude(), lastLocation.getLongitude()))) {

			routeFrom = new LatLong(lastLocation.getLatitude(), lastLocation.getLongitude());
			// An existing end pin means a route is on screen; it is cleared because a new route
			// from the current position is about to start.
			if (routeEndMarker != null) {
				clearRouteMarkers();
			}
		}

		try {
			favoriteTitle = getResources().getString(ResourceLookup.string("add_to_bookmarks"));

			routeTitle = getResources().getString(ResourceLookup.string("p2p_from_here"));
			if (routeFrom != null) {
				routeTitle = getResources().getString(ResourceLookup.string("p2p_to_here"));
			}

			routeIcon = ResourceLookup.drawable("btn_route");
			favoriteIcon = ResourceLookup.drawable("btn_favorites");
			carTitle = getResources().getString(ResourceLookup.string("route_profile_car"));
			bikeTitle = getResources().getString(ResourceLookup.string("route_profile_bike"));
			footTitle = getResources().getString(ResourceLookup.string("route_profile_foot"));
			carIcon = ResourceLookup.drawable("btn_car");
			bikeIcon = ResourceLookup.drawable("btn_bike");
			footIcon = ResourceLookup.drawable("btn_walking");
		} catch (ResourceNotFoundException ae) {
			ae.printStackTrace();
		}
		String[] itemList = new String[] { routeTitle, favoriteTitle };
		final Integer[] image_id = new Integer[] { routeIcon, favoriteIcon };
		IconListAdapter adapter = new IconListAdapter(getActivity(), itemList, image_id);

		String[] profileList = new String[] { carTitle, bikeTitle, footTitle };
		Integer[] image_id2 = new Integer[] { carIcon, bikeIcon, footIcon };

		IconListAdapter profileAdapter = new IconListAdapter(getActivity(), profileList, image_id2);

		AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
		mAlertDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 1) {
					showAddFavoriteDialog(tapLatLong);
				}
				if (which == 0) {
					Layers overLays = mapView.getLayerManager().getLayers();

					try {
						routeEndIcon = ResourceLookup.drawable("routing_end");
						routeStartIcon = ResourceLookup.drawable("routing_start");
						waitIcon = ResourceLookup.drawable("wait");
					} catch (ResourceNotFoundException e) {
						e.printStackTrace();
					}


					// With a start and no end the tap becomes the destination. If the graph has
					// not loaded, the start is dropped and the user must choose again.
					if (routeFrom != null && routeTo == null) {
						if (!graphReady) {
							Toast.makeText(activity, "Loading graph. Preparation still in progress...", Toast.LENGTH_LONG).show();
							clearRouteMarkers();
							routeFrom = null;
							return;
						}
						routeTo = tapLatLong;

						if (routeEndIcon != 0) {
							routeEndMarker = createPinMarker(tapLatLong, routeEndIcon);
							if (routeEndMarker != null) overLays.add(routeEndMarker);
						}

						if (waitIcon != 0) {
							// The wait icon is placed at the current map centre and is removed by
							// calculateRoute once a route is shown or cleared on failure.
							waypointMarker = createCenteredIconMarker(((MapViewPosition) positionList.get(0)).getCenter(), waitIcon);
							((LayerManager) layerManagers.get(0)).getLayers().add(waypointMarker);
						}

						// The profile defaults to car; only the exact values "Bike" and "Foot" of
						// "route_profile" change it.
						routeProfile = TravelMode.CAR;
						prefs = PreferenceManager.getDefaultSharedPreferences(activity);
						String setting = prefs.getString("route_profile", "Car");
						if (setting.equals("Bike")) {
							routeProfile = TravelMode.BIKE;
						}
						if (setting.equals("Foot")) {
							routeProfile = TravelMode.FOOT;
						}

						calculateRoute(routeFrom.latitude, routeFrom.longitude, routeTo.latitude, routeTo.longitude);

					} else {
						// Any other state starts a fresh selection at the tapped point and removes
						// the previous route overlays.
						routeFrom = tapLatLong;
						routeTo = null;
						clearRouteMarkers();

						if (routeStartIcon != 0) {
							routeStartMarker = createPinMarker(routeFrom, routeStartIcon);
							if (routeStartMarker != null) overLays.add(routeStartMarker);
						}
					}
				}
			}
		});
		mAlertDialog.create().show();

		return true;
	}

	public void onSearchCleared(String address) {
		updateMyPlaceVisibility();
	}

	public void onSearchDismissed(String address) {
		updateMyPlaceVisibility();
	}

	/**
	 * The progress bar is null until onCreateView has found it, so both helpers return quietly
	 * before then.
	 */
	public void showProgress() {
		if (progressBar == null) return;
		if ((progressBar.isShowing() == false)) {
			progressBar.show();
		}
	}

	public void hideProgress() {
		if (progressBar == null) return;
		progressBar.hide();
	}

	/**
	 * Does nothing unless measuring mode is on. The first tap places a start pin. Each later tap
	 * adds the distance from the previous point, then replaces the red line through all points and
	 * the distance label at the new point. For taps 300 m and 450 m apart the total is 750 m,
	 * shown as "0.75 km", or with the factor 0.00062137 as "0.466" followed by the unit value.
	 */
	public void addMeasurePoint(LatLong tapLatLong) {
		if (measuring) {
			if (measurePoints == null) {
				measurePoints = new ArrayList();
			}
			measurePoints.add(tapLatLong);

			if (measurePoints.size() > 1) {
				if (measureLine != null)
					((LayerManager) layerManagers.get(0)).getLayers().remove(measureLine);
				if (measureEndMarker != null)
					((LayerManager) layerManagers.get(0)).getLayers().remove(measureEndMarker);

				measureDistance += GeoDatabase.distanceMeters(((LatLong) measurePoints.get(measurePoints.size() - 2)).latitude,
						((LatLong) measurePoints.get(measurePoints.size() - 2)).longitude, tapLatLong.latitude, tapLatLong.longitude);

				Paint paint = ViewBitmapUtils.createStrokePaint(AndroidGraphicFactory.INSTANCE.createColor(255, 0, 0, 255), 4, Style.STROKE);
				measureLine = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
				List<LatLong> latLongs = measureLine.getLatLongs();
				for (int i = 0; i < measurePoints.size(); i++) {
					latLongs.add((LatLong) measurePoints.get(i));
				}
				((LayerManager) layerManagers.get(0)).getLayers().add(measureLine);
				TextView tv = new TextView(activity);
				try {
					ViewBitmapUtils.setBackground(tv, getResources().getDrawable(ResourceLookup.drawable("balloon_overlay_unfocused")));
				} catch (ResourceNotFoundException re) {
					re.printStackTrace();
				}
				tv.setGravity(Gravity.CENTER);
				tv.setMaxEms(20);
				tv.setTextSize(15);
				tv.setTextColor(Color.BLACK);

				NumberFormat nf = new DecimalFormat("#.###");
				// prefs is set by loadMap, which runs in onStart before the map can be tapped.
				String mUnits = prefs.getString("measure_unit", "km");

				// Units other than "km" use the mile factor, and the label shows the preference
				// value itself as the unit.
				double unitFactor = 0.00062137;
				if (mUnits.equals("km")) unitFactor = 0.001;
				else unitFactor = 0.00062137;

				tv.setText(nf.format(measureDistance * unitFactor) + " " + mUnits);
				tempBitmap = ViewBitmapUtils.viewToBitmap(activity, tv);
				if (tempBitmap == null) return;
				tempBitmap.incrementRefCount();
				measureEndMarker = new Marker(tapLatLong, tempBitmap, 0, -tempBitmap.getHeight() / 2) {};
				((LayerManager) layerManagers.get(0)).getLayers().add(measureEndMarker);

			} else {
				TextView tv = new TextView(activity);
				try {
					ViewBitmapUtils.setBackground(tv, getResources().getDrawable(ResourceLookup.drawable("bluepin")));
				} catch (ResourceNotFoundException re) {
					re.printStackTrace();
				}
				tempBitmap = ViewBitmapUtils.viewToBitmap(activity, tv);
				if (tempBitmap == null) return;
				tempBitmap.incrementRefCount();
				measureStartMarker = new Marker(tapLatLong, tempBitmap, 0, -tempBitmap.getHeight() / 2);
				((LayerManager) layerManagers.get(0)).getLayers().add(measureStartMarker);
			}
		}
	}

	/**
	 * The position observer can report changes from a non-UI thread, so button updates are posted
	 * to the map view in that case.
	 */
	public void onZoomChanged(final int zoomLevel) {
		if (AndroidUtil.currentThreadIsUiThread()) {
			updateZoomButtons(zoomLevel);
		} else {
			mapView.post(new Runnable() {
				public void run() {
					updateZoomButtons(zoomLevel);

				}
			});
		}
	}

	public void openDrawer() {
		drawerLayout.openDrawer(Gravity.LEFT);
	}

	/**
	 * Moves the map to the point at zoom 19 and places a balloon with the message there. Tapping
	 * the balloon offers to save it as a favorite prefilled with the message. Saving replaces the
	 * balloon with a favorite marker, and cancelling removes it.
	 */
	void showPlaceMarker(final String message, double latitude, double longitude) {
		final MapPosition mapPosition = new MapPosition(new LatLong(latitude, longitude), (byte) 19);
		mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
		TextView tv = new TextView(activity);
		try {
			ViewBitmapUtils.setBackground(tv, getResources().getDrawable(ResourceLookup.drawable("balloon_overlay_unfocused")));
		} catch (ResourceNotFoundException re) {
			re.printStackTrace();
		}
		tv.setGravity(Gravity.CENTER);
		tv.setMaxEms(20);
		tv.setTextSize(15);
		tv.setTextColor(Color.BLACK);

		tv.setText(message);
		tempBitmap = ViewBitmapUtils.viewToBitmap(activity, tv);
		if (tempBitmap == null) return;
		tempBitmap.incrementRefCount();
		placeMarker = new Marker(mapPosition.latLong, tempBitmap, 0, -tempBitmap.getHeight() / 2) {
			@Override
			public boolean onLongPress(LatLong tapPos, Point layerXY, Point tapXY) {
				if (contains(layerXY, tapXY)) {
					return true;
				}
				return false;
			}

			@Override
			public boolean onTap(LatLong tapPos, Point layerXY, Point tapXY) {
				if (contains(layerXY, tapXY)) {

					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					final LatLong favPoi = mapPosition.latLong;

					final EditText commentInput = new EditText(activity);
					LinearLayout ll = new LinearLayout(activity);
					ll.setOrientation(LinearLayout.HORIZONTAL);
					final ImageView poiIcon = createFavoriteIcon();
					final EditText colorLbl = new EditText(activity);

					colorLbl.setText(getResources().getString(ResourceLookup.string("fv_color")) + "  ");
					colorLbl.setFocusable(false);
					ll.addView(colorLbl);
					ll.addView(poiIcon);
					commentInput.setHint(getResources().getString(ResourceLookup.string("mp_addcomment")));
					commentInput.setText(message);
					LinearLayout ll2 = new LinearLayout(activity);
					ll2.setOrientation(LinearLayout.VERTICAL);
					ll2.addView(ll);
					ll2.addView(commentInput);
					alert.setView(ll2);

					alert.setIcon(activity.getResources().getIdentifier("smartmaps", "drawable", activity.getPackageName()));
					alert.setTitle(getResources().getString(ResourceLookup.string("mp_favorites")));
					alert.setMessage(getResources().getString(ResourceLookup.string("mp_addfavoritestext")));

					alert.setPositiveButton(getResources().getString(ResourceLookup.string("mp_addfavorites")), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							FavoriteItem newItem = new FavoriteItem();
							newItem.setMapName(currentMap.additional);
							String comment = "";
							if (commentInput.getText().toString().trim().length() > 0) {
								comment = commentInput.getText().toString().trim();
							} else {
								NumberFormat formatter = new DecimalFormat("#.000");
								comment = formatter.format(favPoi.latitude).replace(",", ".") + ", " + formatter.format(favPoi.longitude).replace(",", ".");
							}
							newItem.setComment(comment);
							newItem.setLatitude(favPoi.latitude);
							newItem.setLongitude(favPoi.longitude);
							newItem.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
							newItem.setType((Integer) poiIcon.getTag());

							favoriteStore.addFavorite(activity, newItem, currentMap.additional);
							Marker newFavoriteMarker = createFavoriteMarker(newItem.getComment(), favPoi, (Integer) poiIcon.getTag());
							if (newFavoriteMarker != null) ((LayerManager) layerManagers.get(0)).getLayers().add(newFavoriteMarker);
							((LayerManager) layerManagers.get(0)).getLayers().remove(placeMarker);
						}
					});
					alert.setNegativeButton(getResources().getString(ResourceLookup.string("cancel")), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							((LayerManager) layerManagers.get(0)).getLayers().remove(placeMarker);
						}
					});

					alert.show();
				}
				return false;
			}
		};
		((LayerManager) layerManagers.get(0)).getLayers().add(placeMarker);
	}

	/**
	 * Shows a search selection, using the most specific item given: a POI at zoom 18 with a
	 * balloon, a street at zoom 17, or a city at zoom 12. currentMap switches only when both map
	 * ids are non-null and differ.
	 */
	void showSearchResult(AddressItem mapItem, AddressItem cityItem, AddressItem streetItem, AddressItem poiItem) {
		selectedMapItem = mapItem;
		cityPoint = cityItem;
		streetPoint = streetItem;
		poiPoint = poiItem;

		if (mapItem.additional != null && (currentMap.additional != null && !mapItem.additional.equals(currentMap.additional)) ) {
			currentMap = mapItem;
		}

		if (poiItem != null) {
			MapPosition mapPosition = new MapPosition(new LatLong(poiItem.latitude, poiItem.longitude), (byte) 18);
			mapView.getModel().mapViewPosition.setMapPosition(mapPosition);

			TextView tv = new TextView(activity);
			try {
				ViewBitmapUtils.setBackground(tv, getResources().getDrawable(ResourceLookup.drawable("balloon_overlay_unfocused")));
			} catch (ResourceNotFoundException re) {
				re.printStackTrace();
			}
			tv.setGravity(Gravity.CENTER);
			tv.setMaxEms(20);
			tv.setTextSize(15);
			tv.setTextColor(Color.BLACK);
			// The balloon text combines the street and POI names, so a POI result is expected to
			// come with its street.
			tv.setText(streetItem.name + " ," + poiItem.name);
			tempBitmap = ViewBitmapUtils.viewToBitmap(activity, tv);
			if (tempBitmap == null) return;
			tempBitmap.incrementRefCount();
			Marker poiMarker = new Marker(mapPosition.latLong, tempBitmap, 0, -tempBitmap.getHeight() / 2) {
				@Override
				public boolean onLongPress(LatLong tapPos, Point layerXY, Point tapXY) {
					if (contains(layerXY, tapXY)) {
						return true;
					}
					return false;
				}

				@Override
				public boolean onTap(LatLong tapPos, Point layerXY, Point tapXY) {
					// Tapping the balloon removes it, and returning false lets the tap continue to
					// lower layers.
					if (contains(layerXY, tapXY)) {
						((LayerManager) layerManagers.get(0)).getLayers().remove(this);
					}
					return false;
				}
			};
			((LayerManager) layerManagers.get(0)).getLayers().add(poiMarker);
		} else if (streetItem != null) {
			MapPosition mapPosition = new MapPosition(new LatLong(streetItem.latitude, streetItem.longitude), (byte) 17);
			mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
		} else if (cityItem != null) {
			MapPosition mapPosition = new MapPosition(new LatLong(cityItem.latitude, cityItem.longitude), (byte) 12);
			mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
		}
	}

	public void onSearchCanceled() {}

	public void onSearchStateChanged(boolean enabled) {}

	/**
	 * Removes the measuring overlays, shows the measure button again and resets all measuring
	 * state. onPause and ActivateMeasure call it.
	 */
	public void stopMeasure() {
		if (measureLine != null) ((LayerManager) layerManagers.get(0)).getLayers().remove(measureLine);
		if (measureEndMarker != null) ((LayerManager) layerManagers.get(0)).getLayers().remove(measureEndMarker);
		if (measureStartMarker != null) ((LayerManager) layerManagers.get(0)).getLayers().remove(measureStartMarker);

		if (measureButton != null) measureButton.setVisibility(View.VISIBLE);
		if (measureClearButton != null) measureClearButton.setVisibility(View.GONE);

		measuring = false;
		measurePoints = null;
		measureLine = null;
		measureDistance = 0;
		measureEndMarker = null;
		measureStartMarker = null;
	}

	/**
	 * When "is_showfavorites" is on (default true), removes every Marker layer from the first
	 * layer manager and adds one marker per stored favorite of the current map. Route pins are
	 * among the removed markers, which is why loadMap calls refreshRouteLayers afterwards.
	 */
	public void loadFavorites() {
		if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_showfavorites", true)) {

			for (Layer lay : ((LayerManager) layerManagers.get(0)).getLayers()) {
				if (lay instanceof Marker) {
					Marker mm = (Marker) lay;
					((LayerManager) layerManagers.get(0)).getLayers().remove(mm);
				}
			}

			List mapPois = favoriteStore.getFavorites(activity, currentMap.additional);
			if (mapPois != null && mapPois.size() > 0) {
				for (int i = 0; i < mapPois.size(); i++) {
					int markType = ((FavoriteItem) mapPois.get(i)).getType();
					// Type 0 is stored for favorites saved without a color and is shown as blue.
					if (markType == 0) markType = 1;
					// Entries holding a drawable id instead of a color index are mapped back to the index
					if (markType > 8) {
						if (markType == 2130837723)
						markType = 1;
						if (markType == 2130837725)
						markType = 2;
						if (markType == 2130837727)
						markType = 3;
						if (markType == 2130837729)
						markType = 4;
						if (markType == 2130837731)
						markType = 5;
						if (markType == 2130837733)
						markType = 6;
						if (markType == 2130837735)
						markType = 7;
						if (markType == 2130837737)
						markType = 8;
					}
					// A null result from createFavoriteMarker is passed straight to add; the add
					// in showAddFavoriteDialog checks for null first.
					LatLong poiPoint = new LatLong(((FavoriteItem) mapPois.get(i)).getLatitude(), ((FavoriteItem) mapPois.get(i)).getLongitude());
					((LayerManager) layerManagers.get(0)).getLayers().add(
							createFavoriteMarker(((FavoriteItem) mapPois.get(i)).getComment(), poiPoint, markType));
				}
			}
		}
	}

	/**
	 * Builds the GPS info dialog and looks up its text views. Each group of lookups has its own
	 * try, so a missing id leaves only that group's fields null. The exit button stops the
	 * tracker's GPS info updates, which showDialogIfNeeded turns on.
	 */
	protected void createGpsDialog() {

		gpsDialog = new Dialog(activity, android.R.style.Theme_Translucent);
		gpsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		gpsDialog.setCancelable(true);
		try {
			gpsDialog.setContentView(ResourceLookup.layout("gpsinfo"));
		} catch (ResourceNotFoundException re) {
			re.printStackTrace();
		}
		try {
			latitudeText = (TextView) gpsDialog.findViewById(ResourceLookup.id("latitudeText"));
			longitudeText = (TextView) gpsDialog.findViewById(ResourceLookup.id("longitudeText"));
			speedText = (TextView) gpsDialog.findViewById(ResourceLookup.id("speedText"));
		} catch (ResourceNotFoundException re) {
			re.printStackTrace();
		}
		try {
			qualityText = (TextView) gpsDialog.findViewById(ResourceLookup.id("qualityText"));
			satsTotalText = (TextView) gpsDialog.findViewById(ResourceLookup.id("satsTotalText"));
			satsUsedText = (TextView) gpsDialog.findViewById(ResourceLookup.id("satsUsedText"));
			exitButton = (Button) gpsDialog.findViewById(ResourceLookup.id("btnExit"));
		} catch (ResourceNotFoundException re) {
			re.printStackTrace();
		}
		if (exitButton != null) {
			exitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					gpsDialog.dismiss();
					if (myLocation != null) myLocation.setGpsInfoUpdates(false);
				}
			});
		}
	}

	/**
	 * Sends plain text through the system chooser with the given subject. FLAG_ACTIVITY_NEW_TASK
	 * is added to the chooser, and a missing handler or any other failure is ignored.
	 */
	public void shareText(String subject, String text) {
		try {
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			try {
				Intent chooser = Intent.createChooser(intent, getResources().getString(ResourceLookup.string("UniversChooser")));
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(chooser);
			} catch (ActivityNotFoundException e) {
			}
		} catch (Exception ex) {}
	}

	/**
	 * Finds a route on a background thread and draws it on the UI thread. Callers reach this only
	 * after graphReady is set, so graphHopper is loaded. The bidirectional Dijkstra algorithm is
	 * chosen because the graph was loaded with contraction hierarchies off. Instructions are
	 * requested in the device language for the current routeProfile. Success or failure clears
	 * routeFrom and routeTo, so the next long press starts over.
	 */
	public void calculateRoute(final double fromLat, final double fromLon, final double toLat, final double toLon) {
		try {
			new AsyncTask() {
				protected PathWrapper findRoute(Void... v) {
					GHRequest req = new GHRequest(fromLat, fromLon, toLat, toLon).setAlgorithm("dijkstrabi");
					req.getHints().put("instructions", "true");
					req.setLocale(new Locale(getResources().getConfiguration().locale.getLanguage()));
					req.setVehicle(routeProfile.label);
					// A point GraphHopper can't place on a road leaves errors and no path: they go on in
					// an empty path, so showRoute takes its error branch.
					GHResponse response = graphHopper.route(req);
					return response.hasErrors() ? new PathWrapper().addErrors(response.getErrors()) : response.getBest();
				}

				protected void showRoute(PathWrapper wrapper) {
					if (!wrapper.hasErrors()) {
						// The arrow polyline is added after the route line so the arrows draw on
						// top of it.
						routeLine = createRoutePolyline(wrapper);
						mapView.getLayerManager().getLayers().add(routeLine);

						routeOutline = createDashedPolyline(wrapper);
						mapView.getLayerManager().getLayers().add(routeOutline);

						instructionMarkers = createInstructionMarkers(wrapper);
						if (instructionMarkers.size() > 0) {
							for (int i = 0; i < instructionMarkers.size(); i++) {
								((LayerManager) layerManagers.get(0)).getLayers().add((Layer) instructionMarkers.get(i));
							}
						}

						currentRoute = wrapper;

						if (waypointMarker != null) ((LayerManager) layerManagers.get(0)).getLayers().remove(waypointMarker);

						routeFrom = routeTo = null;

						// The disclaimer shows after each route until the user ticks the skip box,
						// which stores false in "dont_warning_routingmessage".
						if (prefs.getBoolean("dont_warning_routingmessage", true)) {
							AlertDialog.Builder disclaimer = new AlertDialog.Builder(activity);
							LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							try {
								View v = inflater.inflate(ResourceLookup.layout("checkbox"), null);
								if (v != null) {
									skipCheckBox = (CheckBox) v.findViewById(ResourceLookup.id("skip"));
									disclaimer.setView(v);
									disclaimer.setMessage(getResources().getString(ResourceLookup.string("dialog_routing_disclaimer_precision"))
											+ "\n" + getResources().getString(ResourceLookup.string("dialog_routing_disclaimer_recommendations")));
									disclaimer.setTitle(getResources().getString(ResourceLookup.string("dialog_routing_disclaimer_title")));
								}
							} catch (ResourceNotFoundException re) {
								re.printStackTrace();
							}
							disclaimer.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if (skipCheckBox != null && skipCheckBox.isChecked()) {
										SharedPreferences.Editor editor = prefs.edit();
										editor.putBoolean("dont_warning_routingmessage", false);
										editor.commit();
									}
								}
							});
							disclaimer.create();
							disclaimer.show();
						}

						// getDistance is in metres: 12345.6 m becomes "12.346" in the toast.
						NumberFormat formatter = new DecimalFormat("#.###");
						String routeInfo = getResources().getString(ResourceLookup.string("route_general_information")) + " "
								+ formatter.format(wrapper.getDistance() / 1000.0) + " " + getResources().getString(ResourceLookup.string("kilometer_value"));
						Toast.makeText(activity, routeInfo, Toast.LENGTH_LONG).show();
					} else {
						clearRouteMarkers();
						routeFrom = routeTo = null;
						Toast.makeText(activity, ResourceLookup.string("dialog_routing_cant_build_route"), Toast.LENGTH_LONG).show();
						Log.e(TAG, "Error:" + wrapper.getErrors());
					}
				}

				@Override
				protected Object doInBackground(Object[] params) {
					return findRoute((Void[]) params);
				}

				@Override
				protected void onPostExecute(Object result) {
					showRoute((PathWrapper) result);
				}
			}.execute(new Void[0]);
		} catch (AssertionError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the about dialog with the installed version name, or "?" when package info is
	 * missing. The rate, email and privacy buttons are disabled when offline and the rate button
	 * is hidden. The privacy button shows a web page in a WebView inside an alert. The
	 * WebViewClient loads followed links in that same WebView.
	 */
	protected void showAboutDialog() {
		aboutDialog = new Dialog(activity, android.R.style.Theme_Translucent);
		aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		aboutDialog.setCancelable(true);
		try {
			aboutDialog.setContentView(ResourceLookup.layout("about"));
		} catch (ResourceNotFoundException re) {
			re.printStackTrace();
		}
		TextView appDesc = null;
		try {
			appDesc = (TextView) aboutDialog.findViewById(ResourceLookup.id("appVersion_Text2"));
		} catch (ResourceNotFoundException re) {
			re.printStackTrace();
		}

		String versionRelease = "?";
		try {
			String packageName = activity.getPackageName();
			versionRelease = activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException nE) {}
		appDesc.setText(versionRelease);

		ImageView mImage = null;
		try {
			mImage = (ImageView) aboutDialog.findViewById(ResourceLookup.id("appIcon"));
		} catch (ResourceNotFoundException re) {
			re.printStackTrace();
		}
		if (mImage != null) {
			int resourceId = getResources().getIdentifier("smartmaps", "drawable", activity.getPackageName());
			mImage.setBackgroundResource(resourceId);

			mImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					tapCount++;
				}
			});
		}

		Button btnExit = null;
		try {
			btnExit = (Button) aboutDialog.findViewById(ResourceLookup.id("btnExit"));
		} catch (ResourceNotFoundException re) {
			re.printStackTrace();
		}
		if (btnExit != null) {
			btnExit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					aboutDialog.dismiss();
				}
			});
		}

		Button btn_rateapp = null, btn_email = null, btn_privacy_policy = null;
		try {
			btn_rateapp = (Button) aboutDialog.findViewById(ResourceLookup.id("btnRate"));
			btn_email = (Button) aboutDialog.findViewById(ResourceLookup.id("btnEmail"));
			btn_privacy_policy = (Button) aboutDialog.findViewById(ResourceLookup.id("btnPrivacyPolicy"));
		} catch (ResourceNotFoundException re) {
			re.printStackTrace();
		}
		if (!NetworkUtils.isOnline(activity)) {
			if (btn_rateapp != null) btn_rateapp.setEnabled(false);
			if (btn_email != null) btn_email.setEnabled(false);
			if (btn_privacy_policy != null) btn_privacy_policy.setEnabled(false);
		}

		btn_rateapp.setVisibility(View.INVISIBLE);
		btn_rateapp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					String mesg = getResources().getString(ResourceLookup.string("app_package_name"));
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + mesg));
					startActivity(intent);
				} catch (Exception e) {
					String mesg = getResources().getString(ResourceLookup.string("app_package_name"));
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + mesg));
					startActivity(intent);
				}
			}

		});
		btn_privacy_policy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				try {

					AlertDialog.Builder alert = new AlertDialog.Builder(baseActivity);
					alert.setTitle("Privacy Policy");
					WebView wv = new WebView(baseActivity);
					wv.loadUrl("http://privacy.example/privacy_policy.html");
					wv.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							view.loadUrl(url);
							return true;
						}
					});
					alert.setView(wv);
					alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					alert.show();
				} catch (Exception ignore) {}
			}
		});
		if (btn_email != null) {
			btn_email.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
					email.putExtra(Intent.EXTRA_SUBJECT, "");
					startActivity(Intent.createChooser(email, "Complete action using"));
				}
			});
		}

		aboutDialog.show();
	}

	/**
	 * Lists the current map's favorites with a search box, or shows a notice when there are none.
	 * builder.show() replaces favoritesDialog, so the item click handler can dismiss the visible
	 * list. A tap centres the map on the favorite at zoom 19 and stops follow mode so the view
	 * stays there. A long press asks before deleting the favorite.
	 */
	protected void showFavoritesDialog() {

		String cancel = null;
		try {
			if (favoritesDialog == null) {
				favoritesDialog = new Dialog(baseActivity, android.R.style.Theme_Translucent);
				favoritesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			searchResults = favoriteStore.getFavorites(activity, currentMap.additional);
			if (searchResults != null && searchResults.size() != 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
				try {
					final EditText search = new EditText(baseActivity);
					int typedValue;
					try {
						typedValue = ResourceLookup.attr("customListViewStyle");
					} catch (ResourceNotFoundException re) {
						re.printStackTrace();
						typedValue = 0;
					}
					final ListView listView = new ListView(activity, null, typedValue);
					try {
						search.setHint(getResources().getString(ResourceLookup.string("mp_searchfavorites")));
						search.setCompoundDrawablesWithIntrinsicBounds(ResourceLookup.drawable("discoverseed_larg1"), 0, 0, 0);
					} catch (ResourceNotFoundException re) {
						re.printStackTrace();
					}
					// favoriteItems is rebuilt as a fresh copy of searchResults, so filtering can
					// clear it without touching the full list.
					if (favoriteItems != null) {
						favoriteItems.clear();
						favoriteItems.trimToSize();
						favoriteItems = null;
					}
					favoriteItems = new ArrayList();
					for (int i = 0; i < searchResults.size(); i++) {
						favoriteItems.add((FavoriteItem) searchResults.get(i));
					}
					LinearLayout layout = new LinearLayout(baseActivity);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.addView(search);
					layout.addView(listView);
					builder.setView(layout);
					listView.setAdapter(new FavoriteAdapter(baseActivity, favoriteItems));
					try {
						listView.setBackgroundColor(getResources().getColor(ResourceLookup.color("blue")));
						listView.setDivider(new ColorDrawable(getResources().getColor(ResourceLookup.color("divider_custom"))));
						listView.setDividerHeight(2);
					} catch (ResourceNotFoundException re) {
						re.printStackTrace();
					}
					listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
							String delete = getResources().getString(ResourceLookup.string("warning"));
							String message = getResources().getString(ResourceLookup.string("mp_suredeletefavorites"));
							String yes = getResources().getString(ResourceLookup.string("dialog_yes"));
							String no = getResources().getString(ResourceLookup.string("dialog_no"));
							new AlertDialog.Builder(baseActivity)
							.setIcon(getResources().getIdentifier("smartmaps", "drawable", baseActivity.getPackageName()))
							.setTitle(delete)
							.setMessage(message)
							.setPositiveButton(yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// position indexes the filtered favoriteItems list, which is
									// the list shown at the moment of the long press.
									FavoriteItem favItem = (FavoriteItem) favoriteItems.get(position);
									// Every Marker at exactly the favorite's coordinates is
									// removed from every layer manager, then the store entry is
									// deleted and the list is reloaded.
									for (LayerManager lm : ((ArrayList<LayerManager>) layerManagers)) {
										for (Layer lay : lm.getLayers()) {
											if (lay instanceof Marker && (lay.getPosition().latitude == favItem.getLatitude())
													&& (lay.getPosition().longitude == favItem.getLongitude())) {
												lm.getLayers().remove(lay);
											}
										}
									}

									favoriteStore.removeFavorite(activity, favItem, currentMap.additional);

									if (favoriteItems != null) {
										favoriteItems.clear();
										favoriteItems.trimToSize();
										favoriteItems = null;
									}
									favoriteItems = new ArrayList();
									final List mapPois = favoriteStore.getFavorites(activity, currentMap.additional);
									searchResults = mapPois;
									for (int i = 0; i < mapPois.size(); i++) {
										favoriteItems.add((FavoriteItem) mapPois.get(i));
									}

									listView.setAdapter(new FavoriteAdapter(activity, favoriteItems));
								}
							})
							.setNegativeButton(no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
							return true;
						}
					});
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
							favoritesDialog.dismiss();
							FavoriteItem selectedFav = (FavoriteItem) favoriteItems.get(index);
							MapPosition mapPosition = new MapPosition(new LatLong(selectedFav.getLatitude(), selectedFav.getLongitude()), (byte) 19);
							mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
							if (myLocation != null) myLocation.setCenterOnLocation(false);
						}
					});

					search.addTextChangedListener(new TextWatcher() {

						@Override
						public void afterTextChanged(Editable arg0) {
						}

						@Override
						public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

						}

						@Override
						public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
							// The search icon is removed once typing starts. Each change rebuilds
							// favoriteItems from searchResults, keeping entries whose lower-case
							// comment contains the trimmed lower-case text. Comments shorter than
							// the raw typed length are skipped.
							search.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
							searchLength = search.getText().length();

							favoriteItems.clear();

							String newSearchText = search.getText().toString().trim().toLowerCase();
							search.getText().toString().length();

							for (int i = 0; i < searchResults.size(); i++) {

								if (searchLength <= ((FavoriteItem) searchResults.get(i)).getComment().length()) {
									if (search.getText().toString().length() >= 2) {
										if (((FavoriteItem) searchResults.get(i)).getComment().toLowerCase().contains(newSearchText)) {

											favoriteItems.add((FavoriteItem) searchResults.get(i));
										}
									} else {
										if (((FavoriteItem) searchResults.get(i)).getComment().toLowerCase().contains(newSearchText)) {

											favoriteItems.add((FavoriteItem) searchResults.get(i));
										}
									}
								}
							}

							listView.setAdapter(new FavoriteAdapter(baseActivity, favoriteItems));
						}
					});

					cancel = getResources().getString(ResourceLookup.string("cancel"));
					builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
				} catch (Exception ignore) {}
				favoritesDialog = builder.show();
				return;
			}
		} catch (Exception ignore) {
			return;
		}

		try {
			String favorites = getResources().getString(ResourceLookup.string("mp_favorites"));
			String no_favorites = getResources().getString(ResourceLookup.string("mp_nofavorites"));
			String ok = getResources().getString(ResourceLookup.string("dialog_yes"));
			new AlertDialog.Builder(activity)
			.setIcon(getResources().getIdentifier("smartmaps", "drawable", activity.getPackageName()))
			.setTitle(favorites)
			.setMessage(no_favorites)
			.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			}).show();
		} catch (Exception ignore) {}
	}

	/**
	 * Layer managers are added in mapViews order, so index 0 matches mapViews.get(0); this must
	 * run after initObservers has filled mapViews.
	 */
	protected void registerLayerManagers() {
		for (MapView map : (ArrayList<MapView>) mapViews) {
			layerManagers.add(map.getLayerManager());
		}
	}

	/**
	 * The GPS dialog is built on first use only. The tracker's GPS info updates are switched on
	 * before showing it and off again by its exit button.
	 */
	protected void showDialogIfNeeded() {

		if (gpsDialog == null) createGpsDialog();

		if (myLocation != null) myLocation.setGpsInfoUpdates(true);
		gpsDialog.show();
	}

	/**
	 * Positions are added in mapViews order, so positionList.get(0) belongs to mapView.
	 */
	protected void registerPositions() {
		for (MapView map : (ArrayList<MapView>) mapViews) {
			positionList.add(map.getModel().mapViewPosition);
		}
	}

	protected void openSettings() {
		startActivity(new Intent(activity, QuickPrefsActivity.class));
	}

	/**
	 * Enables map clicks, hides the built-in zoom controls and registers mapView as mapViews[0].
	 * The observer passes the view's own position as both of its arguments, and its onChange
	 * override feeds every position change to onZoomChanged to keep the zoom buttons in step.
	 */
	protected void initObservers() {
		mapView.setClickable(true);
		mapView.getMapScaleBar().setVisible(true);
		mapView.setBuiltInZoomControls(false);
		mapViews.add(mapView);
		positionObserver = new MapViewPositionObserver(mapView.getModel().mapViewPosition, mapView.getModel().mapViewPosition) {
			@Override
			public void onChange() {
				onZoomChanged(mapView.getModel().mapViewPosition.getZoomLevel());
			}
		};
	}

	/**
	 * Toggles measuring mode and swaps the measure and clear buttons; turning it off also removes
	 * the measuring overlays through stopMeasure.
	 */
	public void ActivateMeasure(View view) {
		if (measuring == false) {
			measuring = true;
			if (measureButton != null) measureButton.setVisibility(View.GONE);
			if (measureClearButton != null) measureClearButton.setVisibility(View.VISIBLE);
		} else {
			measuring = false;
			stopMeasure();
		}
	}

	/**
	 * Centres the map on the device. Without any map it returns at once. Without location
	 * permission it explains why and requests the permission with code 1. With permission it makes
	 * sure a tracker exists and offers location settings when location is off. It shows a toast
	 * while the position is unknown, offers the outside-map choices when the position lies beyond
	 * the map, and otherwise moves there at zoom 18.
	 */
	public void ActivateMyPlace(View view) {
		if (mapCount == 0) return;
		if (PermissionUtils.hasLocationPermission(baseActivity)) {
			if (myLocation == null) {
				myLocation = new LocationTracker(baseActivity, (MapViewPosition) positionList.get(0), myLocationIcon, true, false);
				myLocation.setMinDistance(0);
				myLocation.setMinTime(0);
				((LayerManager) layerManagers.get(0)).getLayers().add(myLocation);
				myLocation.enableMyLocation(false);
			}
			boolean gpsenabled = myLocation != null ? myLocation.isLocationEnabled() : false;
			if (!gpsenabled) {
				String gpstr = getResources().getString(ResourceLookup.string("gps_not_enabled"));
				String gpsInfo = getResources().getString(ResourceLookup.string("gps_not_enabled_info"));
				String settingstr = getResources().getString(ResourceLookup.string("Settings"));
				String cancelstr = getResources().getString(ResourceLookup.string("Cancel"));
				new AlertDialog.Builder(activity)
				.setIcon(getResources().getIdentifier("smartmaps", "drawable", activity.getPackageName()))
				.setTitle(gpstr)
				.setMessage(gpsInfo)
				.setPositiveButton(settingstr, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(i, 0);
					}
				})
				.setNegativeButton(cancelstr, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();

				return;

			}
			// A latitude of exactly 0.0 counts as not yet known, the same rule loadMap uses.
			if (myLatitude == 0.0) {
				Toast.makeText(activity, ResourceLookup.string("Position_not_yet_known"), Toast.LENGTH_LONG).show();
				return;
			}
			if (myLocation == null) {
				Drawable drawable = null;
				try {
					drawable = getResources().getDrawable(ResourceLookup.drawable("follow_cursor"));
				} catch (ResourceNotFoundException e) {
					e.printStackTrace();
				}
				if (drawable != null) {
					myLocationIcon = AndroidGraphicFactory.convertToBitmap(drawable);
				}
				if (myLocationIcon == null) return;
				myLocation = new LocationTracker(baseActivity, (MapViewPosition) positionList.get(0), myLocationIcon, true, false);
				myLocation.setMinDistance(0);
				myLocation.setMinTime(0);
				((LayerManager) layerManagers.get(0)).getLayers().add(myLocation);
				myLocation.enableMyLocation(false);
			}
			LatLong ll = new LatLong(myLatitude, myLongitude);
			MapPosition mp = new MapPosition(ll, (byte) 18);
			if (!mapLayer.getMapDataStore().boundingBox().contains(ll)) {
				showOutsideMapDialog(mapFile.getMapFileInfo());
			} else {
				mapView.getModel().mapViewPosition.setMapPosition(mp);
			}
			// The "is_center_position" preference keeps the map following later position updates.
			if (prefs != null && prefs.getBoolean("is_center_position", false)) {
				myLocation.setCenterOnLocation(true);
			}
		} else
		{
			try {
				String text = getResources().getString(ResourceLookup.string("undefined_location")) + "\n" + getResources().getString(ResourceLookup.string("app_name")) + " "
						+ getResources().getString(ResourceLookup.string("onboarding_detail_permissions_title")) + "\n - "
						+ getResources().getString(ResourceLookup.string("onboarding_detail_permissions_location_title"));

				new AlertDialog.Builder(baseActivity)
				.setIcon(ResourceLookup.drawable("smartmaps"))
				.setTitle(ResourceLookup.string("onboarding_storage_permissions_title"))
				.setMessage(text)
				.setPositiveButton(ResourceLookup.string("accept"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PermissionUtils.requestLocationPermission(activity, 1);
					}
				})
				.setNegativeButton(ResourceLookup.string("cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			} catch (Exception ex) {}
		}
	}

	/**
	 * Setup order matters: initObservers fills mapViews, the two register calls copy its position
	 * and layer manager, and initMapViews sizes the tile cache from mapViews.get(0). The launch
	 * counter is raised and saved on every call. After more than 3 launches, with no earlier
	 * rating or refusal and a network connection, a rating prompt appears. Remind-me-later stores
	 * nothing, so the prompt returns next time.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showProgress();
		if (favoriteStore == null) favoriteStore = HistoryManager.load(activity);
		initObservers();
		registerPositions();
		registerLayerManagers();
		initMapViews();
		createGpsDialog();
		// For example, the fourth call raises launchCount to 4, which passes the check when the
		// other conditions hold.
		if (++favoriteStore.launchCount > 3 && !favoriteStore.rated && !favoriteStore.declined && NetworkUtils.isOnline(activity)) {
			try {
				new AlertDialog.Builder(activity)
				.setIcon(ResourceLookup.mipmap("mapof"))
				.setTitle(ResourceLookup.string("app_name"))
				.setMessage(
								getResources().getString(ResourceLookup.string("app_like")) + " " + getResources().getString(ResourceLookup.string("app_name")) + "?")
								.setPositiveButton(getResources().getString(ResourceLookup.string("dialog_yes")), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										try {

											new AlertDialog.Builder(activity)
											.setIcon(ResourceLookup.mipmap("mapof"))
											.setTitle(ResourceLookup.string("app_thankyou"))
											.setMessage(
															getResources().getString(ResourceLookup.string("app_likemessage1"))
															+ getResources().getString(ResourceLookup.string("app_name"))
															+ getResources().getString(ResourceLookup.string("app_likemessage2")))
															.setPositiveButton(ResourceLookup.string("dialog_rate"), new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int whichButton) {
																	try {
																		Intent intent = new Intent(Intent.ACTION_VIEW);
																		intent.setData(Uri.parse("market://details?id="
																				+ getResources().getString(
																						ResourceLookup.string("app_package_name"))));
																		startActivity(intent);
																	} catch (Exception e) {
																		Intent intent = new Intent(Intent.ACTION_VIEW);
																		intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
																				+ getResources().getString(
																						ResourceLookup.string("app_package_name"))));
																		startActivity(intent);
																	}
																	// Rating or choosing no thanks both set rated, which
																	// stops the prompt for good.
																	favoriteStore.rated = true;
																	favoriteStore.save(activity);
																}
															}).setNeutralButton(ResourceLookup.string("app_remindmelater"), new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int whichButton) {

																}
															}).setNegativeButton(ResourceLookup.string("app_nothanks"), new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int whichButton) {
																	favoriteStore.rated = true;
																	favoriteStore.save(activity);

																}
															}).show();
										} catch (ResourceNotFoundException e) {
											e.printStackTrace();
										}
									}
								}).setNegativeButton(ResourceLookup.string("dialog_no"), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Answering no stores declined, which also stops the
										// prompt, and then opens a feedback email.
										favoriteStore.declined = true;
										favoriteStore.save(activity);
										Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
										email.putExtra(Intent.EXTRA_SUBJECT, "");
										startActivity(Intent.createChooser(email, "Complete action using"));
									}

								}).show();
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
			}
		}
		favoriteStore.save(activity);
		zoomInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MapViewPosition) positionList.get(0)).zoomIn();
			}
		}
				);
		zoomOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MapViewPosition) positionList.get(0)).zoomOut();
			}
		});


		hideProgress();
	}

	/**
	 * The host must be both a BaseActivity and a MapFragmentListener. A host without the listener
	 * interface gets a ClassCastException naming the missing interface. Density and the favorites
	 * store are prepared here because later setup reads them before any view exists.
	 */
	@Override
	public void onAttach(Activity activity2) {
		super.onAttach(activity2);
		activity = activity2;
		baseActivity = (BaseActivity) activity2;
		density = activity2.getResources().getDisplayMetrics().density;
		try {
			listener = (MapFragmentListener) activity2;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity2.toString() + " must implement MapFragmentListener");
		}
		if (favoriteStore == null) favoriteStore = HistoryManager.load(activity);
	}

	@Override
	public void onClick(View v) {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Inflates the layout, looks up every control and wires the buttons and drawer. The drawer
	 * always gets four rows, plus a fifth purchase row while the store is not marked purchased.
	 * Opening the drawer hides the ad view and closing it shows the view again. A missing resource
	 * is logged, and the view, possibly only partly wired or null, is still returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TraceLog.log("ImprovedMapFragment.onCreateView");
		View v = null;
		try {
			v = inflater.inflate(ResourceLookup.layout("improved_map_main"), container, false);
			if (v != null) {

				progressBar = (SmartProgressBar) v.findViewById(ResourceLookup.id("smartProgressBar"));
				drawerLayout = (DrawerLayout) v.findViewById(ResourceLookup.id("mainDrawer"));

				mapView = (MapView) v.findViewById(ResourceLookup.id("mapView"));
				searchButton = (ImageButton) v.findViewById(ResourceLookup.id("imageSearch"));
				zoomSlider = (ImageView) v.findViewById(ResourceLookup.id("zoomSlider"));
				zoomInButton = (ImageView) v.findViewById(ResourceLookup.id("zoomin"));
				zoomOutButton = (ImageView) v.findViewById(ResourceLookup.id("zoomout"));
				myPlaceButton = (ImageButton) v.findViewById(ResourceLookup.id("imageMyPlace"));
				measureButton = (ImageButton) v.findViewById(ResourceLookup.id("imageMeasure"));
				measureClearButton = (ImageButton) v.findViewById(ResourceLookup.id("imageButtonMeasureClear"));
				infoButton = (ImageButton) v.findViewById(ResourceLookup.id("imageButtonInfo"));
				drawerList = (ListView) v.findViewById(ResourceLookup.id("list_slidermenu"));

				searchButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (myLocation != null) {
							myLocation.setCenterOnLocation(false);
						}
						// The search button stops follow mode and passes the current map and
						// positions to the host. The three refresh callbacks are sent only when at
						// least one map exists.
						listener.onPointSelected(currentMap);
						listener.onLayersChanged(positionList);
						if (mapCount != 0) {
							listener.onPoiRefresh();
							listener.onMapCleared();
							listener.onMapRefreshed();
						}
					}
				});
				zoomSlider.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openDrawer();
					}
				});

				myPlaceButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ActivateMyPlace(v);
					}
				});

				measureButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ActivateMeasure(v);
					}
				});

				measureClearButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ActivateMeasure(v);
					}
				});

				infoButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showDialog(v);
					}
				});

				drawerNames = getResources().getStringArray(ResourceLookup.array("nav_drawer_items"));
				drawerItemIcons = getResources().obtainTypedArray(ResourceLookup.array("nav_drawer_icons"));
				drawerItems = new ArrayList<DrawerItem>();

				if (drawerNames != null && drawerItemIcons != null) {
					drawerItems.add(new DrawerItem(drawerNames[0], drawerItemIcons.getResourceId(0, -1)));
					drawerItems.add(new DrawerItem(drawerNames[1], drawerItemIcons.getResourceId(1, -1)));
					drawerItems.add(new DrawerItem(drawerNames[2], drawerItemIcons.getResourceId(2, -1)));
					drawerItems.add(new DrawerItem(drawerNames[3], drawerItemIcons.getResourceId(3, -1)));
					if (!favoriteStore.purchased) drawerItems.add(new DrawerItem(drawerNames[4], drawerItemIcons.getResourceId(4, -1)));
				}
				// The typed array is recycled once the icon ids have been read into the drawer
				// items.
				drawerItemIcons.recycle();

				drawerList.setOnItemClickListener(new DrawerItemClickListener());

				drawerAdapter = new DrawerAdapter(activity, drawerItems);
				drawerList.setAdapter(drawerAdapter);

				drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout,
						ResourceLookup.string("app_name"),
						ResourceLookup.string("app_name")) {
					@Override
					public void onDrawerClosed(View drawerView) {
						if (adView != null) {
							adView.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onDrawerOpened(View drawerView) {
						if (adView != null) {
							adView.setVisibility(View.INVISIBLE);
						}
					}
				};
				drawerLayout.setDrawerListener(drawerToggle);

				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}

			boolean isPurchased = favoriteStore.purchased;
		}
		catch (ResourceNotFoundException re) {
			re.printStackTrace();
		}
		return v;
	}

	/**
	 * Releases the routing graph, the tile cache, the positions and the map views inside one try
	 * whose failures are ignored. The location tracker and wake lock are released outside it, so
	 * they are freed even if the first part throws.
	 */
	@Override
	public void onDestroy() {
		try {
			if (adView != null) {
				adView.destroy();
			}
			if (graphHopper != null) graphHopper.close();
			graphHopper = null;
			purgeTileCache();
			destroyPositions();
			destroyMapViews();
		} catch (Exception e) {}
		if (myLocation != null) {
			myLocation.release();
		}
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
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

	/**
	 * Ends measuring, stores the current position and map id for loadMap to restore, and stops
	 * location updates. onResume starts them again.
	 */
	@Override
	public void onPause() {
		try {
			stopMeasure();
			if (favoriteStore != null && currentMap != null) {

				if (positionList != null && positionList.get(0) != null) {
					savedPosition = ((MapViewPosition) positionList.get(0)).getMapPosition();
					savedMapId = currentMap.additional;
				}
			}
			if (myLocation != null) {
				myLocation.disableMyLocation();
			}
		} catch (Exception ignore) {}
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/**
	 * An empty result array, as with a cancelled request, is ignored. Any denied permission leads
	 * to the dialog that points to the app settings.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (grantResults.length == 0) return;

		if (!PermissionUtils.checkResults(permissions, grantResults).allGranted()) {

			showLocationServicesDialog();

		}
	}

	@Override
	public void onResume() {
		TraceLog.log("ImprovedMapFragment.onResume");
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		// Turns the tracker back on after onPause switched it off; the boolean argument is the
		// same false used everywhere the tracker is enabled.
		if (myLocation != null) {
			myLocation.enableMyLocation(false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The map is rebuilt on every start, matching onStop, which destroys all layers.
	 */
	@Override
	public void onStart() {
		TraceLog.log("ImprovedMapFragment.onStart");
		super.onStart();
		loadMap();
	}

	/**
	 * Layers are destroyed and the wake lock released here; loadMap in onStart rebuilds and takes
	 * them again.
	 */
	@Override
	public void onStop() {
		try {
			stopAllLayers();
		} catch (Exception ignore) {}
		super.onStop();
		if (myLocation != null) {
			myLocation.disableMyLocation();
		}
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	/**
	 * Shares the current position with the same text as the outside-map dialog. If lastLocation is
	 * null, buildShareText throws and the exception is ignored, so nothing is sent.
	 */
	public void showDialog(View view) {
		try {
			String info = getResources().getString(ResourceLookup.string("SendSimpleEmail")), sh = buildShareText();

			shareText(info, sh);
		} catch (Exception ignore) {}
	}

	/**
	 * Callbacks the host activity must implement. The search button calls onPointSelected and
	 * onLayersChanged, and then, when maps exist, onPoiRefresh, onMapCleared and onMapRefreshed in
	 * that order.
	 */
	public interface MapFragmentListener {
		void onPointSelected(AddressItem map);

		void onMapRefreshed();

		void onLayersChanged(ArrayList mapPositions);

		void onPoiRefresh();

		void onMapCleared();
	}
}
