/*
 * Robolectric tests of the app's side features, each run after AppTest starts the server. They
 * cover the ingredient wiki and its web search; the in-app browser's URL loading, search, share
 * and history buttons; sharing a remedy and adding it to a calendar; the rotation of the three ad
 * slots; the intents from the Settings list; and the rate prompt together with the analytics
 * session log.
 */
package com.calrozo.cureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrozo.cureit.screens.BrowserScreen;
import com.calrozo.cureit.screens.HomeScreen;
import com.calrozo.cureit.screens.LoginScreen;
import com.calrozo.cureit.screens.RemedyWikiScreen;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class ExtrasTest extends AppTest {

	@Test
	public void ingredientWikiShowsTextAndPictureAndGooglesTheName() {
		startApp();
		View page = gingerTea();
		((android.view.ViewGroup) page.findViewById(R.id.checklist)).getChildAt(0).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals("Ginger", intent.getStringExtra(RemedyWikiScreen.INGREDIENT_NAME_KEY));
		RemedyWikiScreen wiki = Robolectric.buildActivity(RemedyWikiScreen.class, intent).setup().get();
		assertTrue(((TextView) wiki.findViewById(R.id.text)).getText().toString().startsWith("Ginger is a flowering plant"));
		ImageView img = (ImageView) wiki.findViewById(R.id.img);
		// The picture arrives in the background, so the test idles until a BitmapDrawable is set
		// before it checks the 48 px width.
		waitFor("picture", () -> img.getDrawable() instanceof BitmapDrawable);
		assertEquals(48, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
		wiki.findViewById(R.id.google).performClick();
		Intent google = shadowOf(wiki).getNextStartedActivity();
		assertEquals(BrowserScreen.class.getName(), google.getComponent().getClassName());
		assertEquals("Ginger", google.getStringExtra(BrowserScreen.SEARCH_STRING_KEY));
	}

	@Test
	public void browserLoadsTheUrlOrASearchSharesAndFollowsHistory() {
		BrowserScreen search = Robolectric.buildActivity(BrowserScreen.class,
				new Intent().putExtra(BrowserScreen.SEARCH_STRING_KEY, "Tea tree")).setup().get();
		// A search string becomes a Google URL with its space turned into '+', and the share
		// button stays hidden for a search.
		assertEquals("http://www.google.com/#q=Tea+tree", shadowOf((WebView) search.findViewById(R.id.webview)).getLastLoadedUrl());
		assertFalse(search.findViewById(R.id.share).isShown());

		BrowserScreen b = Robolectric.buildActivity(BrowserScreen.class,
				new Intent().putExtra(BrowserScreen.URL_KEY, "http://shop.example/ginger")).setup().get();
		WebView web = (WebView) b.findViewById(R.id.webview);
		assertEquals("http://shop.example/ginger", shadowOf(web).getLastLoadedUrl());
		// Prev starts disabled because the WebView has no history yet.
		assertFalse(b.findViewById(R.id.prev).isEnabled());
		b.findViewById(R.id.share).performClick();
		Intent share = shadowOf(b).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("http://shop.example/ginger", share.getStringExtra(Intent.EXTRA_TEXT));
		// Two history entries followed by onPageFinished make the screen refresh its buttons: with
		// the honey page current, going back is possible and going forward is not.
		shadowOf(web).pushEntryToHistory("http://shop.example/ginger");
		shadowOf(web).pushEntryToHistory("http://shop.example/honey");
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://shop.example/honey");
		assertTrue(b.findViewById(R.id.prev).isEnabled());
		assertFalse(b.findViewById(R.id.next).isEnabled());
		b.findViewById(R.id.prev).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		// After the back click, onPageFinished for the ginger page makes the screen check its
		// buttons again, and next is then enabled.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://shop.example/ginger");
		assertTrue(b.findViewById(R.id.next).isEnabled());
	}

	@Test
	public void shareAndCalendarOfARemedy() {
		startApp();
		View page = gingerTea();
		page.findViewById(R.id.share).performClick();
		Intent share = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text joins the remedy's first ailment and its short link.
		assertEquals("Checkout this Natural Remedy for Common cold, http://tiny.example/r01", share.getStringExtra(Intent.EXTRA_TEXT));
		page.findViewById(R.id.calendar).performClick();
		Intent event = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, event.getAction());
		// The calendar insert titles the event with 'Prepare + ' followed by the remedy name.
		assertEquals("Prepare + Ginger honey tea", event.getStringExtra(Events.TITLE));
	}

	@Test
	public void adsShowOneAtATimeByPriorityAndTheInHouseAdOpensItsSite() {
		startApp();
		gingerTea();
		View inhouse = home.findViewById(R.id.inhouse);
		ViewGroup admob = (ViewGroup) home.findViewById(R.id.admobContainer);
		ViewGroup inmobi = (ViewGroup) home.findViewById(R.id.inmobiContainer);
		// The slots rotate in-house, AdMob, InMobi, then in-house again. Each later(10500) moves
		// the main looper's clock 10.5 s, past one switch, and the assertions check that the
		// previous slot is hidden.
		waitFor("in-house ad", inhouse::isShown);
		assertTrue(((ImageView) inhouse).getDrawable() instanceof BitmapDrawable);
		later(10500);
		waitFor("AdMob ad", () -> admob.getChildAt(0).isShown());
		assertFalse(inhouse.isShown());
		assertEquals("AdMob ad admob-unit-1", ((TextView) admob.getChildAt(0)).getText().toString());
		later(10500);
		waitFor("InMobi ad", () -> inmobi.isShown() && inmobi.getChildAt(0).isShown());
		assertFalse(admob.isShown());
		later(10500);
		waitFor("in-house ad again", inhouse::isShown);
		inhouse.performClick();
		Intent site = shadowOf(home).getNextStartedActivity();
		assertEquals(BrowserScreen.class.getName(), site.getComponent().getClassName());
		assertEquals("http://shop.example/ginger", site.getStringExtra(BrowserScreen.URL_KEY));
		// Moving to the previous remedy restarts the rotation with that remedy's AdMob unit. The
		// container must hold exactly one child, so the new ad replaces the old one rather than
		// adding to it.
		home.findViewById(R.id.prev).performClick();
		later(300);
		waitFor("the next remedy's ad", () -> admob.getChildCount() == 1
				&& "AdMob ad admob-unit-2".equals(((TextView) admob.getChildAt(0)).getText().toString()) && admob.getChildAt(0).isShown());
		assertFalse(inhouse.isShown());
	}

	@Test
	public void settingsOpensAccountAndViewIntents() {
		startApp();
		// Drawer entry 7 is Settings. Its rows include the headers Settings, About and Contact,
		// whose clicks start nothing; these match the null entries in uris.
		drawer(7);
		ListView list = (ListView) screen().findViewById(R.id.list);
		List<String> rows = new ArrayList<>();
		for (View row : rows(list))
			rows.add(texts(row).get(0));
		assertEquals(List.of("Settings", "Account", "About", "About CureIt", "Privacy policy", "Review CureIt", "Contact",
				"E-mail support", "Share CureIt"), rows);
		String[] uris = { null, null, null, "http://remedyapp.example/#about", "http://remedyapp.example/d-20-app-privacy-policy.aspx",
				"http://remedyapp.example", null, "mailto:support@remedyapp.example", "mailto:support@remedyapp.example" };
		for (int i = 0; i < uris.length; i++) {
			click(list, i);
			Intent started = shadowOf(home).getNextStartedActivity();
			// Row 1, Account, starts LoginScreen rather than a view intent, so it is checked by
			// its component.
			if (i == 1) {
				assertEquals(LoginScreen.class.getName(), started.getComponent().getClassName());
			} else if (uris[i] == null) {
				assertNull(started);
			} else {
				assertEquals(Intent.ACTION_VIEW, started.getAction());
				assertEquals(Uri.parse(uris[i]), started.getData());
			}
		}
	}

	@Test
	public void ratePromptAfterFiveLaunchesNotAgainAfterNeverAndAnalyticsSession() {
		// Each setup counts as one launch, and no dialog may appear during launches one to four.
		for (int launch = 1; launch <= 4; launch++) {
			Robolectric.buildActivity(HomeScreen.class).setup();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		ActivityController<HomeScreen> fifth = Robolectric.buildActivity(HomeScreen.class).setup();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(prompt);
		assertEquals("Review CureIt", shadowOf(prompt).getTitle().toString());
		// The negative button, No thanks, sets the don't-show flag. reset clears the shadow's
		// record of this prompt, so the null check after launches six to twelve proves that none
		// of them prompted.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		later(100);
		ShadowAlertDialog.reset();
		for (int launch = 6; launch <= 12; launch++)
			Robolectric.buildActivity(HomeScreen.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		ShadowLog.clear();
		// Pausing and stopping the fifth activity ends the analytics session, and starting it
		// again opens a new one. Both messages are read in order under the FlurryAgent tag.
		fifth.pause().stop();
		assertEquals("session ended", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
		fifth.start();
		assertEquals("session started", ShadowLog.getLogsForTag("FlurryAgent").get(1).msg);
	}
}
