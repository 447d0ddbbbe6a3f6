/*
 * Robolectric tests that drive HomeScreen through its drawer screens against the server AppTest
 * starts, and check what is shown. They cover titles, ailment filtering, remedy lists and their
 * sort orders, the paged remedy detail with ingredients and threaded comments, search, ingredient
 * matching, the community feed, and reading from the cache after the server stops. Each test
 * begins with startApp, and the helpers below read lists through the row views their adapters
 * build.
 */
package com.calrozo.cureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrozo.cureit.stub.RemedyServer;
import com.calrozo.cureit.ui.SearchBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ReadingJobsTest extends AppTest {

	/**
	 * Ailments arrive asynchronously, so this waits until the current screen's list has at least
	 * one row.
	 */
	private ListView ailments() {
		ListView list = (ListView) screen().findViewById(R.id.list);
		waitFor("ailments", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	/**
	 * Takes the first visible text of each row, which for these lists is the name.
	 */
	private List<String> ailmentNames(ListView list) {
		List<String> out = new ArrayList<>();
		for (View row : rows(list))
			out.add(texts(row).get(0));
		return out;
	}

	/**
	 * Returns false for a null view, since some ids exist only on certain screens.
	 */
	private boolean shown(int id) {
		View v = home.findViewById(id);
		return v != null && v.isShown();
	}

	@Test
	public void drawerShowsEachScreenWithItsTitleAndBackLeavesADetail() {
		startApp();
		// Drawer positions 0 to 7 map in order to these titles.
		String[] titles = { "Latest", "Browse", "Search", "Select ailment", "Community", "Favourites", "Popular", "Settings" };
		for (int i = 0; i < titles.length; i++) {
			drawer(i);
			assertEquals(titles[i], title());
		}
		drawer(0);
		waitForRemedies("Tea tree dab", "Honey spoon", "Salt water gargle", "Peppermint tea", "Fennel seed chew",
				"Warm milk and honey", "Chamomile tea", "Ginger compress", "Peppermint temple rub", "Ginger lemon shot");
		assertTrue(shown(R.id.drawer));
		// Index 1 opens Tea tree dab, the first name in the list above, because position 0 is the
		// list's header.
		click(remedies(), 1);
		assertEquals("Tea tree dab", ((TextView) home.findViewById(R.id.name)).getText().toString());
		assertTrue(shown(R.id.back_button));
		// While a detail is open, the back button replaces the drawer. Pressing back removes the
		// ViewPager and restores the same ten-row list.
		assertFalse(shown(R.id.drawer));
		home.findViewById(R.id.back_button).performClick();
		later(300);
		assertNull(find(screen(), ViewPager.class));
		assertEquals(10, remedyNames().size());
		assertTrue(shown(R.id.drawer));
		assertFalse(shown(R.id.back_button));
	}

	@Test
	public void browseFiltersAilmentsAsYouType() {
		startApp();
		ListView list = ailments();
		((SearchBar) home.findViewById(R.id.searchBar)).getEditText().setText("IN");
		waitFor("filter", () -> ailmentNames(list).equals(List.of("Insomnia", "Indigestion")));
		((SearchBar) home.findViewById(R.id.searchBar)).getEditText().setText("");
		waitFor("no filter", () -> list.getAdapter().getCount() == 6);
	}

	@Test
	public void ailmentShowsItsRemediesNewestFirstOrMostLiked() {
		// The sort mode is stored before the app starts, so the first remedies list is ordered by
		// likes and the spinner shows position 1. The drawer switches in between show that the
		// setting survives a change of screen.
		AppSettings.setSortMode(RuntimeEnvironment.getApplication(), AppSettings.SortMode.NoOfLikes);
		startApp();
		drawer(1);
		drawer(0);
		drawer(1);
		click(ailments(), 0);
		waitForRemedies("Ginger honey tea", "Ginger lemon shot", "Lemon honey drink", "Garlic soup");
		assertEquals(1, ((Spinner) home.findViewById(R.id.sort)).getSelectedItemPosition());
		assertEquals(AppSettings.SortMode.NoOfLikes, AppSettings.getSortMode(home));
		assertTrue(shown(R.id.sort));
		assertTrue(shown(R.id.add_remedy));
		assertEquals("Remedies", title());
		later(100);
		((Spinner) home.findViewById(R.id.sort)).setSelection(0);
		later(100);
		waitForRemedies("Ginger lemon shot", "Garlic soup", "Lemon honey drink", "Ginger honey tea");
		assertEquals(AppSettings.SortMode.NewestFirst, AppSettings.getSortMode(home));
		// Back from the remedies list returns to the six ailments and hides the sort spinner and
		// the add button.
		home.onBackPressed();
		assertEquals(6, ailments().getAdapter().getCount());
		assertFalse(shown(R.id.sort));
		assertFalse(shown(R.id.add_remedy));
		// Ailment 5 has a single remedy, so clicking it opens that remedy's detail directly
		// instead of a list.
		click(ailments(), 5);
		waitFor("single remedy's detail", () -> find(screen(), ViewPager.class) != null);
		assertEquals("Tea tree dab", ((TextView) home.findViewById(R.id.name)).getText().toString());
		home.onBackPressed();
		click(ailments(), 0);
		waitForRemedies("Ginger lemon shot", "Garlic soup", "Lemon honey drink", "Ginger honey tea");
		// Back from the ailment list does not finish the activity, unlike back from Popular in a
		// later test.
		home.onBackPressed();
		assertFalse(home.isFinishing());
		assertEquals(6, ailments().getAdapter().getCount());
	}

	@Test
	public void detailPagesThroughTheListWithFullDetail() {
		startApp();
		click(ailments(), 0);
		waitForRemedies("Ginger lemon shot", "Garlic soup", "Lemon honey drink", "Ginger honey tea");
		// With the header at position 0, row 3 is the third remedy, so the pager opens at index 2.
		click(remedies(), 3);
		ViewPager pager = find(screen(), ViewPager.class);
		TextView name = (TextView) home.findViewById(R.id.name);
		Button prev = (Button) home.findViewById(R.id.prev), next = (Button) home.findViewById(R.id.next);
		assertEquals(2, pager.getCurrentItem());
		assertEquals("Lemon honey drink", name.getText().toString());
		next.performClick();
		later(500);
		assertEquals("Ginger honey tea", name.getText().toString());
		// On the last page next is disabled and prev enabled. Three prevs from index 3 reach index
		// 0, where prev is disabled.
		assertFalse(next.isEnabled());
		assertTrue(prev.isEnabled());
		String procedure = "Steep sliced ginger in hot water for ten minutes, then stir in honey.";
		// Full detail loads after paging, so the page is found by its procedure text and the test
		// waits for its checklist.
		waitFor("full detail", () -> page(pager, procedure).findViewById(R.id.checklist).isShown());
		View page = page(pager, procedure);
		assertEquals("Common cold, Sore throat", ((TextView) page.findViewById(R.id.cure_for)).getText().toString());
		assertEquals("Grandmother's kitchen", ((TextView) page.findViewById(R.id.source)).getText().toString());
		assertEquals(List.of("Ginger", "Honey"), texts(page.findViewById(R.id.checklist)));
		View comments = page.findViewById(R.id.comments_view);
		// Each comment flattens to author, text and Reply. The third comment is set off by a 30 px
		// left margin, marking it as a reply.
		assertEquals(List.of("Ben", "Works every winter!", "Reply", "Carla", "How much ginger?", "Reply",
				"Anna", "About a thumb's length.", "Reply"), texts(comments));
		View reply = ((android.view.ViewGroup) comments).getChildAt(2);
		assertEquals(30, ((android.view.ViewGroup.MarginLayoutParams) reply.getLayoutParams()).leftMargin);
		for (int i = 0; i < 3; i++) {
			prev.performClick();
			later(500);
		}
		assertEquals("Ginger lemon shot", name.getText().toString());
		assertFalse(prev.isEnabled());
	}

	@Test
	public void latestAndPopularFromTheDrawerAndFromADetail() {
		startApp();
		// Drawer 6 is Popular, whose order differs from Latest.
		drawer(6);
		waitForRemedies("Chamomile tea", "Peppermint temple rub", "Ginger honey tea", "Warm milk and honey", "Salt water gargle",
				"Ginger lemon shot", "Peppermint tea", "Lemon honey drink", "Fennel seed chew", "Honey spoon");
		drawer(0);
		waitFor("latest", () -> remedyNames().size() == 10 && remedyNames().get(0).equals("Tea tree dab"));
		click(remedies(), 1);
		// The Popular link on a detail leaves the detail: the back button goes away, and back from
		// there finishes the activity.
		home.findViewById(R.id.view_popular).performClick();
		later(300);
		assertEquals("Popular", title());
		waitFor("popular", () -> remedyNames().size() == 10 && remedyNames().get(0).equals("Chamomile tea"));
		assertFalse(shown(R.id.back_button));
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void searchListsMatchesReplacesThemAndIgnoresEmptyText() {
		startApp();
		drawer(0);
		drawer(2);
		// The pause lets earlier background answers arrive, so they cannot change the search
		// screen afterwards.
		pause(1000);
		SearchBar bar = (SearchBar) screen().findViewById(R.id.searchBar);
		// Searching with empty text shows no list at all.
		bar.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		later(300);
		assertNull(find(screen(), ListView.class));
		bar.setText("ginger");
		bar.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Each search replaces the previous results, and 'ginger honey' yields only Ginger honey
		// tea.
		waitForRemedies("Ginger honey tea", "Ginger lemon shot", "Ginger compress");
		bar.setText("milk");
		bar.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForRemedies("Warm milk and honey");
		bar.setText("ginger honey");
		bar.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForRemedies("Ginger honey tea");
	}

	@Test
	public void quickKitchenFindsRemediesFromChosenIngredients() {
		startApp();
		// Drawer 3 lists ailments first, and choosing one shows its five ingredients.
		drawer(3);
		click(ailments(), 0);
		assertEquals("What do you have?", title());
		ListView ingredients = (ListView) screen().findViewById(R.id.list);
		waitFor("ingredients", () -> ingredients.getAdapter() != null && ingredients.getAdapter().getCount() == 5);
		List<String> names = new ArrayList<>();
		List<View> rows = rows(ingredients);
		for (View row : rows)
			names.add(texts(row).get(0));
		assertEquals(List.of("Ginger", "Honey", "Lemon", "Garlic", "Salt"), names);
		// Find warns about too few ingredients when none is chosen and about too many when all
		// five are chosen. Deselecting rows 1 to 4 then leaves Ginger alone, which finds two
		// remedies.
		home.findViewById(R.id.find).performClick();
		assertEquals(home.getString(R.string.not_enough_ingredients), dialogMessage());
		for (View row : rows)
			row.findViewById(R.id.name).performClick();
		home.findViewById(R.id.find).performClick();
		assertEquals(home.getString(R.string.too_many_ingredients), dialogMessage());
		for (int i = 1; i < rows.size(); i++)
			row(rows, i).performClick();
		home.findViewById(R.id.find).performClick();
		later(300);
		waitForRemedies("Ginger lemon shot", "Ginger honey tea");
		home.onBackPressed();
		later(300);
		// The selection survives going back, so adding Honey to Ginger narrows the result to one
		// remedy, which opens its detail directly.
		row(rows(ingredients), 1).performClick();
		home.findViewById(R.id.find).performClick();
		later(300);
		waitFor("single match's detail", () -> find(screen(), ViewPager.class) != null);
		assertEquals("Ginger honey tea", ((TextView) home.findViewById(R.id.name)).getText().toString());
	}

	private static View row(List<View> rows, int i) {
		return rows.get(i).findViewById(R.id.name);
	}

	@Test
	public void communityShowsEachEventWithItsIconAndOpensItsRemedy() {
		startApp();
		gingerTea();
		drawer(4);
		ListView list = (ListView) screen().findViewById(R.id.list);
		// The feed holds four events, and each row reads remedy, ailment, text and user.
		waitFor("activities", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		List<View> rows = rows(list);
		assertEquals(List.of("Garlic soup", "Common cold", "Simmer crushed garlic in broth for twenty minutes.", "Ben"), texts(rows.get(0)));
		assertEquals(List.of("Chamomile tea", "Insomnia", "Steep chamomile flowers for five minutes before bed.", "Carla"), texts(rows.get(1)));
		assertEquals(List.of("Ginger honey tea", "Common cold", "Works every winter!", "Ben"), texts(rows.get(2)));
		assertEquals(List.of("Tea tree dab", "Acne", "Dab diluted tea tree oil on the spot at night.", "Anna"), texts(rows.get(3)));
		// Each event type has its own icon, checked by the resource id the drawable was created
		// from.
		int[] icons = { R.drawable.down, R.drawable.up, R.drawable.activity_comment, R.drawable.leaf };
		for (int i = 0; i < 4; i++)
			assertEquals(icons[i], shadowOf(((ImageView) rows.get(i).findViewById(R.id.eventImg)).getDrawable()).getCreatedFromResId());
		// A comment event opens its remedy's detail, which shows the same nine comment texts.
		click(list, 2);
		assertEquals("Ginger honey tea", ((TextView) home.findViewById(R.id.name)).getText().toString());
		View page = page(find(screen(), ViewPager.class), GINGER_TEA);
		waitFor("full detail", () -> page.findViewById(R.id.checklist).isShown());
		assertEquals(9, texts(page.findViewById(R.id.comments_view)).size());
		drawer(4);
		drawer(0);
		// After the switch back to Latest, the pause lets late feed answers arrive, and the title
		// must still read Latest.
		pause(600);
		assertEquals("Latest", title());
	}

	@Test
	public void listsReadBeforeComeFromTheCacheWithTheServerStopped() throws Exception {
		startApp();
		drawer(0);
		waitFor("latest", () -> remedyNames().size() == 10);
		List<String> latest = remedyNames();
		// With the server stopped, a fresh start must show the same ten latest names, so they come
		// from the cache filled during the first start.
		RemedyServer.stop();
		startApp();
		drawer(0);
		waitFor("latest from the cache", () -> remedyNames().equals(latest));
		assertNotNull(home);
	}
}
