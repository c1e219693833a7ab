/*
 * Shows the options screen, keeps its controls in step with SettingsStore and redraws the widgets
 * after the period changes. A checkbox tap writes its option at once. A radio tap writes
 * disconnect_time and marks that a redraw is needed, which then runs from onPause, onStop and
 * onDestroy through MyWidgetProvider.onUpdate. An ad is loaded, paused and resumed with the
 * activity only when Google Play services report success.
 */
package home.larlid.disconnect;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class SettingsActivity extends Activity {

	private static final String uiName = "SettingsActivity --->";
	
	private AdView adView;
	
	/**
	 * Set by any radio tap and never cleared, so after the first change every later pause, stop
	 * and destroy redraws the widgets again.
	 */
	private boolean uiUpdateNeeded = false;
	
	private SettingsStore prefs;
    private Context context;

    /**
     * adView is assigned only when this is true, so the lifecycle methods test it before touching
     * adView.
     */
    private boolean playServicesAvailable = false;
    
	/**
	 * Copies stored values into the controls. An out-of-range disconnect_time checks the 30 min
	 * button on screen but leaves the stored value as it is.
	 */
	private void refreshControls() {

		CheckBox cb;
        cb = (CheckBox) findViewById(R.id.check_wifi);
        cb.setChecked(prefs.getBooleanPref("wifi"));
        cb = (CheckBox) findViewById(R.id.check_mobile_data);
        cb.setChecked(prefs.getBooleanPref("mobile_data"));
        cb = (CheckBox) findViewById(R.id.check_phone);
        cb.setChecked(prefs.getBooleanPref("phone"));
        cb = (CheckBox) findViewById(R.id.check_notifications);
        cb.setChecked(prefs.getBooleanPref("notifications"));
        
		int current_selection = prefs.getIntPref("disconnect_time"); 
		Log.i(uiName, "disconnect_time == "+String.valueOf(current_selection));
		
		RadioGroup group = (RadioGroup) findViewById(R.id.radio_group);
			
		switch (current_selection) {
		case 0: // 30 min
			group.check(R.id.b30min);
			break;
		case 1: // 1 h
			group.check(R.id.b1h);
			break;
		case 2: // 2 h
			group.check(R.id.b2h);
			break;
		case 3: // 4 h
			group.check(R.id.b4h);
			break;
		case 4: // 8 h
			group.check(R.id.b8h);
			break;
		default:
			group.check(R.id.b30min);
		}
	}
	
	
    /**
     * Calls onUpdate on a new MyWidgetProvider for every placed widget, so the redraw follows the
     * same rules as a system update: it cancels a running countdown and skips drawing while
     * widget_disabled is set.
     */
    private void refreshWidgets() {

		Log.i(uiName, "updating UI");
    	// refresh the widget immediately to show the new selection
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());

		  ComponentName thisWidget = new ComponentName(getApplication(),
		    MyWidgetProvider.class);
		  int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		  MyWidgetProvider widget = new MyWidgetProvider();

		  widget.onUpdate(this, AppWidgetManager.getInstance(this), appWidgetIds);
		
    }

    
    @Override
    public void onDestroy()
    {   
        super.onDestroy();
        
        if (uiUpdateNeeded) {
        	Log.i(uiName, "Update UI!");
    		refreshWidgets();
        }
    	
    }
    
	/**
	 * Checkbox changes write the keys that ConnectTimer reads when reconnecting. The widget layout
	 * depends only on disconnect_time, so these changes don't set uiUpdateNeeded.
	 */
	public void onCheckBoxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
        
        
		switch (view.getId()) {
        	case R.id.check_wifi:
        		if (checked == true)
        			Log.v(uiName, "wifi checked");
        		else
        			Log.v(uiName, "wifi unchecked");

        		prefs.setBooleanPref("wifi", checked);
            break;
        	case R.id.check_mobile_data:
        		if (checked == true)	
        			Log.v(uiName, "mobile data checked");
        		else
        			Log.v(uiName, "mobile data unchecked");

        		prefs.setBooleanPref("mobile_data", checked);
        	break;
        	case R.id.check_phone:
          		if (checked == true)	
          			Log.v(uiName, "silence phone checked");
          		else
          			Log.v(uiName, "silence phone unchecked");

          		prefs.setBooleanPref("phone", checked);
    		break;
        	case R.id.check_notifications:
          		if (checked == true)	
          			Log.v(uiName, "notifications checked");
          		else
          			Log.v(uiName, "notifications unchecked");

          		prefs.setBooleanPref("notifications", checked);
    		break;
		} // end switch	
		            
		            
	} // END onCheckBoxClicked()
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		context = getApplicationContext();
		prefs = new SettingsStore(context); 
	    
        refreshControls();

	    TextView aboutText = (TextView)findViewById(R.id.about_text); 

		String summary = "Icons from Freepik at http://www.flaticon.com have been used / altered.";
		// Linkify turns the web address in the credit text into a clickable span before the
		// TextView gets it.
		SpannableString text = new SpannableString(summary);
		Linkify.addLinks(text, Linkify.WEB_URLS); 

	    aboutText.setText (text);
		
        // For any status other than SUCCESS, adView stays null and playServicesAvailable stays
        // false.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS) 
        {
        	playServicesAvailable = true;
		  Log.i(uiName, "GooglePlayServiceAvailable == true !");

		  adView = (AdView) this.findViewById(R.id.adView);
		  AdRequest adRequest = new AdRequest.Builder().build();

          adView.loadAd(adRequest);

	    }
        
	} // END of onCreate()


	/**
	 * The index written matches the one used across the app: 0 for 30 min, 1 for 1 h, 2 for 2 h, 3
	 * for 4 h, 4 for 8 h. The redraw flag is set even when the event leaves the button unchecked.
	 */
	public void onRadioButtonClicked(View view) {
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
	    
        uiUpdateNeeded = true;
	    Log.i("TAG", "A radiobutton change has been made!");

	    switch(view.getId()) {
	        case R.id.b30min:
	            if (checked) {	            	
	            	Log.v(uiName, "30 min");
	            	prefs.setIntPref("disconnect_time", 0);
	            }
	            break;
	        case R.id.b1h:
	            if (checked) {
	            	Log.v(uiName, "1 h");
	            	prefs.setIntPref("disconnect_time", 1);
	            }
	            break;
	        case R.id.b2h:
	            if (checked) {
	            	Log.v(uiName, "2 h");
	            	prefs.setIntPref("disconnect_time", 2);
	            }
	            break;
	        case R.id.b4h:
	            if (checked) {
	            	Log.v(uiName, "4 h");
	            	prefs.setIntPref("disconnect_time", 3);
	            }
	            break;
	        case R.id.b8h:
	            if (checked) {
	            	Log.v(uiName, "8 h");
	            	prefs.setIntPref("disconnect_time", 4);
	            }
	            break;
	        default:
	    		Log.e(uiName, "Error. CheckBox does not exist!");
	    }

	    
	} // END onRadioButtonClicked()
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
       super.onPostCreate(savedInstanceState);
        
    } // END onPostCreate()
    
    
    @Override
	public void onStart() {
	  super.onStart();
	}	
	
	@Override
	public void onResume() {
	  super.onResume();
	  if (playServicesAvailable)
	  adView.c();
	}

	/**
	 * The ad is paused before super.onPause, and the widget redraw follows, so a new period shows
	 * on the home screen once this screen leaves the foreground.
	 */
	@Override
	public void onPause() {
	  if (playServicesAvailable)
	  adView.b();
	  super.onPause();
	  
    if (uiUpdateNeeded) {
    	Log.i(uiName, "Update UI!");
		refreshWidgets();
    }
    
  }

	@Override
	public void onStop() {
	  super.onStop();
	  
	    if (uiUpdateNeeded) {
	    	Log.i(uiName, "Update UI!");
			refreshWidgets();
	    }
	  
	}
	
}
