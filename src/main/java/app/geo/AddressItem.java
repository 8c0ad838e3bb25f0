package app.geo;

import java.io.Serializable;

/**
 * A city, street, building, POI or map, as GeoDatabase reads it. additional holds the city part,
 * the nearest city, the POI's type or the map's lower-cased base name.
 */
public class AddressItem implements Serializable {
    public long id;
    public String name;
    public String additional;
    public double latitude;
    public double longitude;
    public double distance;
}
