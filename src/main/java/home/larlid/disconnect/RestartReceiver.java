/*
 * Declares a broadcast receiver whose onReceive does nothing, so broadcasts sent to it are
 * ignored.
 */
package home.larlid.disconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RestartReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
