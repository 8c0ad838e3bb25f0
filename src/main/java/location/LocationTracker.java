package location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.IMapViewPosition;

import listeners.MapListener;

/**
 * Map layer that follows the device position from the GPS and network providers. It draws the
 * last fix as the given bitmap over a circle of its accuracy, can keep the map centred on it, and
 * reports fixes and provider changes to the host when the host is a LocationUpdateListener.
 * While GPS info updates are on it also counts the satellites seen and used, and asks a host that
 * is a MapListener to refresh the GPS info (onMapUpdate) at once and on every fix or satellite count.
 */
@SuppressLint("MissingPermission")
public class LocationTracker extends Layer implements LocationListener {

	private final LocationManager locationManager;
	private final IMapViewPosition mapViewPosition;
	private final LocationUpdateListener listener;
	private final MapListener mapListener;
	private boolean gpsInfoUpdates;
	private final Marker marker;
	private final Circle circle;
	private final boolean showAccuracy;
	private boolean centerOnLocation;
	private boolean centerAtFirstFix;
	private boolean myLocationEnabled;
	private long minTime;
	private float minDistance;
	private Location lastLocation;
	private int satellitesTotal, satellitesUsed;
	private GnssStatus.Callback gnssCallback;

	public LocationTracker(Context context, IMapViewPosition mapViewPosition, Bitmap bitmap, boolean showAccuracy,
			boolean centerOnLocation) {
		super();
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapViewPosition = mapViewPosition;
		this.listener = context instanceof LocationUpdateListener ? (LocationUpdateListener) context : null;
		this.mapListener = context instanceof MapListener ? (MapListener) context : null;
		this.showAccuracy = showAccuracy;
		this.centerOnLocation = centerOnLocation;
		this.marker = new Marker(null, bitmap, 0, 0);
		GraphicFactory factory = AndroidGraphicFactory.INSTANCE;
		Paint fill = factory.createPaint();
		fill.setColor(factory.createColor(48, 0, 0, 255));
		fill.setStyle(Style.FILL);
		Paint stroke = factory.createPaint();
		stroke.setColor(factory.createColor(160, 0, 0, 255));
		stroke.setStrokeWidth(2);
		stroke.setStyle(Style.STROKE);
		this.circle = new Circle(null, 0, fill, stroke);
	}

	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		if (!myLocationEnabled || lastLocation == null) return;
		if (showAccuracy) circle.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
		marker.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
	}

	@Override
	public synchronized void setDisplayModel(DisplayModel displayModel) {
		super.setDisplayModel(displayModel);
		marker.setDisplayModel(displayModel);
		circle.setDisplayModel(displayModel);
	}

	@Override
	public void onDestroy() {
		disableMyLocation();
		marker.onDestroy();
	}

	/** Starts listening to every enabled provider; the first fix centres the map if asked. */
	public synchronized void enableMyLocation(boolean centerAtFirstFix) {
		disableMyLocation();
		this.centerAtFirstFix = centerAtFirstFix;
		for (String provider : locationManager.getProviders(true)) {
			if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
				try {
					locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
					myLocationEnabled = true;
				} catch (SecurityException e) {
					// Only coarse location granted: this provider stays off.
				}
			}
		}
		Location last = getLastGpsLocation();
		if (last == null) last = getLastNetworkLocation();
		if (last != null && lastLocation == null) show(last);
	}

	public synchronized void disableMyLocation() {
		if (myLocationEnabled) {
			locationManager.removeUpdates(this);
			myLocationEnabled = false;
		}
	}

	/** Stops all updates, GPS status included, and frees the marker bitmap. */
	public synchronized void release() {
		setGpsInfoUpdates(false);
		onDestroy();
	}

	/** Counts satellites while on; the GPS info dialog turns it on while it is shown. */
	public synchronized void setGpsInfoUpdates(boolean enabled) {
		if (enabled && gnssCallback == null) {
			gnssCallback = new GnssStatus.Callback() {
				@Override
				public void onSatelliteStatusChanged(GnssStatus status) {
					int used = 0;
					for (int i = 0; i < status.getSatelliteCount(); i++) {
						if (status.usedInFix(i)) used++;
					}
					satellitesTotal = status.getSatelliteCount();
					satellitesUsed = used;
					reportGpsInfo();
				}
			};
			try {
				locationManager.registerGnssStatusCallback(gnssCallback, null);
			} catch (SecurityException e) {
				// Satellite status needs fine location; the counts stay at 0 without it.
				gnssCallback = null;
			}
		} else if (!enabled && gnssCallback != null) {
			locationManager.unregisterGnssStatusCallback(gnssCallback);
			gnssCallback = null;
		}
		gpsInfoUpdates = enabled;
		reportGpsInfo();
	}

	private void reportGpsInfo() {
		if (gpsInfoUpdates && mapListener != null) mapListener.onMapUpdate();
	}

	public void setCenterOnLocation(boolean centerOnLocation) {
		this.centerOnLocation = centerOnLocation;
		if (centerOnLocation && lastLocation != null) {
			mapViewPosition.setCenter(new LatLong(lastLocation.getLatitude(), lastLocation.getLongitude()));
		}
	}

	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	public void setMinDistance(float minDistance) {
		this.minDistance = minDistance;
	}

	public boolean isGpsEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isNetworkEnabled() {
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public boolean isLocationEnabled() {
		return isGpsEnabled() || isNetworkEnabled();
	}

	public Location getLastGpsLocation() {
		return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public Location getLastNetworkLocation() {
		return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	public double getCurrentLatitude() {
		return lastLocation == null ? 0 : lastLocation.getLatitude();
	}

	public double getCurrentLongitude() {
		return lastLocation == null ? 0 : lastLocation.getLongitude();
	}

	/** Speed of the last fix in km/h. */
	public int getSpeed() {
		return lastLocation == null ? 0 : Math.round(lastLocation.getSpeed() * 3.6f);
	}

	/** The last fix's provider and accuracy, e.g. "gps ±8 m", or "-" without a fix. */
	public String getQuality() {
		if (lastLocation == null) return "-";
		return lastLocation.getProvider() + (lastLocation.hasAccuracy() ? " \u00b1" + Math.round(lastLocation.getAccuracy()) + " m" : "");
	}

	public int getSatellitesTotal() {
		return satellitesTotal;
	}

	public int getSatellitesUsed() {
		return satellitesUsed;
	}

	@Override
	public void onLocationChanged(Location location) {
		show(location);
		if (listener != null) listener.onLocationChanged(location);
		reportGpsInfo();
	}

	private synchronized void show(Location location) {
		LatLong latLong = new LatLong(location.getLatitude(), location.getLongitude());
		marker.setLatLong(latLong);
		circle.setLatLong(latLong);
		circle.setRadius(location.getAccuracy());
		boolean first = lastLocation == null;
		lastLocation = location;
		if (centerOnLocation || (first && centerAtFirstFix)) {
			mapViewPosition.setCenter(latLong);
		}
		requestRedraw();
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (listener != null) listener.onProviderEnabled(provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (listener != null) listener.onProviderDisabled(provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
