/*
 * Runs the app once, the way a user starts it, and reports what the home screen shows instead of
 * asserting. It walks from the splash into StartingPlace, waits until the market figures fill the
 * date, prints the index, change, percent, status and date, and then draws the decor view into a
 * bitmap that it saves as a PNG. Native graphics mode makes that drawing produce real pixels.
 */
package com.selvario.nepse;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app the way its host does, against the stand-in server: the splash, then the home
 * screen it asks for. Prints the home screen's figures and writes its screenshot to target/.
 * Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Category(Launcher.class)
public class StartLauncher {

	@Test
	public void start() throws Exception {
		System.out.println("stand-in server at " + StandIn.start());
		// External storage is reported as mounted before the splash starts, for any storage check
		// made during start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SplashScreenForShare splash = Robolectric.setupActivity(SplashScreenForShare.class);
		// 2.5 seconds of looper time lets the splash's delayed start of the next screen fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The intent the splash started is replayed, so the home screen gets the same extras.
		final StartingPlace home = Robolectric.buildActivity(StartingPlace.class, next).setup().get();
		final TextView date = (TextView) home.findViewById(R.id.tv_date_nepse);
		// An empty date means the feed has not arrived; waitFor keeps the looper running until the
		// date has text, or fails after thirty seconds.
		StandIn.waitFor(() -> date.getText().length() > 0);

		System.out.println("index:   " + ((TextView) home.findViewById(R.id.tvNepseCurrent)).getText());
		System.out.println("change:  " + ((TextView) home.findViewById(R.id.tvPointsChange)).getText());
		System.out.println("percent: " + ((TextView) home.findViewById(R.id.tvPercentageChange)).getText());
		System.out.println("status:  " + ((TextView) home.findViewById(R.id.nepse_status)).getText());
		System.out.println("date:    " + date.getText());

		View screen = home.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a width or height of zero would make
		// createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory, so target/ must exist, or the stream
		// cannot be opened.
		FileOutputStream out = new FileOutputStream("target/home-screen.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/home-screen.png");
	}
}
