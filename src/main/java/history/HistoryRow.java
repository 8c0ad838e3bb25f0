package history;

/**
 * One search history entry as HistoryDatabase stores it. An address entry carries the city,
 * street and building chosen (area is the map); a point entry (a POI) carries the point itself
 * in area*. The *Details values are the items' AddressItem.additional.
 */
public class HistoryRow {
    public long id;
    public long time;
    public String title;
    public boolean isPoint;

    public long areaId;
    public String areaName;
    public String areaDetails;
    public double areaLatitude;
    public double areaLongitude;

    public boolean hasCity;
    public long cityId;
    public String cityName;
    public String cityDetails;
    public double cityLatitude;
    public double cityLongitude;

    public boolean hasStreet;
    public long streetId;
    public String streetName;
    public String streetDetails;
    public double streetLatitude;
    public double streetLongitude;

    public boolean hasBuilding;
    public long buildingId;
    public String buildingName;
    public String buildingDetails;
    public double buildingLatitude;
    public double buildingLongitude;
}
