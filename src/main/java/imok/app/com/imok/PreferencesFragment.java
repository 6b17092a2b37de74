/*
 * Shows the settings screen and writes the on/off settings straight to the database. onCreateView
 * binds the layout's views. Text entries open Settings_dialog with a numeric "type" extra, or open
 * the contact list, the guide or the reset confirmation. Each switch saves its flag through a
 * DatabaseManager read-modify-write. After all listeners are attached, the saved Preferences set
 * the switch states. A reset confirmed in ResetConfirm closes the host activity through
 * onActivityResult, and onResume reports a screen view to the analytics tracker.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import imok.app.com.imok.tutorial.Guide;

import java.util.ArrayList;

public class PreferencesFragment extends Fragment{
	
	private TextView okMsg;
	private TextView badMsg;
	private TextView prioritario;
	private TextView reset;
	private TextView ssid;
	private TextView emergencynumber;
	private Switch hide;
	private Switch enviar;
	private Switch enviar_cheguei;
	private Switch minimizeApplication;
	private Switch keepLocation;
	private TextView ajuda;
	private TextView excluirMsgs;
	private TextView tempoRepeticao;
	private Tracker mTracker;
	
	/**
	 * Each handler, and onCreateView itself, assigns a new DatabaseManager here and closes it
	 * before returning.
	 */
	DatabaseManager bd;
	ArrayList<Anjo> anjos;
	ProgressDialog dialog = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		View rootView = inflater.inflate(R.layout.preferences, container, false);
		
		// These casts need the preferences layout to contain each id with the matching widget
		// type, otherwise a ClassCastException is thrown here.
		okMsg = (TextView) rootView.findViewById(R.id.okmsg);
		badMsg = (TextView) rootView.findViewById(R.id.badmsg);
		prioritario = (TextView) rootView.findViewById(R.id.prioritario);
		reset = (TextView) rootView.findViewById(R.id.reset);
		excluirMsgs = (TextView) rootView.findViewById(R.id.excluir_mensagens);
		ssid = (TextView) rootView.findViewById(R.id.ssid);
		hide = (Switch) rootView.findViewById(R.id.switch1);
		enviar = (Switch) rootView.findViewById(R.id.switch2);
		enviar_cheguei = (Switch) rootView.findViewById(R.id.switch3);
		minimizeApplication = (Switch) rootView.findViewById(R.id.switch4);
		ajuda = (TextView) rootView.findViewById(R.id.ajuda);
		emergencynumber = (TextView) rootView.findViewById(R.id.emergencynum);
		tempoRepeticao = (TextView) rootView.findViewById(R.id.tempo_repeticao);
		keepLocation = (Switch) rootView.findViewById(R.id.switch5);
		
		// Get tracker.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		
		     
        	// Each text entry opens the same Settings_dialog activity, and the "type" extra tells
        	// it which setting to edit. The codes used are 1 (okMsg), 2 (badMsg), 4
        	// (emergencynumber), 7 (tempoRepeticao), 6 (excluirMsgs), 10 (the restore view) and 5
        	// (ssid), so Settings_dialog must handle each of them.
        	okMsg.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				Intent i = new Intent(getActivity().getApplicationContext(), Settings_dialog.class);
    				i.putExtra("type", 1);
    				startActivity(i);
    				
    			}
    		});
        	badMsg.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				Intent i = new Intent(getActivity().getApplicationContext(), Settings_dialog.class);
    				i.putExtra("type", 2);
    				startActivity(i);
    				
    			}
    		});
        	
        	emergencynumber.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View view) {
    				Intent i = new Intent(getActivity().getApplicationContext(), Settings_dialog.class);
    				i.putExtra("type", 4);
    				startActivity(i);
    			}
    		});
        	
        	tempoRepeticao.setOnClickListener(new View.OnClickListener(){
        		@Override
    			public void onClick(View view) {
    				Intent i = new Intent(getActivity().getApplicationContext(), Settings_dialog.class);
    				i.putExtra("type", 7);
    				startActivity(i);
    			}
    		});
        	
        	reset.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				// Started for a result so that onActivityResult below can act on the user's
    				// answer.
    				Intent i = new Intent(getActivity().getApplicationContext(), ResetConfirm.class);
    				startActivityForResult(i, 0);
    			}
    		});
        	
        	excluirMsgs.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				Intent i = new Intent(getActivity().getApplicationContext(), Settings_dialog.class);
    				i.putExtra("type", 6);
    				startActivity(i);
    				
    			}
    		});
            
            rootView.findViewById(R.id.restore).setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				Intent i = new Intent(getActivity().getApplicationContext(), Settings_dialog.class);
    				i.putExtra("type", 10);
    				startActivity(i);
    				
    			}
    		});
            
            ssid.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				Intent i = new Intent(getActivity().getApplicationContext(), Settings_dialog.class);
    				i.putExtra("type", 5);
    				startActivity(i);
    			}
    		});
            
            prioritario.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				// Opens the contact list only when the database holds at least one Anjo; with
    				// none, it shows the sem_contatos toast instead. The count is taken fresh on
    				// every click, and the database is closed in both branches.
    				Intent i = new Intent(getActivity().getApplicationContext(), Contatos_list.class);
    				bd = new DatabaseManager(getActivity().getApplicationContext());
    				if (bd.getAllAnjos().size() == 0){
    					Toast.makeText(getActivity().getApplicationContext(), getActivity().getApplicationContext().getResources().getString(R.string.sem_contatos), Toast.LENGTH_SHORT).show();
    					bd.close();
    				}
    				else{
    					bd.close();
    					startActivity(i);
    				}
    				
    				
    			}
    		});
            
            hide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Every switch handler loads the saved Preferences, changes one flag, saves
					// the whole record and then closes. Reading a fresh copy each time stops a
					// stale copy from overwriting values saved elsewhere, for example by
					// Settings_dialog.
					bd = new DatabaseManager(getActivity().getApplicationContext());
					Preferences prefs = bd.getPreferences();
					if (isChecked) {
						prefs.setHideAlerta(1);
					}else{
						prefs.setHideAlerta(0);
					}
					bd.updatePrefs(prefs);
					bd.close();
				}
            	
            });
            
            ajuda.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View view) {
    				Intent i = new Intent(getActivity().getApplicationContext(), Guide.class);
    				startActivity(i);
    			}
    		});
            
            enviar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The mapping is inverted: checked stores 0 and unchecked stores 1, so turning
					// the switch on saves enviarBatteria = 0. The loading code below mirrors this
					// by showing 1 as unchecked.
					bd = new DatabaseManager(getActivity().getApplicationContext());
					Preferences prefs = bd.getPreferences();
					if (isChecked) {
						prefs.setEnviarBatteria(0);
					}else{
						prefs.setEnviarBatteria(1);
					}
					bd.updatePrefs(prefs);
					bd.close();
				}
            	
            });
            
            enviar_cheguei.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Uses the same inverted mapping as the battery switch: checked stores
					// enviarCheguei = 0.
					bd = new DatabaseManager(getActivity().getApplicationContext());
					Preferences prefs = bd.getPreferences();
					if (isChecked) {
						prefs.setEnviarCheguei(0);
					}else{
						prefs.setEnviarCheguei(1);
					}
					bd.updatePrefs(prefs);
					bd.close();
				}
            	
            });

            minimizeApplication.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Uses the direct mapping, unlike the two switches above: checked stores 1.
					bd = new DatabaseManager(getActivity().getApplicationContext());
					Preferences prefs = bd.getPreferences();
					if (isChecked) {
						prefs.setMinimizeApplicationOnEmergency(1);
					}else{
						prefs.setMinimizeApplicationOnEmergency(0);
					}

					bd.updatePrefs(prefs);
					bd.close();

				}
			});

            keepLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					bd = new DatabaseManager(getActivity().getApplicationContext());
					Preferences prefs = bd.getPreferences();
					if (isChecked) {
						prefs.setKeepLocation(1);
					}else{
						prefs.setKeepLocation(0);
					}

					bd.updatePrefs(prefs);
					bd.close();

				}
			});
		
            // The switch states are set only after every listener is attached. Any setChecked that
            // changes a switch from its layout default therefore fires its handler, which saves
            // the value back. For example, a stored hideAlerta of 2 shows as checked and is saved
            // back as 1.
            bd = new DatabaseManager(getActivity().getApplicationContext());
            Preferences prefs = bd.getPreferences();

            // A value of 0 shows unchecked, and any other value shows checked.
            if (prefs.getHideAlerta() == 0){
				hide.setChecked(false);			
			}	
			else{
				hide.setChecked(true);
			}

			// Reverses the handler's mapping: 1 shows unchecked and any other value shows checked.
			// The enviarCheguei check below works the same way.
			if (prefs.getEnviarBatteria() == 1){
				enviar.setChecked(false);			
			}	
			else{
				enviar.setChecked(true);
			}
			if (prefs.getEnviarCheguei() == 1){
				enviar_cheguei.setChecked(false);			
			}	
			else{
				enviar_cheguei.setChecked(true);
			}
			// minimizeApplication and keepLocation use the direct mapping, where only 1 shows
			// checked.
			if(prefs.getMinimizeApplicationOnEmergency() == 1){
				minimizeApplication.setChecked(true);
			}
			else{
				minimizeApplication.setChecked(false);
			}
			Log.d("PLACE",prefs.getKeepLocation()+"");
			if(prefs.getKeepLocation() == 1){
				keepLocation.setChecked(true);
			}
			else{
				keepLocation.setChecked(false);
			}
			bd.close();
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning from Settings_dialog or the guide sends another
		// screen view.
		mTracker.setScreenName("Image~Tela Preferências");
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * finish() closes the whole host activity, and this fragment goes with it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// requestCode is not checked; ResetConfirm is the only activity started for a result here.
		// Only its erase answers RESULT_OK; Back gives RESULT_CANCELED and keeps the app open.
		if (resultCode == Activity.RESULT_OK)
			getActivity().finish();
		
	}
}
