/*
 * Builds a list of places from a string-array resource of alternating latitude and longitude
 * entries, each marked with setIssafe(0).
 */
package imok.app.com.imok;

import android.content.Context;

import java.util.ArrayList;

public class DangerousPlaces {
    private ArrayList<SafePlace> dangerousPlaces = new ArrayList<SafePlace>();

    public DangerousPlaces(Context contexto) {

        String[] coord = contexto.getResources().getStringArray(R.array.dangerous_places_array);
        SafePlace p;
        // The index advances by two per place. Four entries give two places; an odd count makes
        // the last step read past the end and throw.
        for (int i = 0; i < coord.length; i++) {
            p = new SafePlace();
            p.setLatitude(coord[i]);
            i++;
            p.setLongitude(coord[i]);
            p.setIssafe(0);
            dangerousPlaces.add(p);
        }
    }

    public ArrayList<SafePlace> getDangerousPlaces() {
        return dangerousPlaces;
    }
}
