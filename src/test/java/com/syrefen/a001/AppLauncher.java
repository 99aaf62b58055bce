package com.syrefen.a001;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: the manifest's MAIN/LAUNCHER activity, then the screen it opens.
 */
public class AppLauncher {

	/** Idles the main looper until done() holds or thirty seconds pass (loaders work on other threads). */
	public static void idleUntil(java.util.function.BooleanSupplier done) {
		idleUntil(done, 30000);
	}

	/** Idles the main looper until done() holds or the given milliseconds pass. */
	public static void idleUntil(java.util.function.BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Starts the activity an intent names, created, started and resumed. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The resource names of the action-bar items shown, once the menu is made. */
	public static String shownItems(Activity activity) {
		idleUntil(() -> shadowOf(activity).getOptionsMenu() != null);
		android.view.Menu menu = shadowOf(activity).getOptionsMenu();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				b.append(b.length() > 0 ? " " : "").append(activity.getResources().getResourceEntryName(menu.getItem(i).getItemId()));
			}
		}
		return b.toString();
	}

	/** Launches the app with the given extras and returns the screen the launcher opened. */
	public static Activity launch(Intent extras) throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		final Activity launcher = start(intent);
		idleUntil(launcher::isFinishing);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		return next == null ? launcher : start(next);
	}
}
