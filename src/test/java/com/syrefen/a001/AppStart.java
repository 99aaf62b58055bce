package com.syrefen.a001;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.ContentServer;

/**
 * The app's start under Robolectric, its host (README: `mvn -B test -Dtest=AppStart`): the stand-in
 * server up, the launcher started and followed to the screen it opens, which is printed and saved
 * as target/start.png. Not a test: surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		ContentServer.start();
		Activity screen = AppLauncher.launch(null);
		AppLauncher.idleUntil(() -> false, 3000);

		View content = screen.findViewById(R.id.content_frame);
		Fragment fragment = content == null ? null : screen.getFragmentManager().findFragmentById(R.id.content_frame);
		CharSequence title = screen.getActionBar() == null ? screen.getTitle() : screen.getActionBar().getTitle();
		System.out.println("Reached " + screen.getClass().getSimpleName() + ", title \"" + title + "\""
				+ (fragment == null ? "" : ", content_frame: " + fragment.getClass().getSimpleName()));

		View window = screen.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/start.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Window saved as target/start.png");
	}
}
