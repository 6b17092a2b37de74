/*
 * Shows the alert screen with green, yellow and red buttons and wires each to a send or call
 * action on the shared controller held in DataContext.imokController. On creation it asks the user
 * to turn on location if the GPS or network provider is off, creates the controller if none
 * exists, requests a location fix, and shrinks the buttons on short screens. Each handler opens
 * its own DatabaseManager, reads contacts or preferences, acts, and closes it. The red button
 * toggles a repeating AlarmManager schedule of SendPeriodicalyMessageService, and
 * DataContext.callingTime records whether that schedule is active for onCreateView, onResume,
 * onDestroy and checkButtonShowAlert.
 */
package imok.app.com.imok;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import imok.app.com.imok.services.SendPeriodicalyMessageService;

import java.util.ArrayList;

/**
 * Fragment que carrega a tela de
 * alertas
 */
public class AlertasFragment extends Fragment{
	
	Button verde,amarelo;
	/**
	 * Reassigned to a fresh DatabaseManager by each handler and lifecycle method and closed at the
	 * end of that same handler, so no connection is held between events.
	 */
	DatabaseManager bd;
	/**
	 * Hold the PendingIntent and AlarmManager from the last register or unregister call;
	 * unregisterAlarmManager rebuilds both instead of relying on these values.
	 */
	PendingIntent pintent;
	AlarmManager alarm;
	
    ViewGroup container; 
    Bundle savedInstanceState;
    LayoutInflater inflater;

    /**
     * Set in onCreateView and used in onResume, which the fragment lifecycle runs afterwards, to
     * report a screen view.
     */
    private Tracker mTracker;

    /**
     * Este método é chamado para criar os botões, mapear eventos, carregar as preferencias de usuário, etc
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.alertas, container, false);
        
        this.inflater = inflater;
        this.container = container;
        this.savedInstanceState = savedInstanceState;
        //Get tracker.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        
        LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The dialog appears when either provider is off, not only when both are; OK opens the
        // system location settings, and touches outside do not dismiss it.
        if ( !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            Resources res = getActivity().getApplicationContext().getResources();
            
            builder.setTitle(res.getString(R.string.localiza));
            builder.setMessage(res.getString(R.string.localiza_pf));
            
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	Intent gpsOptionsIntent = new Intent(
                	            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                	        startActivity(gpsOptionsIntent);
                }
            });
            Dialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
		}
        
        bd = new DatabaseManager(getActivity().getApplicationContext());
		// The controller is built from the stored user only when none exists yet, so later
		// instances of this fragment reuse the same one.
		if(DataContext.imokController == null)
			{
				DataContext.imokController = new ImokController(bd.getUser(),getActivity().getApplicationContext());
				DataContext.imokController.getCurrentLocation(false);
			}
		
		DataContext.imokController.getCurrentLocation(false);
		// The database is needed here only to read the user; every button handler opens its own
		// connection later.
		bd.close();
        
        verde = (Button)rootView.findViewById(R.id.okbutton);
        amarelo = (Button)rootView.findViewById(R.id.amarelo);
        DataContext.vermelho = (Button)rootView.findViewById(R.id.vermelho);
        
        // The red button's look follows callingTime, so a recreated view still shows whether the
        // repeating alarm is running.
        if(!DataContext.callingTime) DataContext.vermelho.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_vermelho_novo));
		else DataContext.vermelho.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_vermelhoclick_novo));
		
		/*******   Essa parte é a que ajusta o layout como um todo para telas menores (dessa forma nao vai sair dos limites da tela)  ****/
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// All three buttons are resized from the green button's layout height, and only when the
		// display is under 550 pixels tall; for example a height of 300 gives 300 - 100 = 200 for
		// both the height and the width.
		int num = verde.getLayoutParams().height;	
		if(size.y<550){	
			ViewGroup.LayoutParams temp = verde.getLayoutParams();
			temp.height= num-num/3;
			temp.width = num-num/3;
			verde.setLayoutParams(temp);
			
			temp = amarelo.getLayoutParams();
			temp.height= num-num/3;
			temp.width = num-num/3;
			amarelo.setLayoutParams(temp);
			
			temp = DataContext.vermelho.getLayoutParams();
			temp.height= num-num/3;
			temp.width = num-num/3;
			DataContext.vermelho.setLayoutParams(temp);
		}
        
