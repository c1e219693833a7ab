// Stand-in for the support library's android.support.v4.app.ak (its big-text notification style),
// which no registry here serves: hands on to the framework's Notification.BigTextStyle.
package android.support.v4.app;

import android.app.Notification;

public class ak {

    final Notification.BigTextStyle style = new Notification.BigTextStyle();

    public ak a(CharSequence text) {
        style.bigText(text);
        return this;
    }
}
