/*
 * Shows the app's settings from the preferences XML and puts the installed version name into the
 * summary of the version entry. It reports a screen view when created, and an event whenever the
 * offline switch changes. The change listener is registered in onResume and removed in onPause, so
 * changes are reported only while the screen is in front.
 */
package com.syrefen.a001;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.util.Log;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private final static int MENU_INDEX  = MainActivity.MENU_INDEX_SETTING;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        String[] args = new String[0];
        ((MainActivity)getActivity()).setActionbarMenuItems(args);

		// If the preferences XML has no entry with this key, pref is null and setSummary throws.
		EditTextPreference pref = (EditTextPreference)findPreference("pref_key_app_ver");
		PackageManager packageManager = getActivity().getPackageManager();
		try {
		    // A NameNotFoundException here is only logged, and the summary stays as the XML
		    // defines it.
		    PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
		    pref.setSummary(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("debug",e.getMessage(),e);
		}

		// A null action sends a screen view only, with no event.
		sendGoogleAnalytics(null);
    }

	@Override
	public void onResume(){
		super.onResume();
		
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        String[] args = new String[1];
        args[0] = "dummy";
        ((MainActivity)getActivity()).setActionbarMenuItems(args);
        String[] mPlanetTitles = ((MainActivity)getActivity()).getMPlanetTitles();
        // MENU_INDEX picks this screen's entry from the activity's title array.
        getActivity().setTitle(mPlanetTitles[SettingsFragment.MENU_INDEX]);

	}

	@Override
	public void onPause(){
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Only the offline switch is reported; other keys change without an event.
		if(key.equals("pref_key_offline")){
			sendGoogleAnalytics(getString(R.string.ga_event_change_offline));
		}
		
	}
	private void sendGoogleAnalytics(String action){
		String screeName = getString(R.string.ga_screen_settings);

	    YubiApplication app = (YubiApplication) getActivity().getApplication();
	    if(action == null){
			app.sendGoogleAnalytics(screeName);
	    }
	    else {
			// An action is sent as a tap-category event on the settings screen, with no label.
			app.sendGoogleAnalytics(screeName,getString(R.string.ga_event_category_tap),action,null);
	    }
	}
}
