package imok.app.com.imok;

/**
 * A place on the map: safe (issafe 1) with its range in metres, or dangerous (issafe 0).
 * Coordinates are kept as the stored text.
 */
public class SafePlace {

	private int id;
	private String latitude;
	private String longitude;
	private int range;
	private int issafe;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public int getRange() {
		return range;
	}

	public void setRange(int range) {
		this.range = range;
	}

	public int getIssafe() {
		return issafe;
	}

	public void setIssafe(int issafe) {
		this.issafe = issafe;
	}
}
