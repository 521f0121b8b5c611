package com.zensatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensatro.model.ZensaTroClient;
import com.zensatro.ui.activities.LaunchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: launches the app as the launcher would, follows it to its first screen, prints that screen
 * and writes a picture of it to target/first-screen.png. Not part of the test suite.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Waits until the client is initialised and the launch activity has started another
		// screen; await fails after 15 seconds.
		await(() -> ZensaTroClient.hasBeenInitialized() && shadowOf(launch).peekNextStartedActivity() != null);
		Intent next = shadowOf(launch).getNextStartedActivity();
		// The cast is unchecked because the screen's class is known only at run time, from the
		// intent's component name.
		@SuppressWarnings("unchecked")
		Activity screen = show((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
		// An always-true condition idles the main looper once, which runs the work the screen
		// posted while starting.
		await(() -> true);

		View content = screen.findViewById(android.R.id.content);
		System.out.println("First screen: " + screen.getClass().getName());
		print(content);
		// Bitmap.createBitmap throws when the content's width or height is zero.
		Bitmap picture = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
		content.draw(new Canvas(picture));
		// The target directory must already exist, or FileOutputStream throws; the stream is
		// closed either way.
		try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/first-screen.png");
	}

	private static void print(View view) {
		// A hidden view ends the walk for its whole subtree.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
