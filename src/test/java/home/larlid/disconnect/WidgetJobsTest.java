/*
 * Drives the widget, the settings screen and the receivers as the host would, using Robolectric
 * shadows for the widget host, alarms, notifications and toasts. It checks stored preferences,
 * widget layouts, WiFi and ringer after each step. Alarms never fire by time: fireAlarm sends the
 * one pending PendingIntent itself. Posted work only runs when idle() drains the main looper. The
 * countdown runs on its own thread, so awaitCountdown polls it with real sleeps.
 */
package home.larlid.disconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The jobs of ../shared/JOBS.md, each from its start in the host, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    private Application app;
    private ShadowAppWidgetManager home;
    private WifiManager wifi;
    private AudioManager audio;
    private ShadowAlarmManager alarms;
    private SettingsStore prefs;

    @Before
    public void setUp() {
        // These flags are static and outlive a test; clearing them keeps an earlier test's
        // countdown from leaking into this one.
        DisconnectReceiver.countdownCancelled = false;
        DisconnectReceiver.countdownRunning = false;
        app = RuntimeEnvironment.getApplication();
        home = shadowOf(AppWidgetManager.getInstance(app));
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // WiFi on and the ringer normal are the state a cycle saves before disconnecting, unless a
        // test changes them first.
        wifi.setWifiEnabled(true);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        prefs = new SettingsStore(app);
    }

    private int placeWidget() {
        return home.createWidget(MyWidgetProvider.class, R.layout.my_widget_provider);
    }

    private String layoutOf(int widgetId) {
        // Gives the entry name of the layout the widget's views were last built from, such as
        // my_widget_provider_30m or countdown.
        return app.getResources().getResourceEntryName(home.getViewFor(widgetId).getSourceLayoutResId());
    }

    private TextView textOf(int widgetId) {
        return home.getViewFor(widgetId).findViewById(R.id.appwidget_text);
    }

    private void idle() {
        // Runs every task posted to the main looper so far; broadcasts and posted widget updates
        // take effect only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(View view) {
        view.performClick();
        idle();
    }

    /** Opens the settings and clicks the given controls, then leaves the screen. */
    private void changeSettings(int... controls) {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        for (int id : controls) {
            click(settings.get().findViewById(id));
        }
        // Pausing is what makes the activity redraw the widget (shown in the redraw test), so
        // changed settings reach the layout.
        settings.pause().stop();
        idle();
    }

    /** Waits for the countdown thread, returning each text the countdown layout showed. */
    private List<String> awaitCountdown(int widgetId) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        // Ten seconds of wall time bound the wait; each pass drains the looper so the thread's
        // posted updates land, then sleeps 20 ms.
        long end = System.nanoTime() + 10_000_000_000L;
        while (DisconnectReceiver.countdownRunning && System.nanoTime() < end) {
            idle();
            if (layoutOf(widgetId).equals("countdown")) {
                String text = textOf(widgetId).getText().toString();
                // Only a change of text is recorded, so a countdown through 3, 2, 1 gives [3, 2,
                // 1] however many polls saw each number.
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text)) {
                    shown.add(text);
                }
            }
            Thread.sleep(20);
        }
        assertFalse("countdown did not finish", DisconnectReceiver.countdownRunning);
        return shown;
    }

    private ScheduledAlarm onlyAlarm() {
        // Every caller expects exactly one pending alarm; none or two fail the test here.
        assertEquals(1, alarms.getScheduledAlarms().size());
        return alarms.getScheduledAlarms().get(0);
    }

    /** Fires the one pending alarm and returns the class it reached. */
    private String fireAlarm() throws Exception {
        onlyAlarm();
        // getNextScheduledAlarm takes the alarm off the shadow's list, so after the receiver runs
        // only what it scheduled anew is pending.
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        alarm.operation.send();
        idle();
        // The PendingIntent's saved intent names the receiver the alarm targets, telling a waiting
        // step from the reconnect.
        return shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    private Notification quoteNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
    }

    private void bootCompleted() {
        // The explicit component delivers the boot broadcast to ConnectTimer alone.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(new ComponentName(app, ConnectTimer.class)));
        idle();
    }

    @Test
    public void placingTheWidgetStoresDefaultsOnlyTheFirstTimeAndShowsThePeriod() {
        // Defaults: wifi and mobile data on, phone and notifications off, period index 0 and turn
        // 1; index 0 selects the 30 minute layout.
        int widgetId = placeWidget();
        assertTrue(prefs.getBooleanPref("wifi"));
        assertTrue(prefs.getBooleanPref("mobile_data"));
        assertFalse(prefs.getBooleanPref("phone"));
        assertFalse(prefs.getBooleanPref("notifications"));
        assertFalse(prefs.getBooleanPref("widget_disabled"));
        assertEquals(0, prefs.getIntPref("disconnect_time"));
        assertEquals(1, prefs.getIntPref("disconnect_turn"));
        assertEquals("my_widget_provider_30m", layoutOf(widgetId));

        // check_wifi turns wifi off and b2h stores period index 2, so re-enabling the provider
        // below must keep these rather than restore the defaults.
        changeSettings(R.id.check_wifi, R.id.b2h);
        // all widgets were removed and one is placed again: the host enables the provider anew
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                .setComponent(new ComponentName(app, MyWidgetProvider.class)));
        idle();
        int second = placeWidget();
        assertFalse(prefs.getBooleanPref("wifi"));
        assertEquals(2, prefs.getIntPref("disconnect_time"));
        assertEquals("my_widget_provider_2h", layoutOf(second));
    }

    @Test
    public void settingsStoreEachClickAndRedrawTheWidgetOnLeaving() {
        int widgetId = placeWidget();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        Spanned about = (Spanned) ((TextView) settings.findViewById(R.id.about_text)).getText();
        assertEquals(1, about.getSpans(0, about.length(), URLSpan.class).length);

        click(settings.findViewById(R.id.check_wifi));
        click(settings.findViewById(R.id.check_mobile_data));
        click(settings.findViewById(R.id.check_phone));
        click(settings.findViewById(R.id.check_notifications));
        assertFalse(prefs.getBooleanPref("wifi"));
        assertFalse(prefs.getBooleanPref("mobile_data"));
        assertTrue(prefs.getBooleanPref("phone"));
        assertTrue(prefs.getBooleanPref("notifications"));

        // Radio order maps to stored indexes 0 to 4; clicking from last to first shows each click
        // is stored at once.
        int[] radios = {R.id.b30min, R.id.b1h, R.id.b2h, R.id.b4h, R.id.b8h};
        for (int period = radios.length - 1; period >= 0; period--) {
            click(settings.findViewById(radios[period]));
            assertEquals(period, prefs.getIntPref("disconnect_time"));
        }
        // b4h after b30min leaves the stored period ahead of the widget, which still shows 30m
        // until the pause redraws it.
        click(settings.findViewById(R.id.b4h));
        assertEquals("my_widget_provider_30m", layoutOf(widgetId));
        controller.pause();
        idle();
        assertEquals("my_widget_provider_4h", layoutOf(widgetId));
    }

    @Test
    public void disconnectWaitAndReconnectRunTheWholeCycle() throws Exception {
        int widgetId = placeWidget();
        // Phone and notifications are switched on so the cycle also silences the ringer and posts
        // a quote at the end.
        changeSettings(R.id.check_phone, R.id.check_notifications);

        // Disconnect
        click(textOf(widgetId));
        // disconnect_turn tracks the cycle: 1 idle, 2 counting down, 3 disconnected, 4 to 6 the
        // waiting stages, 1 again once the reconnect is scheduled.
        assertEquals(2, prefs.getIntPref("disconnect_turn"));
        assertEquals(List.of("3", "2", "1"), awaitCountdown(widgetId));
        assertFalse(wifi.isWifiEnabled());
        assertTrue(prefs.getBooleanPref("wifi_enabled"));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, prefs.getIntPref("ringer_mode"));
        // Mobile data is on by default; the failed_mobile_data toast is shown for it and the cycle
        // still reaches the waiting layout.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.failed_mobile_data)));
        assertEquals(3, prefs.getIntPref("disconnect_turn"));
        assertTrue(prefs.getBooleanPref("widget_disabled"));
        assertEquals("state_waiting2a", layoutOf(widgetId));
        assertEquals("\u00bdh", textOf(widgetId).getText().toString());
        // Period index 0 is 30 minutes, so the first alarm is a quarter, 450000 ms, ahead; the 10
        // s window allows for time spent since it was set.
        long away = onlyAlarm().triggerAtTime - Calendar.getInstance().getTimeInMillis();
        assertTrue("alarm in " + away + " ms", away > 440000L && away <= 450000L);

        // Wait
        String[] stages = {"state_waiting2b", "state_waiting2c", "state_waiting2d"};
        // Each of these three alarms reaches DisconnectReceiver, moves the turn through 4, 5, 6
        // and advances the waiting layout from b to d, still labelled ½h.
        for (int i = 0; i < stages.length; i++) {
            assertEquals(DisconnectReceiver.class.getName(), fireAlarm());
            assertEquals(4 + i, prefs.getIntPref("disconnect_turn"));
            assertEquals(stages[i], layoutOf(widgetId));
            assertEquals("\u00bdh", textOf(widgetId).getText().toString());
        }
        // The fourth quarter sets the turn back to 1 and schedules the reconnect; no quote is
        // posted yet.
        assertEquals(DisconnectReceiver.class.getName(), fireAlarm());
        assertEquals(1, prefs.getIntPref("disconnect_turn"));
        assertNull(quoteNotification());
        // four quarters have passed: the reconnect is due now, not a fifth quarter later
        assertTrue(onlyAlarm().triggerAtTime <= Calendar.getInstance().getTimeInMillis());

        // Reconnect
        assertEquals(ConnectTimer.class.getName(), fireAlarm());
        // Reconnect restores what was saved before the cycle: WiFi on, ringer normal, idle layout
        // and turn 1.
        assertTrue(wifi.isWifiEnabled());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals("my_widget_provider_30m", layoutOf(widgetId));
        assertEquals(1, prefs.getIntPref("disconnect_turn"));
        assertFalse(prefs.getBooleanPref("widget_disabled"));
        Notification quote = quoteNotification();
        assertNotNull(quote);
        assertEquals(app.getString(R.string.app_name), quote.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.connected), quote.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        String bigText = quote.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        List<String> quotes = new ArrayList<>();
        // The big text must equal one of the 22 strings quote0 to quote21, looked up by name.
        for (int i = 0; i < 22; i++) {
            quotes.add(app.getString(app.getResources().getIdentifier("quote" + i, "string", app.getPackageName())));
        }
        assertTrue(bigText, quotes.contains(bigText));
    }

    @Test
    public void aTapOnTheCountdownCancelsIt() throws Exception {
        int widgetId = placeWidget();
        click(textOf(widgetId));
        // Waits up to five seconds for the countdown layout, so the second tap lands on a running
        // countdown.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!layoutOf(widgetId).equals("countdown") && System.nanoTime() < end) {
            idle();
            Thread.sleep(20);
        }
        click(textOf(widgetId));
        awaitCountdown(widgetId);
        // The cancelled countdown returns to the idle state without disconnecting or scheduling
        // any alarm.
        assertEquals("my_widget_provider_30m", layoutOf(widgetId));
        assertEquals(1, prefs.getIntPref("disconnect_turn"));
        assertFalse(prefs.getBooleanPref("widget_disabled"));
        assertTrue(wifi.isWifiEnabled());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // a countdown task cancelled while it runs ends after two more steps
        DisconnectReceiver receiver = new DisconnectReceiver();
        receiver.context = app;
        receiver.prefs = prefs;
        // State 1 and a cancel made before the thread starts; join waits at most five seconds,
        // after which state must have come down to 0.
        receiver.state = 1;
        CountdownTask task = new CountdownTask(receiver);
        task.cancel(false);
        Thread countdown = new Thread(() -> task.runCountdown());
        countdown.setDaemon(true);
        countdown.start();
        countdown.join(5000);
        assertFalse("the cancelled countdown never ended", countdown.isAlive());
        assertEquals(0, receiver.state);
    }

    @Test
    public void afterBootReconnectsOnlyACycleLeftPartWay() throws Exception {
        int widgetId = placeWidget();
        click(textOf(widgetId));
        awaitCountdown(widgetId);
        assertFalse(wifi.isWifiEnabled());

        // WiFi is off with the cycle under way, so the boot reconnects it and resets the widget to
        // idle.
        bootCompleted();
        assertTrue(wifi.isWifiEnabled());
        assertEquals("my_widget_provider_30m", layoutOf(widgetId));
        assertEquals(1, prefs.getIntPref("disconnect_turn"));
        assertFalse(prefs.getBooleanPref("widget_disabled"));

        // With the turn back at 1, a second boot leaves WiFi off and shows only the "Widget not
        // disabled" toast.
        wifi.setWifiEnabled(false);
        bootCompleted();
        assertFalse(wifi.isWifiEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Widget not disabled"));
    }

    @Test
    public void eachAlarmIsAQuarterOfThePeriodAndAnUnknownPeriodOneSecond() {
        placeWidget();
        // Quarters in ms of periods 0 to 4, e.g. 8 h = 28800000 / 4 = 7200000; index 5 lies
        // outside the radios and gets 1000 ms.
        long[] quarters = {450000L, 900000L, 1800000L, 3600000L, 7200000L, 1000L};
        for (int period = 0; period < quarters.length; period++) {
            prefs.setIntPref("disconnect_time", period);
            // Turn 3 is the state just after disconnecting, so the broadcast runs a waiting step
            // that schedules one quarter ahead; one alarm on every pass shows each replaced the
            // last.
            prefs.setIntPref("disconnect_turn", 3);
            app.sendBroadcast(new Intent(app, DisconnectReceiver.class));
            idle();
            long away = onlyAlarm().triggerAtTime - Calendar.getInstance().getTimeInMillis();
            assertTrue(period + ": alarm in " + away + " ms", away > quarters[period] - 10000L && away <= quarters[period]);
        }
    }

    @Test
    public void reconnectLeavesAloneWhatWasOffBeforeTheCycle() {
        placeWidget();
        changeSettings(R.id.check_phone);
        wifi.setWifiEnabled(false);
        // The saved state says WiFi was off and the ringer silent while it is now vibrate;
        // reconnect must change neither, and notifications are off by default so no quote is
        // posted.
        prefs.setBooleanPref("wifi_enabled", false);
        prefs.setIntPref("ringer_mode", AudioManager.RINGER_MODE_SILENT);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        app.sendBroadcast(new Intent(app, ConnectTimer.class));
        idle();
        assertFalse(wifi.isWifiEnabled());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertNull(quoteNotification());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.failed_mobile_data)));
    }
}
