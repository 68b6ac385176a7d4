/*
 * Starts the app the way Android does, under Robolectric; a launcher, not a test (no assertions,
 * not in the default test run): mvn -B test -Dtest=Start. It starts the stub server, launches
 * MainActivity, lets the first server page arrive, prints the rows that the list shows and saves
 * a screenshot of the screen to target/screenshot.png.
 */
package com.welvizo.hindisongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The server's pages and the thumbnails arrive on background threads, their results on
		// the main looper; the loading dialog closes a second after the first result.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		ListView list = activity.findViewById(R.id.list_video);
		System.out.println("The list holds " + list.getCount() + " videos; it shows:");
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  " + ((TextView) row.findViewById(R.id.txt_tv)).getText() + "  ("
					+ ((TextView) row.findViewById(R.id.txt_date)).getText() + ")");
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
		server.stop();
	}
}
