// Stand-in for the support library's android.support.v4.app.al (its notification builder),
// which no registry here serves: hands on to the framework's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class al {

    private final Notification.Builder builder;

    public al(Context context) {
        builder = new Notification.Builder(context);
    }

    public al a(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    public al a(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    public al b(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    public al a(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    public al a(ak style) {
        builder.setStyle(style.style);
        return this;
    }

    public Notification a() {
        return builder.build();
    }
}
