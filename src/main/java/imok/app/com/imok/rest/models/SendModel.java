/*
 * Request body for the message send route; the JSON keys come from the field names, which is why
 * the tests read "alert_level", "latitude", "text" and "to" from the sent body.
 */
package imok.app.com.imok.rest.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One alert for the backend: the sender, the text, where it was sent from and its recipients.
 */
public class SendModel {

    private String from;
    private double latitude;
    private double longitude;
    private boolean requestSituation;
    private String text;
    private int alert_level;
    /**
     * Starts empty and has no setter, so callers fill it through getTo(); each entry becomes one
     * {name, phoneNumber} object in "to".
     */
    private List<UserModel> to = new ArrayList<>();

    public void setFrom(String from) {
        this.from = from;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setRequestSituation(boolean requestSituation) {
        this.requestSituation = requestSituation;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAlert_level(int alert_level) {
        this.alert_level = alert_level;
    }

    public List<UserModel> getTo() {
        return to;
    }
}
