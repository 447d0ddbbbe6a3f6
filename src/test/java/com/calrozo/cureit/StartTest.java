/*
 * Opens HomeScreen as the launcher would and checks the first screen: the drawer's eight entries
 * in order, the Browse title, and the six ailments from the service with their names and remedy
 * counts. It then recreates the activity and checks the screen once more.
 */
package com.calrozo.cureit;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calrozo.cureit.screens.HomeScreen;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {
	@Test
	public void startsOnBrowseWithDrawerAndTheServicesAilments() {
		ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
		home = controller.get();
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		List<String> entries = new ArrayList<>();
		for (View row : rows(drawer))
			entries.add(texts(row).get(0));
		assertEquals(List.of("Latest", "Browse", "Search", "Quick Kitchen", "Community", "Favourites", "Popular", "Settings"), entries);
		assertEquals("Browse", title());
		ListView ailments = (ListView) home.findViewById(R.id.list);
		// Ailments load in the background, so the count is awaited before any row is read.
		waitFor("ailments", () -> ailments.getAdapter() != null && ailments.getAdapter().getCount() == 6);
		assertEquals(List.of("Common cold", "4"), texts(rows(ailments).get(0)));
		assertEquals(List.of("Acne", "1"), texts(rows(ailments).get(5)));

		// Rotated: one Browse screen again, with its ailments.
		home = controller.recreate().get();
		ListView again = (ListView) home.findViewById(R.id.list);
		waitFor("ailments again", () -> again.getAdapter() != null && again.getAdapter().getCount() == 6);
		// Exactly one child in the content frame means recreation did not add a second Browse
		// screen on top of the restored one.
		assertEquals(1, ((ViewGroup) home.findViewById(R.id.content_frame)).getChildCount());
	}
}
