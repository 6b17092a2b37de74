/*
 * Builds the Google Maps marker and surrounding circle options for one place, which a caller adds
 * to a map. A place starts with the safe icon and a 100 m circle; enableDanger switches to the
 * danger icon and the other color. setPosition moves marker and circle together.
 */
package imok.app.com.imok;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapMarker {
	private MarkerOptions options;
	private CircleOptions circle;

	/**
	 * ARGB values with alpha 0x44, so the map shows through; each is used for both fill and
	 * stroke.
	 */
	private final int circleColor = 0x44BED734;
    private final int badColor = 0x44EC5D50;
	public MapMarker() {
		options = new MarkerOptions();
		circle = new CircleOptions();
		
		final BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.safe_marker);
		options.anchor(0.5f, 0.5f).icon(markerIcon).draggable(false);
		
		circle.radius(100).fillColor(circleColor).strokeColor(circleColor);
	}

	public void setPosition(LatLng position){
		options.position(position);
		circle.center(position);
	}
	
	public void enableDanger(){
		final BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.dangerplace);
		options.anchor(0.5f, 0.5f).icon(markerIcon).draggable(false);
		// Resets the radius to 100 m, so setRadius must come after enableDanger to keep a custom
		// radius.
		circle.radius(100).fillColor(badColor).strokeColor(badColor);
		
	}
	public void setId(long id){
		// The id becomes the marker title as text, e.g. 42 becomes "42".
		final String id_str = Long.toString(id); 
		options.title(id_str);
	}
	
	public MarkerOptions getMarkerOptions(){
		return options;
	}
	public CircleOptions getCircleOptions(){
		return circle;
	}
	
	public void setRadius(int radius) {
		circle.radius(radius);
	}
}
