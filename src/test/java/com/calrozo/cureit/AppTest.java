package com.calrozo.cureit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calrozo.cureit.screens.HomeScreen;
import com.calrozo.cureit.stub.RemedyServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the service's stand-in on fresh data; helpers drive the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected HomeScreen home;

	@Before
	public void startServer() throws Exception {
		RemedyServer.start();
	}

	protected HomeScreen startApp() {
		home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		return home;
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.getAsBoolean())
					return;
			} catch (RuntimeException e) {
				// not there yet
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Texts of the visible TextViews under the view, in layout order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** The row views of a list, laid out by its adapter. */
	public static List<View> rows(ListView list) {
		List<View> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(list.getAdapter().getView(i, null, list));
		return out;
	}

	protected static String title(Activity a) {
		return ((TextView) ((HomeScreen) a).getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
	}
}
