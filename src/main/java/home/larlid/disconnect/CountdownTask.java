package home.larlid.disconnect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

class CountdownTask extends AsyncTask<String, Void, String> {
    final DisconnectReceiver receiver;

    CountdownTask(DisconnectReceiver receiver) {
        this.receiver = receiver;
    }

    private void resetWidgets() {
        // Leaves state at 3 so the next countdown starts from that value.
        receiver.state = 3;
        receiver.prefs.setIntPref("disconnect_turn", 1);
        receiver.prefs.setBooleanPref("widget_disabled", false);
        DisconnectReceiver.countdownCancelled = false;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(receiver.context);
        //get ids and do a full update
        ComponentName me = new ComponentName(receiver.context, MyWidgetProvider.class);
        int[] ids = appWidgetManager.getAppWidgetIds(me);
        for (int widgetId : ids) {

            // Intent that sends a widget update broadcast to the receiver
            Intent intent = new Intent(receiver.context, DisconnectReceiver.class);
            // Add the app widget ID to the intent extras.
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Puts a single int under the ids key, while updateCountdownWidgets puts the whole int
            // array.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetId);
            // Request code 0 with FLAG_UPDATE_CURRENT means every widget shares one PendingIntent,
            // so the extras of the last widget in the loop apply to all.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(receiver.context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent settingsIntent = new Intent(receiver.context, SettingsActivity.class);
            PendingIntent pendingSettings = PendingIntent.getActivity(receiver.context, 0, settingsIntent, 0);

            // Get the layout for the App Widget and attach an onClick listener
            RemoteViews widget = new RemoteViews(receiver.context.getPackageName(), R.layout.my_widget_provider);
            // Values outside 0 to 4 keep the default layout assigned above.
            switch (receiver.prefs.getIntPref("disconnect_time")) {
                case 0: {
                    widget = new RemoteViews(receiver.context.getPackageName(), R.layout.my_widget_provider_30m);
                }
                break;
                case 1: {
                    widget = new RemoteViews(receiver.context.getPackageName(), R.layout.my_widget_provider_1h);
                }
                break;
                case 2: {
                    widget = new RemoteViews(receiver.context.getPackageName(), R.layout.my_widget_provider_2h);
                }
                break;
                case 3: {
                    widget = new RemoteViews(receiver.context.getPackageName(), R.layout.my_widget_provider_4h);
                }
                break;
                case 4: {
                    widget = new RemoteViews(receiver.context.getPackageName(), R.layout.my_widget_provider_8h);
                }
                break;
            }


            widget.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);
            widget.setOnClickPendingIntent(R.id.button, pendingSettings);
            widget.setTextViewText(R.id.button, "");

            appWidgetManager.updateAppWidget(widgetId, widget);
        }
    }

    private void updateCountdownWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(receiver.context);
        //get ids and do a full update
        ComponentName me = new ComponentName(receiver.context, MyWidgetProvider.class);
        int[] ids = appWidgetManager.getAppWidgetIds(me);
        for (int widgetId : ids) {

            // show the remaining seconds
            RemoteViews views = new RemoteViews(receiver.context.getPackageName(), R.layout.countdown);
            // Shown text is the raw state, the count of remaining steps.
            Log.w("WidgetExample", String.valueOf(receiver.state));
            views.setTextViewText(R.id.appwidget_text, String.valueOf(receiver.state));
            // Tapping the countdown sends a widget update broadcast
            Intent intent = new Intent(receiver.context, MyWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Every widget gets the full id array, so one tap updates all widgets.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(receiver.context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);


            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    protected String runCountdown(String... msg) {
        // Counts receiver.state down by one per loop, about one second per step unless
        // countdownCancelled skips the sleep, so a cancel drains the remaining count
        // without waiting.
        while (receiver.state > 0) {
            try {

                publishProgress();

                if (DisconnectReceiver.countdownCancelled) {
                    Log.i("DisconnectReceiver", " Interrupted!!!");
                } else {
                    Thread.sleep(1000);
                }

                if (isCancelled() && !DisconnectReceiver.countdownCancelled) {
                    // On cancel the state is set to 3 once and then decremented below, so the loop
                    // runs two more passes before ending; countdownCancelled makes onPostExecute
                    // reset the widgets instead of going offline.
                    receiver.state = 3;
                    DisconnectReceiver.countdownCancelled = true;
                    Log.i("DisconnectReceiver", " Interrupted!!!");
                }


            } catch (java.lang.InterruptedException ie) {
                // Clears the interrupt flag so the next sleep is not cut short at once; the
                // decrement below still runs for the interrupted pass.
                Thread.interrupted();
            }
            receiver.state--;
        }
        return "Executed";
    }

    protected void onCountdownFinished(String msg) {


        // Cleared before either branch so a new countdown can be requested once this one has
        // finished.
        DisconnectReceiver.countdownRunning = false;

        // A cancel during the countdown takes priority over going offline, so no radios
        // are turned off in that case.
        if (DisconnectReceiver.countdownCancelled) {
            Log.i("DisconnectReceiver", " Interrupted!!!");

            resetWidgets();

        } else {

            Log.i("DisconnectReceiver", "CountDown finished. Restarting DisconnectReceiver 1.");

            // set offline
            receiver.prefs.setIntPref("disconnect_turn", 3);
            receiver.prefs.setBooleanPref("widget_disabled", true);

            // create components for the alarm
            receiver.alarmManager = (AlarmManager) receiver.context
                    .getSystemService(Context.ALARM_SERVICE);
            receiver.receiverIntent = new Intent(receiver.context, DisconnectReceiver.class);
            // Stored on the receiver so scheduleAlarm can use the same alarm components.
            receiver.pendingIntent = PendingIntent.getBroadcast(receiver.context, 0, receiver.receiverIntent, 0);

            //deactivate
            if (receiver.prefs.getBooleanPref("wifi")) {
                receiver.disableWifi();
            }
            if (receiver.prefs.getBooleanPref("phone")) {
                receiver.silencePhone();
            }
            if (receiver.prefs.getBooleanPref("mobile_data")) {
                receiver.toggleMobileData(false);
            }

            // update widget state
            receiver.updateWidgetState(0);

            receiver.scheduleAlarm();
        }
    }

    protected void publishCountdown(Void... msg) {

        updateCountdownWidgets();

    }

    @Override
    protected String doInBackground(String... msg) {
        return runCountdown(msg);
    }

    @Override
    protected void onPostExecute(String msg) {
        onCountdownFinished(msg);
    }

    @Override
    protected void onPreExecute() {
        // Set on the UI thread before doInBackground starts, marking a countdown in progress.
        DisconnectReceiver.countdownRunning = true;
    }

    @Override
    protected void onProgressUpdate(Void... msg) {
        publishCountdown(msg);
    }
}
