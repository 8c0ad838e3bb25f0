package common;

/**
 * A favourite place of one map: where it is, its comment, when it was added and its icon type.
 */
public class FavoriteItem {

    private String mapName;
    private String comment;
    private double latitude;
    private double longitude;
    private String date;
    private int type;

    public void setMapName(String mapName) { this.mapName = mapName; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
}
