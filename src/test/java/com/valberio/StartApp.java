/*
 * Runs in Robolectric's NATIVE graphics mode so that draw() puts real pixels into the bitmap. The
 * manifest's launch intent decides at run time which activity is started.
 */
package com.valberio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start (README): with the stub server running, launches the app's launcher activity from the manifest,
 * prints the texts on its screen and writes a picture of it to target/start.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		// This is null when no activity carries the MAIN/LAUNCHER filter, and the next line then
		// throws NullPointerException.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		waitFor(() -> true);
		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + launcher.getSimpleName());
		printTexts(screen);
		// Uses the size that setup() laid out; a width or height of 0 makes createBitmap throw
		// IllegalArgumentException.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory; the target folder must exist, or
		// FileOutputStream throws FileNotFoundException.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth-first in child order; a TextView is printed only when it is shown and
	 * its text is not empty.
	 */
	private static void printTexts(View view) throws IOException {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
