package com.syrefen.a001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	@Before
	public void setUp() {
		ContentServer.start();
	}

	private static Fragment content(Activity activity) {
		return activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void firstLaunchAsksConsentThenShowsTheBookshelfAndTheNextLaunchGoesStraightThere() throws Exception {
		Activity consent = AppLauncher.launch(null);
		assertTrue(consent instanceof ConsentActivity);
		consent.findViewById(R.id.relativeLayout1).performClick();
		Activity main = AppLauncher.start(shadowOf(consent).getNextStartedActivity());
		AppLauncher.idleUntil(() -> content(main) != null);
		assertTrue(content(main) instanceof BookshelfFragment);
		assertEquals(main.getResources().getStringArray(R.array.planets_array)[MainActivity.MENU_INDEX_BOOKSHELF], main.getActionBar().getTitle());

		Activity next = AppLauncher.launch(null);
		assertTrue(next instanceof MainActivity);
	}
}
