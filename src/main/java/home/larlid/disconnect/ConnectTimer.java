/*
 * Restores connectivity and the phone's ringer after a disconnect period, then returns the widgets
 * to their idle look. After a reboot it acts only if the stored state shows an unfinished period;
 * any other broadcast always triggers the restore. The restore steps read values that
 * DisconnectReceiver saved while disconnecting: whether Wi-Fi had been on and the earlier ringer
 * mode. updateWidgets then sets the shared turn counter back to 1, so the next widget tap starts a
 * new period.
 */
package home.larlid.disconnect;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.ak;
import android.support.v4.app.al;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

public class ConnectTimer extends BroadcastReceiver {
	
	/**
	 * Assigned at the start of each onReceive; every helper below reads it, so none may run before
	 * onReceive.
	 */
	Context context;
    private SettingsStore prefs;
	
	/**
	 * Puts back the mode saved under ringer_mode by DisconnectReceiver.silencePhone. A saved
	 * silent mode means the phone was already silent, so nothing changes and no toast appears.
	 */
	private void restoreRingerMode() {
		
		int ringer_mode = prefs.getIntPref("ringer_mode");	
    	
		if (ringer_mode != AudioManager.RINGER_MODE_SILENT) {
			
			Toast.makeText(context, context.getText(R.string.restoring_phone), Toast.LENGTH_SHORT).show();

			AudioManager audioManager =	(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

			audioManager.setRingerMode(ringer_mode);
		}
		
	}
	
	/**
	 * Reads ConnectivityManager's private mService field, looks up setMobileDataEnabled(boolean)
	 * on that object's runtime class and invokes it. A missing field or method, or a refused call,
	 * lands in the catch, which shows a toast and prints the trace instead of stopping the
	 * receiver.
	 */
	private void toggleMobileData(boolean enabled) {
		Toast.makeText(context, context.getText(R.string.connecting)+" "+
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
	 * wifi_enabled is true only if DisconnectReceiver.disableWifi found Wi-Fi on and switched it
	 * off, so Wi-Fi that was already off stays off.
	 */
	private void enableWifi() {
		boolean wifi = prefs.getBooleanPref("wifi_enabled");
		
		if (wifi) {
			Toast.makeText(context, context.getText(R.string.connecting)+" "+
									context.getText(R.string.wifi), Toast.LENGTH_SHORT).show();
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(true);
		}
	}
	
	private void updateWidgets(){

    	// Turn 1 is DisconnectReceiver's start step, so the next tap begins a new countdown.
    	prefs.setIntPref("disconnect_turn", 1);
    	prefs.setBooleanPref("widget_disabled", false);

		// Cleared so the next countdown starts with no cancellation pending.
		DisconnectReceiver.countdownCancelled = false;
    	
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(
        						new ComponentName(context, MyWidgetProvider.class));

        // Tapping the text sends ACTION_APPWIDGET_UPDATE to DisconnectReceiver, which at turn 1
        // starts the countdown; the button opens SettingsActivity.
        for (int widgetId : allWidgetIds) {

            Intent intent = new Intent(context, DisconnectReceiver.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetId);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent settingsIntent = new Intent(context, SettingsActivity.class);
            PendingIntent pSettingsIntent = PendingIntent.getActivity(
            						context, 0, settingsIntent, 0);

            // Get the layout for the App Widget and attach an on-click listener
            // to the button
        	RemoteViews remoteViews;
        	
            // Indices 0 to 4 stand for 30 min, 1 h, 2 h, 4 h and 8 h, as in SettingsActivity; any
            // other value gets the plain layout.
            switch (prefs.getIntPref("disconnect_time")) {
			case 0:
				remoteViews = new RemoteViews(context.getPackageName(),
										R.layout.my_widget_provider_30m);
				break;
			case 1:
				remoteViews = new RemoteViews(context.getPackageName(),
										R.layout.my_widget_provider_1h);
				break;
			case 2:
				remoteViews = new RemoteViews(context.getPackageName(),
										R.layout.my_widget_provider_2h);
				break;
			case 3:
				remoteViews = new RemoteViews(context.getPackageName(),
										R.layout.my_widget_provider_4h);
				break;
			case 4:
				remoteViews = new RemoteViews(context.getPackageName(),
										R.layout.my_widget_provider_8h);
				break;				
			default:
				remoteViews = new RemoteViews(context.getPackageName(),
										R.layout.my_widget_provider);
			}
            remoteViews.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.button, pSettingsIntent);
            remoteViews.setTextViewText(R.id.button,"");
            
            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
    	}
	}
	
	/**
	 * nextInt(22) returns 0 to 21, so the text comes from one of quote0 to quote21. getIdentifier
	 * yields 0 for a name that does not exist, so all 22 must be defined.
	 */
	private void showQuoteNotification() {
		Random rnd = new Random();
		
		int number = rnd.nextInt(22);
		
	    String pkgName = context.getPackageName();
		String resName = "quote" + Integer.toString(number);
		int quoteID = context.getResources().getIdentifier(resName, "string", pkgName);


	    ak bigTextStyle = new ak();
	    bigTextStyle.a(context.getString(quoteID));


		al mBuilder = new al(context)
		.a(R.drawable.ic_launcher)
		.a(context.getString(R.string.app_name))
		.b(context.getString(R.string.connected))
		.a(true)
	    .a(bigTextStyle);
		
	    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		
		// The fixed id 0 makes each new notification replace the previous one.
		notificationManager.notify(0, mBuilder.a());
	}

	@Override
	public void onReceive(Context c, Intent intent) {

		Log.i("ConnectTimer", "Reconnecting again");

		context = c;
		
		prefs = new SettingsStore(context); 
		
		boolean enable_reconnection = true;
		
		// Example: after a reboot with widget_disabled false and disconnect_turn 1 the receiver is
		// idle, so the restore is skipped; with turn 4 it runs.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			if ((prefs.getBooleanPref("widget_disabled") || prefs.getIntPref("disconnect_turn") != 1)) {
				
				Toast.makeText(context, "Widget disabled - do something", Toast.LENGTH_LONG).show();
				enable_reconnection = true;
				
			} else {
				
				String test_variable = Integer.toString(prefs.getIntPref("disconnect_time"));
				Toast.makeText(context, "Widget not disabled - do nothing test="+test_variable, Toast.LENGTH_LONG).show();
				enable_reconnection = false;
				
			}
		}
		
		// Each step also needs its option ticked in settings (keys wifi, phone, mobile_data),
		// which are separate from the state saved during disconnection.
		if (enable_reconnection) {
			
			if (prefs.getBooleanPref("wifi")) {
				enableWifi();
			}

			if (prefs.getBooleanPref("phone")) {
				restoreRingerMode();
			}
			
			if (prefs.getBooleanPref("mobile_data")) {
				toggleMobileData(true);
			}
			
			updateWidgets();
			
			// request showing the notification (if selected in options)
			if (prefs.getBooleanPref("notifications") == true)
				showQuoteNotification();
			
		}
	}
}
