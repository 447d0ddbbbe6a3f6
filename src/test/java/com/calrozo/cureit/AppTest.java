package com.calrozo.cureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrozo.cureit.model.Remedy;
import com.calrozo.cureit.screens.HomeScreen;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calrozo.cureit.stub.RemedyServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the service's stand-in on fresh data; helpers drive the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected HomeScreen home;

	@Before
	public void startServer() throws Exception {
		RemedyServer.start();
	}

	/** Starts the app and waits for Browse to show the service's ailments. */
	protected HomeScreen startApp() {
		home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.list);
		waitFor("ailments", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return home;
	}

	/**
	 * Idles the main looper until the condition holds, for at most thirty seconds. It idles often:
	 * the HTTP client's answers wait there behind a weak reference (see the pom's argLine).
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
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
				Thread.sleep(5);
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

	/** Lets background answers that show nothing arrive, as a user's pause would, in real time. */
	public static void pause(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor("pause", () -> System.currentTimeMillis() >= end);
	}

	/** Lets the main looper's clock run on, for posted and delayed work (drawer clicks, filters). */
	public static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The first shown view of this class under the root, depth first. */
	public static <T extends View> T find(View root, Class<T> cls) {
		if (cls.isInstance(root) && root.isShown())
			return cls.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The shown list of remedies (the pull-to-refresh list's own ListView). */
	protected ListView remedies() {
		return find(home.getWindow().getDecorView(), PullToRefreshListView.class).getRefreshableView();
	}

	/** Names in the shown remedies list, in order. */
	protected List<String> remedyNames() {
		List<String> out = new ArrayList<>();
		ListView list = remedies();
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++)
			out.add(((Remedy) adapter.getWrappedAdapter().getItem(i)).Name);
		return out;
	}

	/** Waits until the shown remedies list holds these names. */
	protected void waitForRemedies(String... names) {
		try {
			waitFor("remedies", () -> remedyNames().equals(List.of(names)));
		} catch (AssertionError e) {
			assertEquals(List.of(names), remedyNames());
		}
	}

	/** Clicks a row as a user would; for lists with a header, the first row comes after it. */
	public static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		later(300);
	}

	/** Chooses a drawer entry as a user would. */
	protected void drawer(int position) {
		click((ListView) home.findViewById(R.id.left_drawer), position);
		later(300);
	}

	protected View screen() {
		return home.findViewById(R.id.content_frame);
	}

	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	static final String GINGER_TEA = "Steep sliced ginger in hot water for ten minutes, then stir in honey.";

	/** The shown detail page whose procedure is this text. */
	static View page(ViewPager pager, String procedure) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (((TextView) page.findViewById(R.id.procedure)).getText().toString().equals(procedure))
				return page;
		}
		return null;
	}

	/** Opens Ginger honey tea from Browse and waits for its full detail. */
	protected View gingerTea() {
		click((ListView) screen().findViewById(R.id.list), 0);
		waitForRemedies("Ginger lemon shot", "Garlic soup", "Lemon honey drink", "Ginger honey tea");
		click(remedies(), 4);
		ViewPager pager = find(screen(), ViewPager.class);
		waitFor("full detail", () -> page(pager, GINGER_TEA).findViewById(R.id.checklist).isShown());
		return page(pager, GINGER_TEA);
	}

	protected String title() {
		return ((TextView) home.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
	}
}
