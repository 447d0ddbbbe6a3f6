/*
 * Checks the app's building blocks one at a time: the JSON and HTML answer parsers, the XML
 * request templates, ServerClient calls and their answers, the disk cache, the list adapters'
 * filters, the comment thread layout, the ad rotation and the stored settings. The methods share
 * two fields: the application context, and the answer field that ServerClient listeners write.
 * Several checks wait on background work through waitFor, later or pause from AppTest, so the
 * assertions after them see the finished result.
 */
package com.calrozo.cureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import ads.AdMobAd;
import ads.AdsManager;
import ads.IAd;
import ads.InHouseAd;
import ads.InMobiAd;

import com.calrozo.cureit.fragments.AilmentsAdapter;
import com.calrozo.cureit.fragments.IngredientsAdapter;
import com.calrozo.cureit.model.Ailment;
import com.calrozo.cureit.model.CommunityActivity;
import com.calrozo.cureit.model.DiskCache;
import com.calrozo.cureit.model.Ingredient;
import com.calrozo.cureit.model.Remedy;
import com.calrozo.cureit.model.RemedyComment;
import com.calrozo.cureit.model.User;
import com.calrozo.cureit.network.ErrorMessage;
import com.calrozo.cureit.network.ServerClient;
import com.calrozo.cureit.network.ServerResponseParser;
import com.calrozo.cureit.network.XmlRequestBuilder;
import com.calrozo.cureit.ui.CommentsThreadView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the jobs rest on, each part's cases grouped. */
public class RulesTest extends AppTest {
	/**
	 * One application context serves the cache, adapter, thread view and settings checks; the
	 * ServerClient and ads checks build their own Activity instead.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void parserReadsAnswersAndSurvivesBadOnes() {
		// An HTML error page yields its title and its h1 text as title and msg; an empty body
		// gives null rather than an empty ErrorMessage.
		ErrorMessage err = ServerResponseParser.parseErrorMessage("<html><title>Not Found</title><h1>No resource</h1></html>");
		assertEquals("Not Found", err.title);
		assertEquals("No resource", err.msg);
		assertNull(ServerResponseParser.parseErrorMessage(""));
		// Without an h1 the title still comes through and msg stays null.
		err = ServerResponseParser.parseErrorMessage("<html><title>Bad Request</title></html>");
		assertEquals("Bad Request", err.title);
		assertNull(err.msg);
		// getErrorMessage returns a message only when IsSuccess is false; a success body and text
		// that is not JSON both give null.
		assertEquals("Taken", ServerResponseParser.getErrorMessage("{\"IsSuccess\":false,\"Message\":\"Taken\"}").msg);
		assertNull(ServerResponseParser.getErrorMessage("{\"IsSuccess\":true}"));
		assertNull(ServerResponseParser.getErrorMessage("not json"));
		// Unparseable ailment JSON gives null, not an empty list.
		assertNull(ServerResponseParser.parseAilmentsList("not json"));
		// Of the three entries only one comes back: the one with IsFavorite true, which the parser
		// stores as isSubscribed. Entry 'b', which has only a GUID, and entry 'c' are both left
		// out.
		List<Ailment> ailments = ServerResponseParser.parseAilmentsList(
				"{\"Value\":[{\"AilmentGUID\":\"a\",\"Name\":\"A\",\"NoOfRemedies\":2,\"IsFavorite\":true},{\"AilmentGUID\":\"b\"},{\"AilmentGUID\":\"c\",\"Name\":\"C\",\"NoOfRemedies\":1}]}");
		assertEquals(1, ailments.size());
		assertTrue(ailments.get(0).isSubscribed);

		// Title becomes Name and NoOfDisLikes becomes NoOfDislikes. Each GUID in AilmentGUIDs is
		// looked up in Links.Ailments: 'a' resolves to ailment A, while 'x' has no link and is
		// dropped, so the list holds one ailment. Remedy 's' has no GUIDs and gets an empty list,
		// not null.
		List<Remedy> remedies = ServerResponseParser.parseRemediesList("{\"Value\":[{\"RemedyGUID\":\"r\",\"Title\":\"T\",\"NoOfDisLikes\":3,"
				+ "\"AilmentGUIDs\":[\"a\",\"x\"]},{\"RemedyGUID\":\"s\"}],\"Links\":{\"Ailments\":[{\"AilmentGUID\":\"a\",\"Name\":\"A\",\"NoOfRemedies\":1}]}}");
		assertEquals("T", remedies.get(0).Name);
		assertEquals(3, remedies.get(0).NoOfDislikes);
		assertEquals("A", remedies.get(0).Ailments.get(0).Name);
		assertEquals(1, remedies.get(0).Ailments.size());
		assertTrue(remedies.get(1).Ailments.isEmpty());

		// Detail links are joined by id. Comment 7's CreatedBy 'u' is matched in Users, giving
		// user name U. The text is form-decoded, so a+b%26c reads as "a b&c", and the numeric
		// CommentId 7 comes back as the string "7".
		Remedy r = ServerResponseParser.parseRemedyDetail("{\"Value\":[{\"RemedyGUID\":\"r\",\"Title\":\"T\"}],\"Links\":{"
				+ "\"Ingredients\":[{\"IngredientId\":\"1\",\"Name\":\"Ginger\",\"Wiki\":\"w\"}],\"Users\":[{\"UserId\":\"u\",\"UserName\":\"U\"}],"
				+ "\"RemedyComments\":[{\"CommentId\":7,\"Comments\":\"a+b%26c\",\"HierarchyCommentId\":\"3\",\"CreatedBy\":\"u\"}]}}");
		assertEquals("Ginger", r.Ingredients.get(0).Name);
		RemedyComment c = r.Comments.get(0);
		assertEquals(Arrays.asList("7", "a b&c", "3", "U"), Arrays.asList(c.commentId, c.text, c.hierarchyCommentId, c.user.UserName));
		// Garbage input still returns a Remedy, with an empty GUID rather than null.
		assertEquals("", ServerResponseParser.parseRemedyDetail("garbage").RemedyGUID);

		// Types 15, 21, 17 and 16 parse as Like, Dislike, NewRemedy and Comment. Activity 4's
		// CommentId 7 attaches that comment to its remedy. Activity 3 points at remedy z and user
		// v, neither of which is in Links, so it keeps an empty remedy Name and a user with a null
		// UserName.
		List<CommunityActivity> acts = ServerResponseParser.parseActivities("{\"Value\":["
				+ "{\"ActivityId\":\"1\",\"Type\":\"15\",\"RemedyGUID\":\"r\",\"UserId\":\"u\"},{\"ActivityId\":\"2\",\"Type\":\"21\",\"RemedyGUID\":\"r\",\"UserId\":\"u\"},"
				+ "{\"ActivityId\":\"3\",\"Type\":\"17\",\"RemedyGUID\":\"z\",\"UserId\":\"v\"},{\"ActivityId\":\"4\",\"Type\":\"16\",\"RemedyGUID\":\"r\",\"UserId\":\"u\",\"CommentId\":\"7\"}],"
				+ "\"Links\":{\"Remedies\":[{\"RemedyGUID\":\"r\",\"Title\":\"T\"}],\"Users\":[{\"UserId\":\"u\",\"UserName\":\"U\"}],"
				+ "\"RemedyComments\":[{\"CommentId\":7,\"Comments\":\"hi\",\"CreatedBy\":\"u\"}]}}");
		assertEquals(Arrays.asList(CommunityActivity.Event.Like, CommunityActivity.Event.Dislike, CommunityActivity.Event.NewRemedy,
				CommunityActivity.Event.Comment), Arrays.asList(acts.get(0).event, acts.get(1).event, acts.get(2).event, acts.get(3).event));
		assertEquals("T", acts.get(3).remedy.Name);
		assertEquals("hi", acts.get(3).remedy.Comments.get(0).text);
		assertEquals("", acts.get(2).remedy.Name);
		assertNull(acts.get(2).user.UserName);

		// Types are matched as written here (InHouse, Admob, inMobi) and Unknown is dropped, so
		// four entries give three ads in input order, not priority order. For the in-house ad,
		// Website and the second image URL are URL-decoded; the "small" entry is not the one kept.
		List<IAd> ads = ServerResponseParser.parseAds("{\"Value\":[{\"Type\":\"InHouse\",\"Priority\":2,\"RefreshInSeconds\":1,\"ShowForSeconds\":5,"
				+ "\"Website\":\"http%3A%2F%2Fs.example\",\"ImageUrls\":[{\"Url\":\"small\"},{\"Url\":\"http%3A%2F%2Fi.example%2Fb.png\"}]},"
				+ "{\"Type\":\"Admob\",\"Priority\":1,\"RefreshInSeconds\":1,\"ShowForSeconds\":5},{\"Type\":\"Unknown\",\"Priority\":3},"
				+ "{\"Type\":\"inMobi\",\"Priority\":4,\"RefreshInSeconds\":1,\"ShowForSeconds\":5}]}");
		assertEquals(3, ads.size());
		assertTrue(ads.get(2) instanceof InMobiAd);
		assertEquals("http://i.example/b.png", ((InHouseAd) ads.get(0)).url);
		assertEquals("http://s.example", ((InHouseAd) ads.get(0)).onClickUrl);
		assertTrue(ads.get(1) instanceof AdMobAd);
		// A sign-in answer with an empty Value array means no user, so the result is null.
		assertEquals("Anna", ServerResponseParser.parseUserSignin("{\"Value\":[{\"UserId\":\"u1\",\"UserName\":\"Anna\"}]}").UserName);
		assertNull(ServerResponseParser.parseUserSignin("{\"Value\":[]}"));
	}

	@Test
	public void xmlBodiesFollowTheTemplatesAndEscapeValues() {
		// Signup fields appear in the order e-mail, name, password, with < and & escaped as &lt;
		// and &amp;.
		assertTrue(XmlRequestBuilder.buildSignupRequest("A<b", "a@x.example", "p&q").contains(
				"<EmailAddress>a@x.example</EmailAddress><UserName>A&lt;b</UserName><Password>p&amp;q</Password>"));
		// A true vote writes IsHelpful 1 between UserId and RemedyGUID; a false vote writes
		// IsNotHelpful 1 instead.
		assertTrue(XmlRequestBuilder.buildVoteRequest(true, "u", "r").contains("<UserId>u</UserId><IsHelpful>1</IsHelpful><RemedyGUID>r</RemedyGUID>"));
		assertTrue(XmlRequestBuilder.buildVoteRequest(false, "u", "r").contains("<IsNotHelpful>1</IsNotHelpful>"));
		// Quotes in a reply are escaped as &quot;, and the parent's id goes in HierarchyCommentId.
		assertTrue(XmlRequestBuilder.buildReplyCommentRequest("r", "u", "\"hi\"", "3").contains(
				"<RemedyGUID>r</RemedyGUID><HierarchyCommentId>3</HierarchyCommentId><Comments>&quot;hi&quot;</Comments><CreatedBy>u</CreatedBy>"));
		// The ailment GUID is written as an a:guid element closing the AilmentGUIDs list, followed
		// by CreatedBy.
		assertTrue(XmlRequestBuilder.buildAddRemedyRequest("T", "D", "g", "u").contains("<a:guid>g</a:guid></AilmentGUIDs><CreatedBy>u</CreatedBy>"));
		// A null address is written as the text null.
		assertTrue(XmlRequestBuilder.buildForgotPasswordRequest(null).contains("<EmailAddress>null</EmailAddress>"));
	}

	/**
	 * This is a field rather than a local because the listener lambda assigns it, and a lambda may
	 * only capture effectively final locals. Each step resets it to null so that waitFor can tell
	 * when the next answer arrives.
	 */
	private Object answer;

