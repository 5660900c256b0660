/*
 * Launches the activity chosen by the activity system property, runs the looper for two seconds,
 * draws the decor view into a bitmap and writes it as a PNG under target. For HCApplication it
 * also prints the game's state, tick count and frame rate. Afterwards it destroys the activity and
 * runs the looper for another 500 ms.
 */
package com.jalrorel.sdk.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (README): launches the activity that -Dactivity names, by
 * default the launcher HCApplication, lets it run for two seconds and saves its screen as
 * target/NAME.png. Not one of the tests: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// A class that is not an Activity makes asSubclass throw ClassCastException, and an
		// unknown name throws ClassNotFoundException; either fails the run before anything starts.
		Class<? extends Activity> cls = Class.forName(System.getProperty("activity", HCApplication.class.getName()))
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
		AppRun.runFor(2000);
		View root = controller.get().getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so the decor view must already have been
		// laid out by setup and the two seconds of looper time.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream throws FileNotFoundException when the target folder does not exist.
		File png = new File("target", cls.getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("started " + cls.getName() + "; screen saved as " + png.getAbsolutePath());
		if (controller.get() instanceof HCApplication) {
			System.out.println("game: state " + GameStateS0.state + ", " + GameStateS0.ticks + " ticks, "
					+ GameCanvasS0.fps + " fps");
		}
		controller.pause().stop().destroy();
		AppRun.runFor(500);
	}
}
