package com.calrozo.cureit;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void startsOnBrowseWithDrawerAndTheServicesAilments() {
		startApp();
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		List<String> entries = new ArrayList<>();
		for (View row : rows(drawer))
			entries.add(texts(row).get(0));
		assertEquals(List.of("Latest", "Browse", "Search", "Quick Kitchen", "Community", "Favourites", "Popular", "Settings"), entries);
		assertEquals("Browse", title());
		ListView ailments = (ListView) home.findViewById(R.id.list);
		waitFor("ailments", () -> ailments.getAdapter() != null && ailments.getAdapter().getCount() == 6);
		assertEquals(List.of("Common cold", "4"), texts(rows(ailments).get(0)));
		assertEquals(List.of("Acne", "1"), texts(rows(ailments).get(5)));
	}
}
