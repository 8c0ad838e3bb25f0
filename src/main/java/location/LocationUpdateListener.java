package location;

import android.location.Location;

/**
 * Receives the fixes and provider changes that LocationTracker sees.
 */
public interface LocationUpdateListener {

    void onLocationChanged(Location location);

    void onProviderDisabled(String provider);

    void onProviderEnabled(String provider);
}
