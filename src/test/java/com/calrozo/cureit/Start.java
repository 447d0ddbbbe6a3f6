package com.calrozo.cureit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test): the service's stand-in, then CureItApp and the launcher HomeScreen as
 * Android starts them. Prints what the Browse screen shows and saves target/start.png.
 * Run: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTest {
	@Test
	public void start() throws Exception {
		startApp();
		ListView ailments = (ListView) home.findViewById(R.id.list);
		waitFor("ailments", () -> ailments.getAdapter() != null && ailments.getAdapter().getCount() > 0);
		System.out.println("Title: " + title());
		for (View row : rows((ListView) home.findViewById(R.id.left_drawer)))
			System.out.println("Drawer: " + texts(row));
		for (View row : rows(ailments))
			System.out.println("Ailment: " + texts(row));
		View window = home.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/start.png");
	}
}
