package com.syrefen.a001;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void prefs() {
		android.content.Context c = RuntimeEnvironment.getApplication();
		assertEquals("", AppPreferences.getString(c, "x"));
		assertEquals("OK", c.getString(R.string.dialog_ok));
	}
}
