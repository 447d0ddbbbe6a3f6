/*
 * Turns server JSON replies into model objects and an ad list, and pulls a title and a heading out
 * of HTML error pages. The public JSON parsers build a JSONObject, read its "Value" array and hand
 * each element to private helpers. Records that point to others by id (a remedy to ailment GUIDs,
 * an activity to a user and a remedy, a comment to its creator) are resolved afterwards by
 * matching against objects parsed from the "Links" section. Every public JSON parser catches
 * Throwable and prints it, so callers get null or a partly filled result instead of an exception.
 */
package com.calrozo.cureit.network;

import ads.AdMobAd;
import ads.IAd;
import ads.InHouseAd;
import ads.InMobiAd;

import android.text.TextUtils;

import com.calrozo.cureit.model.Ailment;
import com.calrozo.cureit.model.CommunityActivity;
import com.calrozo.cureit.model.CommunityActivity.Event;
import com.calrozo.cureit.model.Ingredient;
import com.calrozo.cureit.model.Remedy;
import com.calrozo.cureit.model.RemedyComment;
import com.calrozo.cureit.model.User;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponseParser {

	/**
	 * Non-greedy and without DOTALL, so only the first title that sits on one line is captured; a
	 * title broken across lines gives no match.
	 */
	private static Pattern ERROR_TITLE_PATTERN = Pattern
			.compile("<title>(.*?)</title>");
	private static Pattern ERROR_MSG_PATTERN = Pattern
			.compile("<h1>(.*?)</h1>");

	/**
	 * Returns null for null or empty input. A missing tag leaves its field null.
	 */
	public static ErrorMessage parseErrorMessage(String htmlResponse) {
		ErrorMessage m = null;
		if (!TextUtils.isEmpty(htmlResponse)) {
			m = new ErrorMessage();

			Matcher matcher = ERROR_TITLE_PATTERN.matcher(htmlResponse);
			if (matcher.find())
				m.title = matcher.group(1);

			// Each pattern searches from the start of the text on its own, so a heading is still
			// found when there is no title.
			matcher = ERROR_MSG_PATTERN.matcher(htmlResponse);
			if (matcher.find())
				m.msg = matcher.group(1);
		}
		return m;
	}

	public static List<Ailment> parseAilmentsList(String jsonString) {
		// Returns null, not an empty list, when the string is not JSON or lacks "Value". A bad
		// item instead only cuts the list short, because parseAilments catches its own errors.
		ArrayList<Ailment> ailments = null;
		try {
			JSONObject o = new JSONObject(jsonString);
			JSONArray ailmentsJson = o.getJSONArray("Value");// mandatory
			ailments = parseAilments(ailmentsJson, false);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return ailments;
	}

	/**
	 * Never returns null. An ad of an unknown type is skipped. On any error it returns the ads
	 * parsed before that error.
	 */
	public static List<IAd> parseAds(String jsonString) {
		List<IAd> ads = new ArrayList<IAd>();
		try {
			JSONObject o = new JSONObject(jsonString);
			JSONArray adsJson = o.getJSONArray("Value");// mandatory
			for (int i = 0; i < adsJson.length(); i++) {
				JSONObject adJson = adsJson.getJSONObject(i);
				
				String type = adJson.getString("Type");
				IAd anAd = null;
				// The comparison is exact and case-sensitive, so a spelling such as "AdMob" or
				// "InMobi" falls through to the continue and is dropped.
				if(type.equals("Admob")) {
					anAd = new AdMobAd();
				} else if(type.equals("InHouse")) {
					anAd = new InHouseAd();
				} else if(type.equals("inMobi")) {
					anAd = new InMobiAd();
				} else {
					continue;
				}
				// Priority, RefreshInSeconds and ShowForSeconds are required: a missing one
				// throws, which ends the loop and drops this ad and every later one. AccountId is
				// optional and becomes "" when absent.
				anAd.priority = adJson.getInt("Priority");
				anAd.refreshIn = adJson.getInt("RefreshInSeconds");
				anAd.showFor = adJson.getInt("ShowForSeconds");
				anAd.accountId = adJson.optString("AccountId");
				if(anAd instanceof InHouseAd) {
					InHouseAd inhouseAd = (InHouseAd)anAd;
					inhouseAd.onClickUrl = URLDecoder.decode(adJson.getString("Website"));
					// Reads index 1, the second entry of ImageUrls; an array with fewer than two
					// entries throws and likewise stops all further ads.
					inhouseAd.url = URLDecoder.decode(adJson.getJSONArray("ImageUrls").getJSONObject(1).getString("Url"));
				}
				// An ad is added only after all its fields are read, so a failing ad never appears
				// half filled.
				ads.add(anAd);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return ads;
	}

	private static ArrayList<Ailment> parseAilments(JSONArray ailmentsJson,
			boolean isLink) {
		// The catch sits around the whole loop, so an item missing AilmentGUID, Name or
		// NoOfRemedies stops the loop but still returns the earlier ailments. IsFavorite is
		// optional and defaults to false.
		ArrayList<Ailment> ailments = new ArrayList<Ailment>();
		try {
			for (int i = 0; i < ailmentsJson.length(); i++) {
				JSONObject o = ailmentsJson.getJSONObject(i);
				Ailment anAilment = new Ailment();
				anAilment.AilmentGUID = o.getString("AilmentGUID");
				anAilment.Name = o.getString("Name");
				anAilment.NoOfRemedies = o.getInt("NoOfRemedies");
				anAilment.isSubscribed = o.optBoolean("IsFavorite");
				ailments.add(anAilment);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return ailments;
	}

	public static List<Remedy> parseRemediesList(String jsonString) {
		// Returns null only when the string cannot be parsed as a JSON object; later failures are
		// absorbed by the private overload, which returns an empty or partial list.
		List<Remedy> remedies = null;
		try {
			JSONObject o = new JSONObject(jsonString);
			remedies = parseRemediesList(o, false);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return remedies;
	}

	/**
	 * isLink selects the layout. With false it reads remedies from "Value" and ailments from
	 * "Links"."Ailments", as in a top-level list reply. With true it reads both "Remedies" and
	 * "Ailments" straight from o, which parseActivities uses by passing its Links object.
	 */
	private static List<Remedy> parseRemediesList(JSONObject o, boolean isLink) {
		List<Remedy> remedies = new ArrayList<Remedy>();
		try {
			// The keys are Remedy objects, whose equality uses Name and RemedyGUID. Two remedies
			// with the same pair share one key, so the later put replaces the earlier GUID list
			// and both remedies then get that list. Keys are put only after parseRemedy has set
			// both fields, so their hash stays fixed while they are in the map.
			HashMap<Remedy, List<String>> linkMap = new HashMap<Remedy, List<String>>();
			JSONArray remediesJson = o.getJSONArray(isLink ? "Remedies"
					: "Value");
			// A remedy that fails in parseRemedy, such as one with no RemedyGUID, throws to the
			// outer catch. The remedies added so far are then returned with no ailment links
			// resolved.
			for (int i = 0; i < remediesJson.length(); i++) {
				JSONObject remedyJson = remediesJson.getJSONObject(i);
				Remedy aRemedy = new Remedy();
				parseRemedy(aRemedy, remedyJson);
				remedies.add(aRemedy);
				// A remedy without AilmentGUIDs is kept but left out of linkMap, and the empty
				// catch keeps it from stopping the loop.
				try {
					JSONArray ailmentsJson = remedyJson.getJSONArray("AilmentGUIDs");
					linkMap.put(aRemedy, parseRemedyAilmentList(ailmentsJson));
				} catch (Throwable t) {
				}
			}

			// A missing Links or Ailments is swallowed here, which leaves every remedy's Ailments
			// list empty instead of losing the remedies.
			try {
				if (!isLink)
					o = o.getJSONObject("Links");

				JSONArray ailmentsJson = o.getJSONArray("Ailments");
				List<Ailment> links = parseAilments(ailmentsJson, isLink);

				if (o != null && links != null) {
					mapAilmentsLinks(remedies, links, linkMap);
				}
			} catch (Throwable t) {
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return remedies;
	}

	public static List<Ingredient> parseIngredientsList(String jsonString) {
		// Like parseAilmentsList, this gives null for an unparsable string or a missing "Value".
		// Unlike it, one bad ingredient throws out of parseIngredients and discards the whole
		// list, so the result is also null.
		ArrayList<Ingredient> ingredients = null;
		try {
			JSONObject o = new JSONObject(jsonString);
			JSONArray ingredientsJson = o.getJSONArray("Value");// mandatory
			ingredients = parseIngredients(ingredientsJson);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return ingredients;
	}

	public static Remedy parseRemedyDetail(String jsonString) {
		// Always returns a Remedy, never null, and reads only the first element of "Value". On
		// failure it keeps what was set before the error; for example, a missing Links object
		// leaves the basic fields filled and Ailments, Ingredients and Comments empty.
		Remedy aRemedy = new Remedy();
		try {
			JSONObject root = new JSONObject(jsonString);
			JSONObject remedyJson = root.getJSONArray("Value").getJSONObject(0);
			parseRemedy(aRemedy, remedyJson);

			JSONObject links = root.getJSONObject("Links");
			// Each branch replaces the default empty list outright, and an absent key keeps it
			// empty. An ingredient error here also skips the comments step.
			if (links.has("Ailments")) {
				aRemedy.Ailments = parseAilments(
						links.getJSONArray("Ailments"), true);
			}
			if (links.has("Ingredients")) {
				aRemedy.Ingredients = parseIngredients(links
						.getJSONArray("Ingredients"));
			}
			// Comments need both arrays, and users are parsed first so that parseComments can
			// attach each comment's author.
			if (links.has("Users") && links.has("RemedyComments")) {
				List<User> users = parseUsers(links);
				aRemedy.Comments = parseComments(links, users);
			}

		} catch (final Throwable t) {
			t.printStackTrace();
		}
		return aRemedy;
	}

	public static ArrayList<CommunityActivity> parseActivities(String jsonString) {
		// The first pass builds each activity with placeholder Remedy and User objects and records
		// the RemedyGUID and UserId it names; the second pass parses Links and swaps in the real
		// objects. Never returns null. If an error comes before linking, the activities already
		// made are returned still holding their placeholders.
		ArrayList<CommunityActivity> result = new ArrayList<CommunityActivity>();
		// Keyed by CommunityActivity, which has no equals or hashCode of its own, so lookups go by
		// object identity and each activity has its own entry.
		HashMap<CommunityActivity, String> linkUsersMap = new HashMap<CommunityActivity, String>();
		HashMap<CommunityActivity, String> linkRemediesMap = new HashMap<CommunityActivity, String>();
		try {
			JSONObject root = new JSONObject(jsonString);
			JSONArray array = root.getJSONArray("Value");
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				CommunityActivity anActivity = new CommunityActivity();
				anActivity.id = o.getString("ActivityId");
				anActivity.event = parseActivityType(o.getString("Type"));
				anActivity.remedy = new Remedy();
				anActivity.user = new User();
				// optString gives "" when CommentId is absent, and the isEmpty check below treats
				// that as no comment.
				anActivity.commentId = o.optString("CommentId");
				result.add(anActivity);

				// RemedyGUID and UserId are required. A missing one throws after the activity was
				// already added, so it stays in the result with placeholders and the linking step
				// is skipped for all activities.
				linkRemediesMap.put(anActivity, o.getString("RemedyGUID"));
				linkUsersMap.put(anActivity, o.getString("UserId"));
			}
			JSONObject jsonLinks = root.getJSONObject("Links");
			List<Remedy> remedies = parseRemediesList(jsonLinks, true);
			List<User> users = parseUsers(jsonLinks);
			List<RemedyComment> comments = parseComments(jsonLinks, users);
			// Remedies are linked before the comment loop so that comments land on the real
			// Remedy. Activities naming the same RemedyGUID share one Remedy object, so its
			// Comments list collects the comments of all of them. For example, two comment
			// activities on remedy R leave R.Comments with two entries, seen from both activities.
			mapActivityRemediesLinks(result, remedies, linkRemediesMap);
			mapActivityUsersLinks(result, users, linkUsersMap);

			for (CommunityActivity ca : result) {
				if (!TextUtils.isEmpty(ca.commentId)) {
					for (RemedyComment rc : comments) {
						if (ca.commentId.equals(rc.commentId)) {
							ca.remedy.Comments.add(rc);
						}
					}
				}
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	private static Event parseActivityType(String val) {
		// 15->Like, 21->Dislike, 17->Remedy, Others->comment
		return val.equals("15") ? Event.Like
				: val.equals("21") ? Event.Dislike
						: val.equals("17") ? Event.NewRemedy : Event.Comment;
	}

	/**
	 * Throws on a missing IngredientId or Name, and the caller then loses the whole list; the
	 * other fields are optional and default to "".
	 */
	private static ArrayList<Ingredient> parseIngredients(
			JSONArray ingredientsJson) throws JSONException {
		ArrayList<Ingredient> ingredients = new ArrayList<Ingredient>();
		for (int i = 0; i < ingredientsJson.length(); i++) {
			JSONObject o = ingredientsJson.getJSONObject(i);
			Ingredient anIngredient = new Ingredient();
			anIngredient.Description = o.optString("Description");
			anIngredient.ImageUrl = o.optString("ImageUrl");
			anIngredient.IngredientId = o.getString("IngredientId");
			anIngredient.Name = o.getString("Name");
			anIngredient.Wiki = o.optString("Wiki");
			ingredients.add(anIngredient);
		}
		return ingredients;
	}

	/**
	 * An entry that getString rejects is printed and skipped, and the remaining GUIDs are still
	 * collected.
	 */
	private static List<String> parseRemedyAilmentList(JSONArray ailmentsJson) {
		List<String> ailments = new ArrayList<String>();
		for (int j = 0; j < ailmentsJson.length(); j++) {
			try {
				ailments.add(ailmentsJson.getString(j));
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return ailments;
	}

	/**
	 * Each activity scans every user, and the last match wins. An activity with no match keeps the
	 * placeholder User made in parseActivities.
	 */
	private static void mapActivityUsersLinks(
			List<CommunityActivity> activities, List<User> users,
			HashMap<CommunityActivity, String> usersMap) {
		for (CommunityActivity ca : activities) {
			String link = usersMap.get(ca);
			for (User u : users) {
				if (u.UserId.equals(link)) {
					ca.user = u;
				}
			}
		}
	}

	/**
	 * Matches on RemedyGUID the same way as mapActivityUsersLinks; the chosen Remedy is the object
	 * from the list itself, shared by every activity that names it.
	 */
	private static void mapActivityRemediesLinks(
			List<CommunityActivity> activities, List<Remedy> remedies,
			HashMap<CommunityActivity, String> remediesMap) {
		for (CommunityActivity ca : activities) {
			String link = remediesMap.get(ca);
			for (Remedy r : remedies) {
				if (r.RemedyGUID.equals(link)) {
					ca.remedy = r;
				}
			}
		}
	}

	/**
	 * Appends matching Ailment objects in the order of each remedy's GUID list. The same Ailment
	 * instance can end up in several remedies' lists, and a GUID listed twice adds it twice.
	 */
	private static void mapAilmentsLinks(List<Remedy> remedies,
			List<Ailment> ailments, HashMap<Remedy, List<String>> linksMap) {
		for (Remedy r : remedies) {
			List<String> links = linksMap.get(r);
			if (links != null) {
				for (String l : links) {
					for (Ailment a : ailments) {
						if (a.AilmentGUID.equals(l)) {
							r.Ailments.add(a);
						}
					}
				}
			}
		}
	}

	/**
	 * Only RemedyGUID is required, and every other field falls back to "", 0 or false. The "Title"
	 * key fills Name, leaving the Title field at "". Keys match case-sensitively, so the dislike
	 * count is read only from "NoOfDisLikes".
	 */
	private static void parseRemedy(Remedy aRemedy, JSONObject remedyJson)
			throws JSONException {
		aRemedy.RemedyGUID = remedyJson.getString("RemedyGUID");
		aRemedy.CreatedBy = remedyJson.optString("CreatedBy");
		aRemedy.Description = remedyJson.optString("Description");
		aRemedy.Name = remedyJson.optString("Title");
		aRemedy.NoOfComments = remedyJson.optInt("NoOfComments");
		aRemedy.NoOfDislikes = remedyJson.optInt("NoOfDisLikes");
		aRemedy.NoOfLikes = remedyJson.optInt("NoOfLikes");
		aRemedy.TinyUrl = remedyJson.optString("TinyUrl");
		aRemedy.Source = remedyJson.optString("Source");
		aRemedy.IsFavorite = remedyJson.optBoolean("IsFavorite");
	}

	/**
	 * Never returns null; a user missing UserId or UserName stops the loop and returns the users
	 * parsed before it.
	 */
	private static List<User> parseUsers(JSONObject links) {
		List<User> users = new ArrayList<User>();
		try {
			JSONArray usersJson = links.getJSONArray("Users");
			for (int i = 0; i < usersJson.length(); i++) {
				JSONObject o = usersJson.getJSONObject(i);
				User aUser = new User();
				aUser.FacebookConnectUserId = o
						.optString("FacebookConnectUserId");
				aUser.ImageUrl = o.optString("ImageUrl");
				aUser.UserId = o.getString("UserId");
				aUser.UserName = o.getString("UserName");
				users.add(aUser);
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
		return users;
	}

	/**
	 * Each comment's author is found by matching CreatedBy against UserId; the last match wins,
	 * and with no match the user stays null. The text is URL-decoded, so "%20" or "+" become
	 * spaces. A comment missing CommentId, Comments or CreatedBy ends the loop, keeping the
	 * earlier comments.
	 */
	private static ArrayList<RemedyComment> parseComments(JSONObject links,
			List<User> users) {
		ArrayList<RemedyComment> comments = new ArrayList<RemedyComment>();
		try {

			JSONArray commentsJson = links.getJSONArray("RemedyComments");
			for (int i = 0; i < commentsJson.length(); i++) {
				JSONObject o = commentsJson.getJSONObject(i);
				RemedyComment aComment = new RemedyComment();
				aComment.commentId = o.getString("CommentId");
				aComment.text = URLDecoder.decode(o.getString("Comments"));
				aComment.hierarchyCommentId = o.optString("HierarchyCommentId");
				String userId = o.getString("CreatedBy");
				for (User u : users) {
					if (u.UserId.equals(userId)) {
						aComment.user = u;
					}
				}
				comments.add(aComment);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return comments;
	}

	/**
	 * Returns a message only when IsSuccess is present and false; a successful reply, an
	 * unparsable string or a missing IsSuccess all give null. If IsSuccess is false but Message is
	 * missing, the returned ErrorMessage has msg null.
	 */
	public static ErrorMessage getErrorMessage(String jsonResponse) {
		ErrorMessage msg = null;
		try {
			JSONObject o = new JSONObject(jsonResponse);
			if(!o.getBoolean("IsSuccess")) {
				msg = new ErrorMessage();
				msg.msg = o.getString("Message");
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return msg;
	}

	/**
	 * Reads the first element of "Value" and gives null if that lookup fails. The User is created
	 * before its fields are read, so a missing UserName or UserId returns a User with those fields
	 * left null.
	 */
	public static User parseUserSignin(String jsonResponse) {
		User user = null;
		try {
			JSONObject root = new JSONObject(jsonResponse);
			JSONObject o = root.getJSONArray("Value").getJSONObject(0);
			user = new User();
			user.UserName = o.getString("UserName");
			user.UserId = o.getString("UserId");
			user.ImageUrl = o.optString("ImageUrl");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return user;
	}
}
