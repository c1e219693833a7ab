/*
 * Places one widget through Robolectric's shadow AppWidgetManager and prints the resource name of
 * the layout it shows and the text of its appwidget_text view. It then builds SettingsActivity,
 * prints each of four checkboxes as [x] or [ ] with its label, and prints the label of the checked
 * period radio. Nothing is asserted: the output only goes to standard out.
 */
package home.larlid.disconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: the host places one widget on the home screen and opens the settings screen as the
 * launcher does, then prints what both show. Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        ShadowAppWidgetManager home = shadowOf(manager);
        // createWidget returns the new id, and getViewFor gives that widget's views as the
        // provider last set them, so the printed layout is the one the provider chose.
        int widgetId = home.createWidget(MyWidgetProvider.class, R.layout.my_widget_provider);
        TextView text = home.getViewFor(widgetId).findViewById(R.id.appwidget_text);
        System.out.println("widget: layout " + text.getResources().getResourceEntryName(
                home.getViewFor(widgetId).getSourceLayoutResId()) + ", text \"" + text.getText() + "\"");

        // setup() takes the activity through create, start and resume, so each control shows the
        // state the activity gave it on opening.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int id : new int[] {R.id.check_wifi, R.id.check_mobile_data, R.id.check_phone, R.id.check_notifications}) {
            CheckBox box = settings.findViewById(id);
            System.out.println("settings: [" + (box.isChecked() ? "x" : " ") + "] " + box.getText());
        }
        RadioGroup group = settings.findViewById(R.id.radio_group);
        // Expects one radio in the group to be checked; with none, the id is -1, no view is found
        // and the next line fails.
        RadioButton period = settings.findViewById(group.getCheckedRadioButtonId());
        System.out.println("settings: period " + period.getText());
    }
}
