package com.syrefen.a001;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

	private static HashMap<String, String> config(String date, String show) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("date", date);
		map.put("show_information", show);
		return map;
	}

	@Test
	public void judgesNewerOlderAndResetDates() {
		ConfigManager config = ConfigManager.getInstanceWithActivity(Robolectric.buildActivity(Activity.class).setup().get());
		config.resetConfigXmlUpdate();

		config.judgeShouldShowInfoFirst(config("20150101000000", "onetime"));
		assertTrue(config.getShouldShowInfoFirstFlg());
		config.setShowInfoOnetimeFlg(true);
		config.saveShowInfoOnetimeFlg();

		// the same or an older date keeps the stored setting: shown once already
		config.judgeShouldShowInfoFirst(config("20150101000000", "true"));
		assertFalse(config.getShouldShowInfoFirstFlg());
		config.judgeShouldShowInfoFirst(config("20141201000000", "true"));
		assertFalse(config.getShouldShowInfoFirstFlg());

		// a reset applies the sent setting and lets a later date count again
		config.judgeShouldShowInfoFirst(config("-1", "true"));
		assertTrue(config.getShouldShowInfoFirstFlg());
		config.judgeShouldShowInfoFirst(config("20141101000000", "false"));
		assertFalse(config.getShouldShowInfoFirstFlg());
		// a later date with no show_information entry shows no notice
		config.judgeShouldShowInfoFirst(config("20141201000000", null));
		assertFalse(config.getShouldShowInfoFirstFlg());
	}
}
