package transport;

/**
 * Mode of travel, each with its lowercase string value.
 */
public enum TravelMode {
    CAR ("car"),
	BIKE ("bike"),
	FOOT ("foot");
	
	/**
	 * Set once per constant; labels are distinct, lowercase constant names.
	 */
	public final String label;
	
	private TravelMode (String label) {
		this.label = label;
	}
}
