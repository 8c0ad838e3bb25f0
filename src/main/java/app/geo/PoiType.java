/*
 * Holds one POI category row: its id, display name and icon name.
 */
package app.geo;

import java.io.Serializable;

public class PoiType implements Serializable {
    public int typeId;
    public String typeName;
    public String nameIcon;
}
