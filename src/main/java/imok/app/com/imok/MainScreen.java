/*
 * Main activity: shows six pages in a ViewPager kept in step with action bar tabs, and starts
 * background work when created. onCreate writes default preferences on first run, initialises
 * OneSignal, runs a contact sync, schedules SafePlaceService on a repeating alarm, starts the
 * Wi-Fi listener service and registers a battery receiver that texts contacts at low charge. A
 * messageId extra, from the launching or a new intent, opens the messages tab; without one the
 * alert tab opens. Stopping the activity turns off the shared controller's location listening
 * unless DataContext.callingTime is set.
 */
package imok.app.com.imok;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.onesignal.OneSignal;

import fr.quentinklein.slt.LocationTracker;

import imok.app.com.imok.rest.ContactSyncher;
import imok.app.com.imok.services.IokayWifiListenerService;
import imok.app.com.imok.services.SafePlaceService;
import imok.app.com.imok.tutorial.Guide;
import imok.app.com.imok.util.IabHelper;

import java.util.ArrayList;
import java.util.Locale;

public class MainScreen extends FragmentActivity implements
		ActionBar.TabListener {

	private ViewPager viewPager;
	private TabsPagerAdapter mAdapter;
	private ActionBar actionBar;
	static final String TAG = "com.imok";
	private DatabaseManager bd;
	AlarmManager alarm;
	PendingIntent pintent;
	LocationTracker tracker;
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener;
	private ProgressDialog pd = null;

	// Tab titles
	private String[] tabs = { "Mensagens", "Contatos", "Alerta",
			"Preferências", "Safe Places" ,"Uteis"};
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver batteryReceiver;
	static {
		DataContext.callingTime = false;
		DataContext.preferencesBluetotoothOnClickSeted = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_screen);
		// Shared through DataContext so the location listeners in ImokController can write
		// accuracy into this label.
		DataContext.precision = (TextView) findViewById(R.id.precision);
		OneSignal.startInit(this).init();
		
        DatabaseManager database = new DatabaseManager(getApplicationContext());
        // First launch: no preferences row yet, so one is created from the stored user's name with
        // keepLocation set to 1.
        if(database.getPreferences() == null){
            Log.d("PLACE", "CRE");
            Preferences pref = new Preferences(database.getUser().getName() , getApplicationContext());
            pref.setKeepLocation(1);
            database.createPrefs(pref);
        }
        database.closeDB();

		OneSignal.sendTag("PATH", "NEW");
		Intent intent = getIntent();
		// 0 means no message to open.
		int mId = 0;
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				mId = bundle.getInt("messageId", 0);
			}
		}



		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Initialization
		viewPager = (ViewPager) findViewById(R.id.pager);
		actionBar = getActionBar();
		mAdapter = new TabsPagerAdapter(getSupportFragmentManager(), mId);

		Resources rs = getResources();
		// The built-in titles are replaced by localized strings; array order is the order in which
		// the tabs are added below.
		tabs[0] = rs.getString(R.string.tab_mensagens);
		tabs[1] = rs.getString(R.string.tab_contato);
		tabs[2] = rs.getString(R.string.tab_alerta);
		tabs[3] = rs.getString(R.string.teluteis_titulo);
		tabs[4] = rs.getString(R.string.tab_places);
		tabs[5] = rs.getString(R.string.tab_prefs);

		
		if (actionBar == null)
			Log.d("T", "nulo");
		viewPager.setAdapter(mAdapter);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		registerSafePlacesService();


        ContactSyncher cSyncher = new ContactSyncher(getApplicationContext());
        cSyncher.execute();
		// Adding Tabs
		for (String tab_name : tabs) {
			ActionBar.Tab t = actionBar.newTab();
			t.setText(tab_name);
			t.setTabListener(this);
			actionBar.addTab(t);
		}


		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Converts to a percentage, e.g. level 15 on a scale of 150 gives 10.
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				level = (level * 100) / scale;
				boolean sent = false;

				// A message goes out only at exactly 10 or 8 percent, and the "sent" flag in the
				// "IOKAY" preferences blocks a repeat until the flag is cleared.
				if (level == 10 || level == 8) {
					SharedPreferences sp = MainScreen.this.getSharedPreferences("IOKAY", Context.MODE_PRIVATE);
					sent = sp.getBoolean("sent", false);

					if (sent == false){
						DatabaseManager bd = new DatabaseManager(MainScreen.this.getApplicationContext());
						if (DataContext.imokController == null) {
							// Creates the shared controller if none exists, which also starts
							// location listening.
							DataContext.imokController = new ImokController(bd.getUser(), MainScreen.this.getApplicationContext());
						}
						Preferences pref = bd.getPreferences();

						// Sends only when enviarBatteria is 0 and there is at least one contact;
						// otherwise sent stays false and the next broadcast at 10 or 8 percent
						// tries again.
						if (pref.getEnviarBatteria() == 0) {
							ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd
									.getAllAnjos();
							if (anjos.size() > 0) {
								DataContext.imokController.sendBatteryInfo(
										anjos,
										MainScreen.this
												.getApplicationContext());
								sent = true;
							}
						}

						bd.close();

						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean("sent", sent);
						editor.commit();
					}
	
				}

				// Reaching 20, 50, 80 or 100 percent clears the flag, so the next drop to 10 or 8
				// percent sends again.
				if (level == 20 || level == 50 || level == 100 || level == 80) {
					SharedPreferences sp = MainScreen.this.getSharedPreferences("IOKAY", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("sent", false);
					editor.commit();
				}

				
			}
		};

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
		// right after registering.
		registerReceiver(batteryReceiver, new IntentFilter(	Intent.ACTION_BATTERY_CHANGED));
		
		
		Intent service = new Intent(this,IokayWifiListenerService.class);
		startService(service);
		
		/**
		 * on swiping the viewpager make respective tab selected
		 * */
		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// on changing the page
						// make respected tab selected
						actionBar.setSelectedNavigationItem(position);
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});

		// Without a messageId the alert tab (index 2) is shown; with one, the messages tab (index
		// 0).
		if (mId == 0) {
			viewPager.setCurrentItem(2);
			actionBar.setSelectedNavigationItem(2);
		} else {
			viewPager.setCurrentItem(0);
			actionBar.setSelectedNavigationItem(0);
		}

        // On first use the guide opens; when DataContext.showHelpActivity is true the description
        // screen starts first, so the guide appears above it.
        boolean first = getIntent().getBooleanExtra("first", false);
        if(first){
            if (DataContext.showHelpActivity) startActivity(new Intent(getApplicationContext(), DescricaoTelaAlertasActivity.class));
            Intent i = new Intent(getApplicationContext(), Guide.class);
            startActivity(i);

        }
	}

    @Override
    protected void onNewIntent(Intent intent) {
        int mId = 0;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mId = bundle.getInt("messageId", 0);
            }
        }


        // Only a positive messageId rebuilds the adapter, which shows that message on the messages
        // tab. The pager reuses the messages fragment it already has (tagged by page), so its
        // arguments get the id.
        if (mId > 0) {
            Fragment messages = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
            if (messages != null) messages.getArguments().putInt("messageId", mId);
            mAdapter = new TabsPagerAdapter(getSupportFragmentManager(), mId);
            viewPager.setAdapter(mAdapter);
            viewPager.setCurrentItem(0);
            actionBar.setSelectedNavigationItem(0);
        }

        super.onNewIntent(intent);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


    @Override
    public void onResume(){
		super.onResume();

        updateDefaultMessagesLanguage();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Listening is removed only when the shared controller exists and callingTime is false.
		if ((DataContext.callingTime == false)
				&& (DataContext.imokController != null))
			DataContext.imokController.removeLocationListner();
		DataContext.exitedApp = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(batteryReceiver);
	}

	/**
	 * 115000 ms, a little under two minutes.
	 */
	private final int REPEAT_TIME = 115000;

	private void registerSafePlacesService() {
		Intent intent = new Intent(getApplicationContext(),
				SafePlaceService.class);
		// Request code 0 and no flags: the same intent yields the same PendingIntent, so a later
		// registration replaces the alarm instead of adding a second one.
		pintent = PendingIntent.getService(getApplicationContext(), 0, intent,
				0);
		alarm = (AlarmManager) getApplicationContext().getSystemService(
				Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device; the first run is due immediately.
		alarm.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis(), REPEAT_TIME, pintent);
	}

    //reset the default messages when the phone's language has changed;
    private void updateDefaultMessagesLanguage(){
        // Uses the "iokay" file, which is separate from the "IOKAY" file holding the battery flag.
        // On the first resume the stored language is empty, so the defaults are written once.
        SharedPreferences sharedPreferences = getSharedPreferences("iokay", Context.MODE_PRIVATE);

        String oldLang = sharedPreferences.getString("lang", "");
        String lang = Locale.getDefault().getLanguage();

        Log.d("LANG", "OLD LANG: "+oldLang+", LANG: "+lang);

        // A change overwrites the user's OK and alert messages and the emergency number with the
        // new language's defaults.
        if(!oldLang.equals(lang)){
            DatabaseManager database = new DatabaseManager(getApplicationContext());
            Preferences preferences = database.getPreferences();

            preferences.setBadMsg(getResources().getString(R.string.badMsg));
            preferences.setOkMsg(getResources().getString(R.string.okMsg));
            preferences.setEmergencyNumber(getResources().getString(R.string.policia));
            database.updatePrefs(preferences);
            database.closeDB();

        }

        //update the value for lang var. next time before compare;
        sharedPreferences.edit().putString("lang", lang).apply();
    }
}
