/*
 * Runs the disconnect period as a chain of broadcasts driven by the stored disconnect_turn
 * counter. At turn 1 a widget tap moves the counter to 2 and starts CountdownTask with this
 * receiver. At turns 2 to 5 each broadcast advances the counter, shows the next waiting layout and
 * sets an alarm that calls this receiver again a quarter of the period later. At turn 6 the
 * counter returns to 1 and an immediate alarm fires ConnectTimer. The helpers switch off Wi-Fi,
 * silence the phone or switch mobile data, saving what ConnectTimer needs to undo them.
 */
package home.larlid.disconnect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DisconnectReceiver extends BroadcastReceiver {

	/**
	 * context and prefs are reassigned at the start of each onReceive, and all helpers depend on
	 * them.
	 */
	Context context;
	SettingsStore prefs;

	/**
	 * Assigned only in the turn 2 to 6 branches; scheduleAlarm uses alarmManager and
	 * pendingIntent, so both must be set before it is called.
	 */
	AlarmManager alarmManager;
	PendingIntent pendingIntent;
	Intent receiverIntent;

	/**
	 * Shared across classes: MyWidgetProvider.onUpdate sets countdownCancelled while
	 * countdownRunning is true, and ConnectTimer.updateWidgets clears it.
	 */
	public static boolean countdownCancelled = false;
	public static boolean countdownRunning = false;
	final String logTag = "DisconnectReceiver";

	int state = 3;
	
	/**
	 * Records in wifi_enabled whether Wi-Fi was on before this call, so ConnectTimer.enableWifi
	 * turns it back on only in that case. Both branches write the key, so a true left from an
	 * earlier period is overwritten.
	 */
	final void disableWifi (){
		
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			Toast.makeText(context, context.getText(R.string.disconnecting)+" "+
				context.getText(R.string.wifi), Toast.LENGTH_SHORT).show();
			prefs.setBooleanPref("wifi_enabled", true);
			wifiManager.setWifiEnabled(false);
		} else {
			prefs.setBooleanPref("wifi_enabled", false);
		}
	}
	
	/**
	 * new_layout 0 to 3 picks the waiting layout for turns 2 to 5 in order; any other value reuses
	 * the last one.
	 */
	void updateWidgetState(int new_layout) {
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(
        						new ComponentName(context, MyWidgetProvider.class));

        for (int widgetId : allWidgetIds) {
        	
        	// Get the layout for the App Widget
        	RemoteViews remoteViews;
        	
        	// SHOW NEW LAYOUT (for the next step)
        	switch (new_layout){
        	case 0:
        		remoteViews = new RemoteViews(context.getPackageName(),
										R.layout.state_waiting2a);
        		break;
        	case 1:
        		remoteViews = new RemoteViews(context.getPackageName(),
										R.layout.state_waiting2b);
        		break;
        	case 2:
        		remoteViews = new RemoteViews(context.getPackageName(),
										R.layout.state_waiting2c);
        		break;
        	case 3:
        		remoteViews = new RemoteViews(context.getPackageName(),
										R.layout.state_waiting2d);
        		break;
        	default:
        		remoteViews = new RemoteViews(context.getPackageName(),
										R.layout.state_waiting2d);
        	}
            
            // The label shows the chosen period, using the same 0 to 4 indices as scheduleAlarm;
            // unknown indices leave it empty.
            switch (prefs.getIntPref("disconnect_time")) {
			case 0:
	            remoteViews.setTextViewText(R.id.appwidget_text, "\u00bdh");
				break;
			case 1:
	            remoteViews.setTextViewText(R.id.appwidget_text, "1h");
				break;
			case 2:
	            remoteViews.setTextViewText(R.id.appwidget_text, "2h");
				break;
			case 3:
	            remoteViews.setTextViewText(R.id.appwidget_text, "4h");
				break;
			case 4:
	            remoteViews.setTextViewText(R.id.appwidget_text, "8h");
				break;				
			default:
	            remoteViews.setTextViewText(R.id.appwidget_text, "");
			}
            
            
            Intent intent = new Intent(context, MyWidgetProvider.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setPendingIntentTemplate(R.id.appwidget_text, pendingIntent);
            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
    	}
	}

	
	/**
	 * Same reflective route as ConnectTimer.toggleMobileData, with a disconnecting toast; failures
	 * are caught, shown as a toast and printed.
	 */
	void toggleMobileData(boolean enabled) {
		Toast.makeText(context, context.getText(R.string.disconnecting)+" "+
							context.getText(R.string.mobile_data), Toast.LENGTH_SHORT).show();
		ConnectivityManager dataManager;
	    try{
	        dataManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
	        // reach the hidden setMobileDataEnabled through the manager's internal service
	        Field serviceField = Class.forName(dataManager.getClass().getName()).getDeclaredField("mService");
	        serviceField.setAccessible(true);
	        Object service = serviceField.get(dataManager);
	        Method dataMtd = Class.forName(service.getClass().getName())
	        		.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);  
	        dataMtd.setAccessible(true);  
	        dataMtd.invoke(service, enabled);  
	    }catch(Exception ex){  
	        Toast.makeText(context, context.getText(R.string.failed_mobile_data), Toast.LENGTH_SHORT).show();
	    	ex.printStackTrace();  
	    }  
	  
	}

	/**
	 * The mode is saved even when it is already silent, and ConnectTimer.restoreRingerMode treats
	 * a saved silent mode as nothing to restore.
	 */
	final void silencePhone () {
		AudioManager audioManager =	(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		int ringer_mode = audioManager.getRingerMode();
	    
		prefs.setIntPref("ringer_mode", ringer_mode);

		if (ringer_mode != AudioManager.RINGER_MODE_SILENT) {
			Toast.makeText(context, context.getText(R.string.silencing_phone), Toast.LENGTH_SHORT).show();

			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}
	}
	
	/**
	 * Each step waits a quarter of the period, and four steps make it up. Index 0 gives 450000 ms,
	 * which is 7.5 min, and four of these are 30 min. Index 4 gives 7200000 ms, 2 h, and four of
	 * these are 8 h. An unknown index waits 1000 ms per step.
	 */
	final void scheduleAlarm() {
		
		long wakeUpTime;
		
		Calendar rightNow = GregorianCalendar.getInstance();
		
		switch (prefs.getIntPref("disconnect_time")) {
		case 0: // 30 min
			wakeUpTime = 450000L;
			break;
		case 1: // 1 h
			wakeUpTime = 900000L;
			break;
		case 2: // 2 h
			wakeUpTime = 1800000L;
			break;
		case 3: // 4 h
			wakeUpTime = 3600000L;
			break;
		case 4: // 8 h
			wakeUpTime = 7200000L;
			break;
		default:
			wakeUpTime = 1000L;
		}
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device, so the offset is added to
		// the current time.
		wakeUpTime = rightNow.getTimeInMillis()+wakeUpTime;
		
		// Every step builds the intent with the same component and request code 0, so the system
		// returns the same PendingIntent and set replaces any earlier alarm for it instead of
		// adding one.
		alarmManager.set(AlarmManager.RTC_WAKEUP, wakeUpTime, pendingIntent);
		
		Log.i(logTag, "Starting 15 sec alarm. disconnect_turn == "
				+ String.valueOf(prefs.getIntPref("disconnect_turn")));
		
	}
	
	@Override	
	public void onReceive(Context c, Intent intent) {
		
		context = c;

		prefs = new SettingsStore(context); 
		
		Log.i(logTag, "Starting to disconnect");
		
		// disconnect_turn is the only state carried between broadcasts. Turn 0 only logs, and
		// values above 6 match no case, so nothing is done.
		int turn = prefs.getIntPref("disconnect_turn");
		
		switch (turn) {
		case 0:
			Log.i(logTag, "disconnect_turn == " + String.valueOf(turn));
			break;

		case 1:
			Log.i(logTag, "disconnect_turn == " + String.valueOf(turn));
			// Written before the task starts, so the next broadcast this receiver gets runs the
			// turn 2 step.
			prefs.setIntPref("disconnect_turn", 2);
			new CountdownTask(this).execute("");
			break;
			

		case 2:
			Log.i(logTag, "disconnect_turn == " + String.valueOf(turn));
			
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
		    receiverIntent = new Intent(context, DisconnectReceiver.class);
			
		    pendingIntent = PendingIntent.getBroadcast(this.context, 0, receiverIntent, 0);			
			
			prefs.setIntPref("disconnect_turn", 3);
			
            // Update Widget
			updateWidgetState(0);
			
			// schedule the next step...
			
			scheduleAlarm();
			
			break;

			
		case 3:
			Log.i(logTag, "disconnect_turn == " + String.valueOf(turn));
			
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
		    receiverIntent = new Intent(context, DisconnectReceiver.class);
			
		    pendingIntent = PendingIntent.getBroadcast(this.context, 0, receiverIntent, 0);			
			
			prefs.setIntPref("disconnect_turn", 4);
			
            // Update Widget
			updateWidgetState(1);

			scheduleAlarm();
			
			break;			

			
		case 4:
			Log.i(logTag, "disconnect_turn == " + String.valueOf(turn));
				
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
		    receiverIntent = new Intent(context, DisconnectReceiver.class);
			
		    pendingIntent = PendingIntent.getBroadcast(this.context, 0, receiverIntent, 0);			
			
			prefs.setIntPref("disconnect_turn", 5);
			
            // Update Widget
			updateWidgetState(2);
				
			scheduleAlarm();
	
			break;			
		

		case 5:
			Log.i(logTag, "disconnect_turn == " + String.valueOf(turn));
				
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
		    receiverIntent = new Intent(context, DisconnectReceiver.class);
			
		    pendingIntent = PendingIntent.getBroadcast(this.context, 0, receiverIntent, 0);			
			
			prefs.setIntPref("disconnect_turn", 6);
				
            // Update Widget
			updateWidgetState(3);
				
			scheduleAlarm();
	
			break;			
			
				
		case 6:
			Log.i(logTag, "disconnect_turn == " + String.valueOf(turn));
			
			// With widget_disabled false and the turn reset to 1 below, ConnectTimer's boot check
			// treats the chain as finished.
			prefs.setBooleanPref("widget_disabled", false);
				
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
		    // The final alarm targets ConnectTimer rather than this receiver, which ends the
		    // disconnect chain. It is due at once, as the four alarms before it made up the period.
		    receiverIntent = new Intent(context, ConnectTimer.class);
			
		    pendingIntent = PendingIntent.getBroadcast(this.context, 0, receiverIntent, 0);			
			
			prefs.setIntPref("disconnect_turn", 1);
			
			alarmManager.set(AlarmManager.RTC_WAKEUP, GregorianCalendar.getInstance().getTimeInMillis(), pendingIntent);
			
			break;	

		}
		
		
	}


}
