/*
 * Plain holder for one alert: the sender's number and name, the text, a position, a
 * situation-request flag, an alert level and a date. It has no behaviour beyond its accessors and
 * carries the same alert fields as SendModel, apart from the recipients.
 */
package imok.app.com.imok;

import java.util.Date;

/**
 * An alert received from a contact, or a warning the app stores for itself.
 */
public class Message {

	private int id;
	private String from;
	private String fromName;
	private String text;
	/**
	 * Degrees as doubles, unlike SafePlace, which keeps coordinates as the stored text.
	 */
	private double latitude;
	private double longitude;
	private boolean requestSituation;
	private int alertLevel;
	/**
	 * The Date is kept and returned by reference, so a caller that later changes the Date it
	 * passed in also changes this message's date.
	 */
	private Date date;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean isRequestSituation() {
		return requestSituation;
	}

	public void setRequestSituation(boolean requestSituation) {
		this.requestSituation = requestSituation;
	}

	public int getAlertLevel() {
		return alertLevel;
	}

	public void setAlertLevel(int alertLevel) {
		this.alertLevel = alertLevel;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
