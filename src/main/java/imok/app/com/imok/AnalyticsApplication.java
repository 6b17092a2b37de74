package imok.app.com.imok;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application: creates the analytics tracker once and keeps it for the screens.
 */
public class AnalyticsApplication extends Application {

    private Tracker mTracker;

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