        verde.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
            //botão verde
            public void onClick(View v) {
                bd = new DatabaseManager(getActivity().getApplicationContext());
            	ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd.getAllAnjos();
            	 ArrayList<Group> groups = bd.getAllGroups();
            	 // Sending is refused only when both the contact list and the group list are
            	 // empty; with groups but no contacts, sendOkMsg still runs with an empty contact
            	 // list.
            	 if(anjos.size()<=0 && groups.size() <=0){
            		 Toast.makeText(getActivity().getApplicationContext(), 
            				 getActivity().getApplicationContext().getResources().getString(R.string.sem_contatos), Toast.LENGTH_SHORT).show();
            	 }else{
            		 Preferences pref = bd.getPreferences();
            		 // The third argument is false for this short press and true for the long
            		 // press below; both paths count the send in numVerde.
            		 DataContext.imokController.sendOkMsg(pref,anjos,false);
            		 Toast.makeText(getActivity().getApplicationContext(), getActivity().getApplicationContext().getResources().getString(R.string.enviado), Toast.LENGTH_SHORT).show();
            		 
            		 // The counter is raised on the same Preferences object that was just used and
            		 // then written back to the database.
            		 pref.setNumVerde(pref.getNumVerde()+1);
            		 bd.updatePrefs(pref);
            	 }
            	 bd.close();
            }
        });
        
        verde.setOnLongClickListener(new View.OnLongClickListener() {						
			@Override
			public boolean onLongClick(View v) {
					bd = new DatabaseManager(getActivity().getApplicationContext());
					ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd.getAllAnjos();
					ArrayList<Group> groups = bd.getAllGroups();
					
					if(anjos.size()<=0 && groups.size() <=0){
	            	 	Toast.makeText(getActivity().getApplicationContext(), 
	            	 				getActivity().getApplicationContext().getResources().getString(R.string.sem_contatos)
	            	 				, Toast.LENGTH_SHORT).show();
					}else{					
						Preferences pref = bd.getPreferences();
						DataContext.imokController.sendOkMsg(pref,anjos,true);
						pref.setNumVerde(pref.getNumVerde()+1);
						bd.updatePrefs(pref);
						Toast.makeText(getActivity().getApplicationContext(), "Enviado + Localiza\u00e7\u00e3o!", Toast.LENGTH_SHORT).show();
					}
					bd.close();
					// Returning true consumes the long press, so the short-press listener does not
					// fire as well.
					return true;
			
				}
        });
        
        amarelo.setOnLongClickListener(new View.OnLongClickListener() {
        	@Override
			public boolean onLongClick(View v) {
        		//ligar para o salvadors
        		bd = new DatabaseManager(getActivity().getApplicationContext());
        		Preferences pref = bd.getPreferences();
        		// Calls the priority contact stored in the preferences, with no check for an empty
        		// contact list.
        		DataContext.imokController.callPrioritario(pref,getActivity().getApplicationContext());
        		bd.close();
        		return true;
			}
        });
        
        amarelo.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
            public void onClick(View v) {
        		 bd = new DatabaseManager(getActivity().getApplicationContext());
        		
            	 ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd.getAllAnjos();
            	 ArrayList<Group> groups = bd.getAllGroups();
            	
            	 if(anjos.size()<=0 && groups.size() <=0){
            		 Toast.makeText(getActivity().getApplicationContext(), 
            				 getActivity().getApplicationContext().getResources().getString(R.string.sem_contatos), Toast.LENGTH_SHORT).show();
     			
            	 }else{
            		// A short press on yellow sends nothing itself; it opens Settings_dialog with
            		// type 3, but only when at least one contact or group exists.
            		Intent i = new Intent(getActivity().getApplicationContext(), Settings_dialog.class);
      		      	i.putExtra("type", 3);
      		       	getActivity().startActivity(i);
            	 }
            	 
            	 bd.close();
            }
        });
        
        DataContext.vermelho.setOnLongClickListener(new View.OnLongClickListener() {
        	
        	@Override
			public boolean onLongClick(View v) {
        		//ligar para a policia
        		bd = new DatabaseManager(getActivity().getApplicationContext());
        		// A long press on red calls the police through the controller, whatever the state
        		// of the repeating alarm.
        		DataContext.imokController.callPolicia(bd.getPreferences(),getActivity().getApplicationContext());
        		bd.close();
        		return true;
        	}
        });
        
        DataContext.vermelho.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
			public void onClick(View v) {
				
				// Red works as a toggle: with no alarm active it starts sending, and while the
				// alarm is active a press cancels it and restores the normal drawable.
				if(!DataContext.callingTime){
				   bd = new DatabaseManager(getActivity().getApplicationContext());
				   ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd.getAllAnjos();
	            	 ArrayList<Group> groups = bd.getAllGroups();
	            	 if(anjos.size()<=0 && groups.size() <=0){
	                		 Toast.makeText(getActivity().getApplicationContext(), 
	                				 getActivity().getApplicationContext().getResources().getString(R.string.sem_contatos)
	                				 , Toast.LENGTH_SHORT).show();
	                 }else{
						
						 Preferences pref = bd.getPreferences();
						 // A positive TempoRepeticao starts the repeating alarm, whose first run
						 // sends now and counts in numVermelho, and marks the button active. Zero
						 // or less sends once here and counts it.
						 if(pref.getTempoRepeticao() > 0){
	                			registerAlarmManager();
	                			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_vermelhoclick_novo));

	                	 }else{
	                		 DataContext.imokController.sendBadMsg(getActivity().getApplicationContext(), pref,anjos);
	                		 Toast.makeText(getActivity().getApplicationContext(), 
	                				 getActivity().getApplicationContext().getResources().getString(R.string.enviado)
	                				 , Toast.LENGTH_SHORT).show();
	    					 
	                		 pref.setNumVermelho(pref.getNumVermelho()+1);
	    					 bd.updatePrefs(pref);
	                	 }

						 // Runs after either branch, so with minimizing set to 1 the home screen
						 // is brought up while any repeating alarm keeps running.
						 if(pref.getMinimizeApplicationOnEmergency() == 1){
							Intent i = new Intent(Intent.ACTION_MAIN);
							i.addCategory(Intent.CATEGORY_HOME);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
						 }
	            	}
				    bd.close();
				}else{
					unregisterAlarmManager();
					v.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_vermelho_novo));
				}
				
				
			}
		});
			return rootView;
        }

    @Override
    public void onResume() {
        super.onResume();

        mTracker.setScreenName("Image~Tela Alertas");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        //verifica se o servico de localizacao esta rodando
        //verificar se premiu a notificacao para encerrar o app
        bd = new DatabaseManager(getActivity().getApplicationContext());
        // An existing controller has its location listener renewed, pairing with
        // removeLocationListner in onDestroy.
        if(DataContext.imokController == null){
            DataContext.imokController = new ImokController(bd.getUser(),getActivity().getApplicationContext());
        }else{
            DataContext.imokController.renewLocationListner();
        }

        DataContext.imokController.getCurrentLocation(false);
        bd.close();

        // The flag is cleared before the dialog is offered, so the question is asked once each
        // time the flag is set.
        if(DataContext.exitedApp == true){
            DataContext.exitedApp = false;
            checkButtonShowAlert();
        }
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	// Alarm cancellation and stopping location updates happen only when callingTime is false;
    	// while the repeating alarm is active, both are left running after the fragment is
    	// destroyed.
    	if(!DataContext.callingTime){
    		unregisterAlarmManager();
    		
    		// para de requisitar a localizacao
            DataContext.imokController.removeLocationListner();
    		
    	}
    }

	//alarm manager
	public void registerAlarmManager() {
		bd = new DatabaseManager(getActivity().getApplicationContext());
		Preferences pref = bd.getPreferences();
        Intent intent = new Intent(getActivity(), SendPeriodicalyMessageService.class);
        // Request code 0, flags 0 and an equal Intent let unregisterAlarmManager rebuild a
        // matching PendingIntent later and cancel this schedule.
        pintent = PendingIntent.getService(getActivity(), 0, intent, 0);
        // The schedule below fires first at the current time and then every TempoRepeticao seconds
        // converted to milliseconds, for example 30 becomes 30000.
        alarm = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        
        // Schedule the alarm!
        alarm.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(), pref.getTempoRepeticao() * 1000, pintent); 
        // Marks the schedule as active for the red button, onDestroy and checkButtonShowAlert.
        DataContext.callingTime = true;
        bd.close();
        
	}
	
	public void unregisterAlarmManager() {
    	try{
    	Intent intent = new Intent(getActivity(), SendPeriodicalyMessageService.class);
        // Rebuilt with the same arguments as in registerAlarmManager so that AlarmManager.cancel
        // matches the scheduled alarm; cancelling the PendingIntent too makes it unusable
        // afterwards.
        pintent = PendingIntent.getService(getActivity(), 0, intent, 0);
        alarm = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        if(alarm!= null && pintent!=null){
	        alarm.cancel(pintent);
	        pintent.cancel();
	        alarm = null;
	        pintent = null;
        }
    	}catch(IllegalArgumentException  e){
    		e.printStackTrace();
    		Log.e("com.imok", e.getMessage());
    	}
        // Cleared even when cancelling threw IllegalArgumentException, so the screen returns to
        // its idle state either way.
        DataContext.callingTime = false;
	}
	
	private void checkButtonShowAlert(){
	    // The dialog appears only while the repeating alarm is active; yes cancels it and resets
	    // the red drawable, no just dismisses the dialog.
	    if(DataContext.callingTime){
		    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
		                new ContextThemeWrapper(getActivity(), R.style.myDialog));
		        builder.setTitle(R.string.alert);
		        builder.setMessage(R.string.alert_text);
		
		        builder.setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	unregisterAlarmManager();
						DataContext.vermelho.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_vermelho_novo));
		            }
		        });
		
		        builder.setNegativeButton(getString(R.string.alert_no),new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.cancel();
		            }
		        });
		
		        builder.show();
	    }
    }

}
