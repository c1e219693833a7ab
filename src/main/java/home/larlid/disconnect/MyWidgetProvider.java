/*
 * Draws the idle widget and writes first-run defaults. onUpdate is called by the system or
 * directly from SettingsActivity. It marks a running countdown as cancelled and, unless
 * widget_disabled is set, redraws each widget through updateWidget. updateWidget picks the layout
 * for the chosen period, sends text taps to DisconnectReceiver and opens SettingsActivity from the
 * button.
 */
package home.larlid.disconnect;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class MyWidgetProvider extends AppWidgetProvider {

	private SettingsStore prefs;
        
    private static Intent refreshIntent;
    
    private static Intent settingsIntent;


    /**
     * Updates are pushed only while disconnect_turn is below 2, the idle state; during a period
     * the waiting layouts set by DisconnectReceiver stay on screen. The static intents are rebuilt
     * on each call, so they hold the ones for the last widget id passed.
     */
    static void updateWidget (Context context, AppWidgetManager appWidgetManager,
                              int appWidgetId) {
    	
        SettingsStore prefs = new SettingsStore(context); 

        refreshIntent = new Intent(context, DisconnectReceiver.class);
        refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetId);

        // Request code 0 with FLAG_UPDATE_CURRENT means all widgets share one PendingIntent, whose
        // extras are replaced by the latest call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        settingsIntent = new Intent(context, SettingsActivity.class);
        PendingIntent pSettingsIntent = PendingIntent.getActivity(context, 0, settingsIntent, 0);

    	RemoteViews widgetView;
        switch (prefs.getIntPref("disconnect_time")) {
		case 0:
			widgetView = new RemoteViews(context.getPackageName(),
										R.layout.my_widget_provider_30m);
			break;
		case 1:
			widgetView = new RemoteViews(context.getPackageName(),
										R.layout.my_widget_provider_1h);
			break;
		case 2:
			widgetView = new RemoteViews(context.getPackageName(),
										R.layout.my_widget_provider_2h);
			break;
		case 3:
			widgetView = new RemoteViews(context.getPackageName(),
										R.layout.my_widget_provider_4h);
			break;
		case 4:
			widgetView = new RemoteViews(context.getPackageName(),
										R.layout.my_widget_provider_8h);
			break;				
		default:
			widgetView = new RemoteViews(context.getPackageName(),
										R.layout.my_widget_provider);
		}
        
        if (prefs.getIntPref("disconnect_turn") < 2) {
        
	        // Attach an on-click listener to the icon
	        widgetView.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);
	        widgetView.setOnClickPendingIntent(R.id.button, pSettingsIntent);
	        widgetView.setTextViewText(R.id.button,"");
	
	        // Tell the AppWidgetManager to perform an update on the current app widget
	        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
        
        } // end if
    }

	@Override
	public void onDisabled(Context context) {
	}


	@Override
	public void onEnabled(Context context) {
		
		prefs = new SettingsStore(context);
		
		// The control flag is written last, so defaults are applied only once; later onEnabled
		// calls keep the user's choices.
		if (!prefs.getBooleanPref("control_not_first_time_3")) {

			prefs.setBooleanPref("widget_disabled", false);
			
			prefs.setIntPref("disconnect_turn", 1);

			// set default values (reset all the options)
			prefs.setBooleanPref("wifi", true);
			prefs.setBooleanPref("mobile_data", true);
			prefs.setBooleanPref("phone", false);
			prefs.setIntPref("disconnect_time", 0);
			prefs.setBooleanPref("notifications", false);
			
			prefs.setBooleanPref("control_not_first_time_3", true);
		}

		
	}


	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		prefs = new SettingsStore(context); 
		
		boolean widget_disabled = prefs.getBooleanPref("widget_disabled");
		
		// Any update during a countdown, such as one from a settings change, raises
		// countdownCancelled.
		if (DisconnectReceiver.countdownRunning)
			DisconnectReceiver.countdownCancelled = true;
		
		if (!widget_disabled) {
			
			for (int widgetId : appWidgetIds) {
	
					updateWidget(context, appWidgetManager, widgetId);
			} // end of for loop
			
		} // end of if() statement
		
	} // end of method

}