	@Test
	public void serverClientReportsServiceErrorsAndMissingUser() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ServerClient client = new ServerClient(a, new AppStatus(a));
		// Success is recorded as the string "ok"; on failure the listener stores whatever result
		// came back, an ErrorMessage or a String.
		ServerClient.ServerResponseListener listener = (ok, result) -> answer = ok ? "ok" : result;
		// An unknown remedy path comes back as the service's Not Found page, parsed into an
		// ErrorMessage.
		client.getRemedyDetail("https://api.service.example/remedyservice/json/remedies/unknown/r01", listener, true);
		waitFor("error page", () -> answer != null);
		assertEquals("Not Found", ((ErrorMessage) answer).title);
		answer = null;
		// No user has been stored yet. The listener has already run by the time voteOnRemedy
		// returns, since nothing waits before the check.
		client.voteOnRemedy(true, "r01", listener);
		assertTrue(answer instanceof String);
		answer = null;
		// A search that matches nothing still ends with a String answer.
		client.getRemedies(false, "https://api.service.example/remedyservice/json/remedies/search/nothing-like-this", -1, false, listener);
		waitFor("empty search", () -> answer != null);
		assertTrue(answer instanceof String);

		// Writes whose caller is gone (no listener) still reach the service and the cache.
		User anna = new User();
		anna.UserId = "u1";
		anna.UserName = "Anna";
		new AppStatus(a).storeUserInfo(anna);
		// These writes pass a null listener. The cached remedy still changes, so the cache is
		// updated even when there is nobody to tell.
		client.changeRemedyFavorite(true, "r01", null);
		waitFor("favourite cached", () -> client.restoreRemedy("r01").IsFavorite);
		client.addComment("No listener", "r01", null, null);
		// The cached remedy reaches four comments once the new one is stored.
		waitFor("comment cached", () -> client.restoreRemedy("r01").Comments.size() == 4);
		client.addRemedy("cold", "Onion syrup", "Layer onion and honey.", null);
		client.signupUser("Eve", "eve@example.com", "eve123", null);
		client.resetPassword("ben@example.com", null);
		// The pause lets the null-listener sign-up reach the service before Eve logs in; a
		// successful login shows the account was stored.
		pause(1000);
		answer = null;
		client.loginUser("eve@example.com", "eve123", listener);
		waitFor("the new account signs in", () -> "ok".equals(answer));
	}

	@Test
	public void diskCacheStoresAndReadsBack() {
		DiskCache cache = new DiskCache(ctx);
		Remedy r = remedy("r1", "One");
		Ailment ail = new Ailment();
		ail.AilmentGUID = "a";
		ail.Name = "A";
		ail.NoOfRemedies = 3;
		r.Ailments.add(ail);
		Ingredient ing = new Ingredient();
		ing.IngredientId = "9";
		ing.Name = "Salt";
		r.Ingredients.add(ing);
		RemedyComment c = new RemedyComment();
		c.commentId = "5";
		c.text = "hi";
		c.user = new User();
		c.user.UserId = "u";
		c.user.UserName = "U";
		r.Comments.add(c);
		r.IsFavorite = true;
		// Two remedies are stored under one URL key. They come back in the same order, with their
		// ailments, ingredients, comments with users, and the favourite flag intact.
		cache.storeRemedies(Arrays.asList(remedy("r2", "Two"), r), "url");
		List<Remedy> back = cache.getRemediesByUrl("url");
		assertEquals(Arrays.asList("Two", "One"), Arrays.asList(back.get(0).Name, back.get(1).Name));
		Remedy one = back.get(1);
		assertEquals(Arrays.asList("A", "Salt", "hi", "U"), Arrays.asList(one.Ailments.get(0).Name, one.Ingredients.get(0).Name,
				one.Comments.get(0).text, one.Comments.get(0).user.UserName));
		assertTrue(one.IsFavorite);
		// A second store under the same key puts Three first, and a key that was never stored
		// reads back as an empty list, not null.
		cache.storeRemedies(Arrays.asList(remedy("r3", "Three")), "url");
		assertEquals("Three", cache.getRemediesByUrl("url").get(0).Name);
		assertTrue(cache.getRemediesByUrl("other").isEmpty());

		Ailment other = new Ailment();
		other.AilmentGUID = "b";
		other.Name = "B";
		// Storing B and then A under one key leaves a single ailment, A, so each store replaces
		// that key's ailments.
		cache.storeAilments(Arrays.asList(other), "ailments");
		cache.storeAilments(Arrays.asList(ail), "ailments");
		assertEquals(1, cache.getAilmentsByUrl("ailments").size());
		// The favourite flag is set by ailment GUID, and the cached list read back shows it.
		cache.updateAilmentFavStatus("a", true);
		assertTrue(cache.getAilmentsByUrl("ailments").get(0).isSubscribed);
		// clearFavs empties the ailments stored under this key and resets the cached remedy's
		// IsFavorite to false.
		cache.clearFavs();
		assertTrue(cache.getAilmentsByUrl("ailments").isEmpty());
		assertFalse(cache.getRemedyById("r1").IsFavorite);

		CommunityActivity act = new CommunityActivity();
		act.id = "1";
		act.event = CommunityActivity.Event.Dislike;
		act.remedy = remedy("r4", "Four");
		act.user = c.user;
		CommunityActivity older = new CommunityActivity();
		older.id = "0";
		older.event = CommunityActivity.Event.Like;
		older.remedy = remedy("r4", "Four");
		older.user = c.user;
		// Storing older and then act twice under one key leaves one entry: act's Dislike, read
		// back with its remedy and user.
		cache.storeActivity(Arrays.asList(older), "activities");
		cache.storeActivity(Arrays.asList(act), "activities");
		cache.storeActivity(Arrays.asList(act), "activities");
		assertEquals(1, cache.getCommunityActivityByUrl("activities").size());
		CommunityActivity actBack = cache.getCommunityActivityByUrl("activities").get(0);
		assertEquals(CommunityActivity.Event.Dislike, actBack.event);
		assertEquals("Four", actBack.remedy.Name);
		assertEquals("U", actBack.user.UserName);
	}

	/**
	 * Builds a remedy with only its GUID and name set. Callers add to its lists at once, so Remedy
	 * must start them non-null.
	 */
	private static Remedy remedy(String guid, String name) {
		Remedy r = new Remedy();
		r.RemedyGUID = guid;
		r.Name = name;
		return r;
	}

	@Test
	public void adaptersFilterCaseInsensitivelyAndKeepSelections() {
		ArrayList<Ailment> ailments = new ArrayList<>();
		for (String name : new String[] { "Cold", "Acne", "Scold" }) {
			Ailment a = new Ailment();
			a.Name = name;
			ailments.add(a);
		}
		AilmentsAdapter ailmentsAdapter = new AilmentsAdapter(ctx, ailments, null, true);
		// Matching ignores case and looks anywhere in the name: COLD hits Cold and Scold but not
		// Acne, so two rows remain.
		ailmentsAdapter.getFilter().filter("COLD");
		waitFor("ailment filter", () -> ailmentsAdapter.getCount() == 2);
		assertEquals("Scold", ailmentsAdapter.getItem(1).Name);
		// Both getFilteredItem(1) and getFilteredItem(2) give Scold; 2 is Scold's index in the
		// unfiltered list.
		assertEquals("Scold", ailmentsAdapter.getFilteredItem(1).Name);
		assertEquals("Scold", ailmentsAdapter.getFilteredItem(2).Name);
		// A filter that matches nothing shows every ailment, not an empty list.
		ailmentsAdapter.getFilter().filter("zzz");
		waitFor("no match shows all", () -> ailmentsAdapter.getCount() == 3);

		ArrayList<Ingredient> ingredients = new ArrayList<>();
		for (String name : new String[] { "Ginger", "Honey", "Ginseng" }) {
			Ingredient i = new Ingredient();
			i.Name = name;
			ingredients.add(i);
		}
		IngredientsAdapter adapter = new IngredientsAdapter(ctx, ingredients);
		// "gin" matches Ginger and Ginseng, so filtered row 1 is Ginseng.
		adapter.getFilter().filter("gin");
		waitFor("ingredient filter", () -> adapter.getCount() == 2);
		ListView list = new ListView(ctx);
		// Clicking the name in filtered row 1 marks the same Ingredient object, index 2 of the
		// source list, as selected.
		adapter.getView(1, null, list).findViewById(R.id.name).performClick();
		assertTrue(ingredients.get(2).isSelected);
		// Clearing the filter restores all three rows, and Ginseng stays selected because the flag
		// lives on the shared object.
		adapter.getFilter().filter("");
		waitFor("all ingredients", () -> adapter.getCount() == 3);
		assertTrue(adapter.getItem(2).isSelected);
	}

	@Test
	public void commentsThreadUnderTheirParents() {
		CommentsThreadView view = new CommentsThreadView(ctx, null);
		List<RemedyComment> comments = new ArrayList<>();
		// Each row holds an id, a parent id and a text. An empty parent marks a root, and 99 names
		// no comment in the list.
		String[][] rows = { { "10", "2", "reply to reply" }, { "2", "1", "first reply" }, { "9", "1", "second reply" }, { "1", "", "root" },
				{ "11", "99", "orphan" }, { "3", "", "other root" } };
		for (String[] row : rows) {
			RemedyComment c = new RemedyComment();
			c.commentId = row[0];
			c.hierarchyCommentId = row[1];
			c.text = row[2];
			c.user = new User();
			c.user.UserName = "U";
			comments.add(c);
		}
		view.showComments(comments);
		List<String> order = new ArrayList<>();
		List<Integer> margins = new ArrayList<>();
		for (int i = 0; i < view.getChildCount(); i++) {
			View child = view.getChildAt(i);
			// Index 1 of each row's texts is the comment text; index 0 is the user name.
			order.add(texts(child).get(1));
			margins.add(((ViewGroup.MarginLayoutParams) child.getLayoutParams()).leftMargin);
		}
		// Roots keep their input order, each followed by its thread. The replies to comment 1 come
		// as 9 then 2, and 10 follows its parent 2. The orphan under 99 is not shown. Each level
		// indents by 30, giving 0, 30, 30, 60, 0.
		assertEquals(Arrays.asList("root", "second reply", "first reply", "reply to reply", "other root"), order);
		assertEquals(Arrays.asList(0, 30, 30, 60, 0), margins);
	}

	/** An ad source that records what the manager asks of it. */
	static class RecordingAd extends IAd {
		final List<String> log;
		final String name;

		/**
		 * showFor is 5 seconds, and the 5100 ms wait in the rotation check lands just past it.
		 */
		RecordingAd(String name, int priority, List<String> log) {
			this.name = name;
			this.priority = priority;
			this.showFor = 5;
			this.log = log;
		}

		@Override
		public void configure(Activity context, IAdListener listener, View parent) {
			adView = new View(context);
			((ViewGroup) parent).addView(adView);
		}

		@Override
		public void refresh() {
			log.add(name);
		}

		@Override
		public void stop() {
		}

		@Override
		public void destroy() {
			log.add("destroy " + name);
		}
	}

	@Test
	public void adsManagerShowsByPriorityRotatesAndSkipsFailures() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		AdsManager manager = new AdsManager(a, new ServerClient(a, new AppStatus(a)), new FrameLayout(a));
		// An empty list is answered first, and the later response still works after it.
		manager.onResponse(true, new ArrayList<IAd>());
		List<String> log = new ArrayList<>();
		RecordingAd second = new RecordingAd("second", 2, log), first = new RecordingAd("first", 1, log);
		// Given second (priority 2) ahead of first (priority 1), only first is refreshed: the
		// lower number goes first.
		manager.onResponse(true, new ArrayList<IAd>(Arrays.asList(second, first)));
		assertEquals(Arrays.asList("first"), log);
		// Once first reports ready it is shown and second is hidden.
		manager.onAdReady(first);
		assertEquals(View.VISIBLE, first.adView.getVisibility());
		assertEquals(View.GONE, second.adView.getVisibility());
		// After first's five-second showFor has passed, the manager moves on and refreshes second.
		later(5100);
		assertEquals(Arrays.asList("first", "second"), log);
		// A failure of first triggers no new refresh. Once second also fails, both are destroyed,
		// first and then second.
		manager.onAdFailed(first);
		assertEquals(2, log.size());
		manager.onAdFailed(second);
		assertEquals(Arrays.asList("first", "second", "destroy first", "destroy second"), log);
	}

	@Test
	public void settingsAndStatusKeepTheirValues() {
		// With nothing stored, the sort mode is NewestFirst and the disclaimer starts out
		// unaccepted.
		assertEquals(AppSettings.SortMode.NewestFirst, AppSettings.getSortMode(ctx));
		AppSettings.setSortMode(ctx, AppSettings.SortMode.NoOfLikes);
		assertEquals(AppSettings.SortMode.NoOfLikes, AppSettings.getSortMode(ctx));
		assertFalse(AppSettings.isDisclaimerAccepted(ctx));
		AppSettings.disclaimerAccepted(ctx);
		assertTrue(AppSettings.isDisclaimerAccepted(ctx));

		// User info written by one AppStatus is read back by a fresh one, so it lives outside the
		// object; storing null clears it.
		AppStatus status = new AppStatus(ctx);
		assertFalse(status.isUserAuthenticated());
		User u = new User();
		u.UserId = "u9";
		u.UserName = "Nina";
		status.storeUserInfo(u);
		assertEquals("Nina", new AppStatus(ctx).getUserInfo().UserName);
		status.storeUserInfo(null);
		assertNull(AppSettings.getUserInfo(ctx));

		// Favourite ailments are kept as one sorted, comma-joined preference string: cold then
		// acne is stored as acne,cold and read back as that list.
		status.addFavoriteAilment("cold");
		status.addFavoriteAilment("acne");
		assertEquals("acne,cold", PreferenceManager.getDefaultSharedPreferences(ctx).getString(AppConstants.PREF_FAVORITE_AILMENTS, null));
		assertEquals(Arrays.asList("acne", "cold"), new AppStatus(ctx).getFavoriteAilments());
	}
}
