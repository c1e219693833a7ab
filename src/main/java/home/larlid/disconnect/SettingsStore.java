/*
 * Typed int and boolean access to the app's default SharedPreferences, keyed by name.
 */
package home.larlid.disconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

public class SettingsStore {

    public static String emptyValue = "";
    File file = null;
    Context context;
    SharedPreferences prefs;


    public SettingsStore(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }


    public int getIntPref(String name) {
        // An absent key reads as 0, the same as a stored 0, so callers cannot tell them apart.
        return prefs.getInt(name, 0);
    }

    public void setIntPref(String name, int value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(name, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get sees the new value.
        edit.apply();
    }

    public void setBooleanPref(String name, boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(name, value);
        edit.apply();
    }


    public boolean getBooleanPref(String name) {
        return prefs.getBoolean(name, false);
    }


}
