/*
 * Drives the user-facing write flows through real screens: sign-up, sign-in and sign-out, password
 * reset, votes, favourites, comments and replies, adding a remedy, and subscribing to an ailment.
 * The helpers build LoginScreen or AddCommentScreen from the intent that was started, fill in
 * EditTexts and click, then wait for the screen to finish before reading dialogs and stored
 * settings. Actions that need a user open LoginScreen first and carry on once sign-in succeeds.
 * Some flows stop RemedyServer to show that a failed write keeps the user's input.
 */
package com.calrozo.cureit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrozo.cureit.model.Remedy;
import com.calrozo.cureit.model.User;
import com.calrozo.cureit.screens.AddCommentScreen;
import com.calrozo.cureit.screens.AddRemedyScreen;
import com.calrozo.cureit.screens.LoginScreen;
import com.calrozo.cureit.stub.RemedyServer;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WritingJobsTest extends AppTest {
	/**
	 * The intent may be null, for a direct visit, or the one a gated action started.
	 */
	private static LoginScreen login(Intent intent) {
		return Robolectric.buildActivity(LoginScreen.class, intent).setup().get();
	}

	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Waits until the screen finishes, which happens on both a successful and a refused sign-in,
	 * so callers check the dialog or the stored user afterwards.
	 */
	private static LoginScreen signIn(Intent intent, String email, String password) {
		LoginScreen l = login(intent);
		fill(l, R.id.email, email);
		fill(l, R.id.password, password);
		l.findViewById(R.id.signin).performClick();
		waitFor("sign-in answer", l::isFinishing);
		return l;
	}

	/**
	 * Takes the next activity that home started and fails unless it is the expected screen; each
	 * call consumes one start.
	 */
	private Intent nextStarted(Class<?> screen) {
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void signUpSignInFieldErrorsAndSignOut() {
		startApp();
		LoginScreen l = login(null);
		l.findViewById(R.id.signup).performClick();
		fill(l, R.id.name, "Dora");
		// An address without @ is flagged on the email field.
		fill(l, R.id.email, "dora.example.com");
		fill(l, R.id.password, "pw");
		l.findViewById(R.id.signup).performClick();
		assertEquals(l.getString(R.string.login_screen_invalid_email), ((EditText) l.findViewById(R.id.email)).getError().toString());
		fill(l, R.id.email, "dora@example.com");
		// An empty password puts the generic error on the password field and keeps the screen
		// open.
		fill(l, R.id.password, "");
		l.findViewById(R.id.signup).performClick();
		assertEquals(l.getString(R.string.login_screen_error), ((EditText) l.findViewById(R.id.password)).getError().toString());
		assertFalse(l.isFinishing());
		fill(l, R.id.password, "dora123");
		l.findViewById(R.id.signup).performClick();
		// A valid sign-up closes the screen and stores the new user, who is signed in at once.
		waitFor("sign-up answer", l::isFinishing);
		User dora = AppSettings.getUserInfo(home);
		assertEquals("Dora", dora.UserName);

		l = login(null);
		// Reopening shows who is signed in. Signing out clears the stored user and hides that
		// view.
		assertEquals("Signed in as Dora", ((TextView) l.findViewById(R.id.signed_user_txt)).getText().toString());
		l.findViewById(R.id.signout).performClick();
		assertNull(AppSettings.getUserInfo(home));
		assertFalse(l.findViewById(R.id.signed_user_view).isShown());

		// A wrong password finishes the screen with an error dialog and stores no user.
		signIn(null, "dora@example.com", "wrong");
		assertEquals("Wrong e-mail address or password", dialogMessage());
		assertNull(AppSettings.getUserInfo(home));
		signIn(null, "dora@example.com", "dora123");
		assertEquals(dora.UserId, AppSettings.getUserInfo(home).UserId);
		// Signing up again with a registered address, even with a new password, is refused with a
		// dialog.
		l = login(null);
		l.findViewById(R.id.signup).performClick();
		fill(l, R.id.name, "Dora");
		fill(l, R.id.email, "dora@example.com");
		fill(l, R.id.password, "again");
		l.findViewById(R.id.signup).performClick();
		waitFor("sign-up answer", l::isFinishing);
		assertEquals("The e-mail address dora@example.com is already registered", dialogMessage());
	}

	@Test
	public void forgotPasswordAsksForTheEmailThenSendsTheRequest() {
		startApp();
		LoginScreen l = login(null);
		l.findViewById(R.id.forgotPassword).performClick();
		assertEquals(l.getString(R.string.error_forget_password), dialogMessage());
		fill(l, R.id.email, "ben@example.com");
		l.findViewById(R.id.forgotPassword).performClick();
		// A known address gets the sent message; an unknown one gets the service's refusal.
		waitFor("reset accepted", () -> l.getString(R.string.password_reset_sent).equals(dialogMessage()));
		fill(l, R.id.email, "nobody@example.com");
		l.findViewById(R.id.forgotPassword).performClick();
		waitFor("reset refused", () -> "No account uses that e-mail address".equals(dialogMessage()));
	}

	@Test
	public void voteSignsInFirstThenCountsOnTheDetailAndTheList() {
		startApp();
		View page = gingerTea();
		RoundButtonText like = new RoundButtonText(page, R.id.like);
		// Ginger honey tea starts at 12 likes.
		assertEquals("12", like.text());
		// Liking while signed out opens LoginScreen; after Anna signs in, the pending like is
		// applied, giving 13.
		page.findViewById(R.id.like).performClick();
		signIn(nextStarted(LoginScreen.class), "anna@example.com", "anna123");
		waitFor("vote counted", () -> like.text().equals("13"));
		page.findViewById(R.id.dislike).performClick();
		waitFor("dislike counted", () -> new RoundButtonText(page, R.id.dislike).text().equals("2"));
		// After a second like and going back, list row 4 shows 14 likes and 2 dislikes, so votes
		// on the detail page reach the list.
		page.findViewById(R.id.like).performClick();
		home.onBackPressed();
		waitFor("list row", () -> texts(remedies().getAdapter().getView(4, null, remedies())).containsAll(List.of("14", "2")));
		// Exactly one receiver listens for REFRESH_REMEDY after leaving the detail page.
		assertEquals(1, shadowOf(home.getApplication()).getReceiversForIntent(new Intent("REFRESH_REMEDY")).size());
	}

	/** The text on a RoundButton of a detail page. */
	static class RoundButtonText {
		final View button;

		RoundButtonText(View page, int id) {
			button = page.findViewById(id);
		}

		String text() {
			// The count is shown in the txt label inside the button.
			return ((TextView) button.findViewById(R.id.txt)).getText().toString();
		}
	}

	private int favIcon(View page) {
		// The drawable resource the background was made from tells plus (not a favourite) from
		// minus (a favourite).
		return shadowOf(page.findViewById(R.id.fav).getBackground()).getCreatedFromResId();
	}

	@Test
	public void favouriteShowsInFavouritesAndUnfavouriteDropsIt() {
		startApp();
		signIn(null, "anna@example.com", "anna123");
		View page = gingerTea();
		assertEquals(R.drawable.action_fav_plus_selector, favIcon(page));
		page.findViewById(R.id.fav).performClick();
		waitFor("favourite", () -> favIcon(page) == R.drawable.action_fav_minus_selector);
		// The pause lets the favourite write finish before the page is left.
		pause(1500);
		home.onBackPressed();
		// Drawer entry 5 is Favourites, where Ginger honey tea is row 1 and flagged as a
		// favourite.
		drawer(5);
		waitForRemedies("Ginger honey tea");
		assertTrue(((Remedy) remedies().getAdapter().getItem(1)).IsFavorite);
		click(remedies(), 1);
		ViewPager pager = find(screen(), ViewPager.class);
		View favPage = page(pager, GINGER_TEA);
		assertEquals(R.drawable.action_fav_minus_selector, favIcon(favPage));
		// Unfavouriting from the Favourites page flips the icon back. Going to Browse and
		// returning reloads the list, which is now empty and shows the empty_favs message.
		favPage.findViewById(R.id.fav).performClick();
		waitFor("unfavourite", () -> favIcon(favPage) == R.drawable.action_fav_plus_selector);
		pause(1500);
		home.onBackPressed();
		drawer(1);
		drawer(5);
		TextView empty = (TextView) screen().findViewById(R.id.errorMsg);
		waitFor("empty favourites", empty::isShown);
		assertEquals(home.getString(R.string.empty_favs), empty.getText().toString());
		assertTrue(remedyNames().isEmpty());
	}

	@Test
	public void commentAndReplyShowAfterTheRefresh() {
		startApp();
		signIn(null, "anna@example.com", "anna123");
		View page = gingerTea();
		page.findViewById(R.id.add_comment).performClick();
		Intent intent = nextStarted(AddCommentScreen.class);
		AddCommentScreen screen = Robolectric.buildActivity(AddCommentScreen.class, intent).setup().get();
		// Posting an empty comment does nothing: 300 ms later the screen is still open.
		screen.findViewById(R.id.add_comment).performClick();
		later(300);
		assertFalse(screen.isFinishing());
		fill(screen, R.id.comment, "Lovely & warm");
		screen.findViewById(R.id.add_comment).performClick();
		waitFor("comment posted", screen::isFinishing);
		// The result is handed back to home by hand, and that refreshes the detail page's
		// comments.
		shadowOf(home).receiveResult(intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		ViewGroup comments = (ViewGroup) page.findViewById(R.id.comments_view);
		waitFor("new comment", () -> texts(comments).contains("Lovely & warm"));

		// Reply on the first comment passes its id, "1", as REPLY_COMMENT_ID_KEY.
		comments.getChildAt(0).findViewById(R.id.reply).performClick();
		intent = nextStarted(AddCommentScreen.class);
		assertEquals("1", intent.getStringExtra(AddCommentScreen.REPLY_COMMENT_ID_KEY));
		screen = Robolectric.buildActivity(AddCommentScreen.class, intent).setup().get();
		fill(screen, R.id.comment, "Agreed!");
		screen.findViewById(R.id.add_comment).performClick();
		AddCommentScreen posted = screen;
		waitFor("reply posted", posted::isFinishing);
		shadowOf(home).receiveResult(intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		waitFor("reply", () -> texts(comments).contains("Agreed!"));
		// The reply sits right under its parent, indented by 30, with the user name, the text and
		// a Reply button.
		View reply = comments.getChildAt(1);
		assertEquals(List.of("Anna", "Agreed!", "Reply"), texts(reply));
		assertEquals(30, ((ViewGroup.MarginLayoutParams) reply.getLayoutParams()).leftMargin);
		// The page's comment action starts a top-level comment, so no reply id is passed.
		page.findViewById(R.id.action_comment).performClick();
		intent = nextStarted(AddCommentScreen.class);
		assertNull(intent.getStringExtra(AddCommentScreen.REPLY_COMMENT_ID_KEY));

		// With the service stopped, the post fails: the button is enabled again, the screen stays
		// open and the typed text is kept.
		RemedyServer.stop();
		AddCommentScreen failing = Robolectric.buildActivity(AddCommentScreen.class, intent).setup().get();
		fill(failing, R.id.comment, "Offline words");
		failing.findViewById(R.id.add_comment).performClick();
		waitFor("failed post", () -> failing.findViewById(R.id.add_comment).isEnabled());
		assertFalse(failing.isFinishing());
		assertEquals("Offline words", ((EditText) failing.findViewById(R.id.comment)).getText().toString());
	}

	@Test
	public void addRemedySignsInFirstAndTheServiceStoresIt() {
		startApp();
		// Browse row 4 opens that ailment's remedies.
		click((ListView) screen().findViewById(R.id.list), 4);
		waitForRemedies("Honey spoon", "Salt water gargle", "Ginger honey tea");
		home.findViewById(R.id.add_remedy).performClick();
		AddRemedyScreen add = Robolectric.buildActivity(AddRemedyScreen.class, nextStarted(AddRemedyScreen.class)).setup().get();
		fill(add, R.id.title_edit, "Sage gargle");
		fill(add, R.id.procedure_edit, "Gargle with sage tea.");
		// With no user, saving opens LoginScreen. Once Carla signs in, RESULT_OK is delivered to
		// the add screen, which then sends the remedy and shows the success dialog.
		add.findViewById(R.id.add_remedy).performClick();
		Intent loginIntent = shadowOf(add).getNextStartedActivity();
		signIn(loginIntent, "carla@example.com", "carla123");
		shadowOf(add).receiveResult(loginIntent, Activity.RESULT_OK, null);
		waitFor("remedy added", add::isFinishing);
		assertEquals(add.getString(R.string.add_remedy_success), dialogMessage());
		// Drawer entry 0 is Latest, where the new remedy is listed first.
		drawer(0);
		waitFor("latest", () -> !remedyNames().isEmpty() && remedyNames().get(0).equals("Sage gargle"));

		// Opened with just an ailment GUID and given only a title, the save is refused: the screen
		// stays open and the button stays enabled.
		add = Robolectric.buildActivity(AddRemedyScreen.class, new Intent().putExtra(AddRemedyScreen.AILMENT_GUID_ID_KEY, "acne")).setup().get();
		fill(add, R.id.title_edit, "Only a title");
		add.findViewById(R.id.add_remedy).performClick();
		later(300);
		assertFalse(add.isFinishing());
		assertTrue(add.findViewById(R.id.add_remedy).isEnabled());
	}

	@Test
	public void subscribeToAnAilmentSignsInFirstAndShowsIt() throws Exception {
		startApp();
		ListView list = (ListView) screen().findViewById(R.id.list);
		View row = list.getAdapter().getView(1, null, list);
		((CheckBox) row.findViewById(R.id.rss)).performClick();
		assertFalse(((CheckBox) row.findViewById(R.id.rss)).isChecked());
		signIn(nextStarted(LoginScreen.class), "ben@example.com", "ben123");
		waitFor("subscribed", () -> ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.rss)).isChecked());
		assertTrue(((com.calrozo.cureit.model.Ailment) list.getAdapter().getItem(1)).isSubscribed);
		// With the service stopped, ticking row 2 does not mark it as subscribed.
		RemedyServer.stop();
		((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.rss)).performClick();
		pause(1000);
		assertFalse(((com.calrozo.cureit.model.Ailment) list.getAdapter().getItem(2)).isSubscribed);
		RemedyServer.start();
		// Drawer entry 7 is Settings. After signing out there, Browse reloads and row 1 is no
		// longer ticked.
		drawer(7);
		login(null).findViewById(R.id.signout).performClick();
		drawer(1);
		ListView after = (ListView) screen().findViewById(R.id.list);
		waitFor("ailments", () -> after.getAdapter() != null && after.getAdapter().getCount() == 6);
		assertFalse(((CheckBox) after.getAdapter().getView(1, null, after).findViewById(R.id.rss)).isChecked());
	}
}
