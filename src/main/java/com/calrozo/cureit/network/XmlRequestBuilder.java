/*
 * Builds the XML bodies that the app sends to its web service. Each public method fills one fixed
 * template with String.format and passes every text argument through escape first. The templates
 * share a default namespace and the XMLSchema-instance prefix, and each lists its elements in a
 * fixed order. So every builder passes its arguments in template order, not parameter order. All
 * methods are static and keep no state.
 */
package com.calrozo.cureit.network;

import android.text.TextUtils;

public class XmlRequestBuilder {

	/**
	 * Placeholders in order: remedy GUID, comment text, author id.
	 */
	private static final String ADD_COMMENT_STRING = "<RemedyComment " +
			"xmlns=\"http://service.example/types\" " +
			"xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
			"<RemedyGUID>%s</RemedyGUID>" +
			"<Comments>%s</Comments>" +
			"<CreatedBy>%s</CreatedBy>" +
			"</RemedyComment>";

	/**
	 * The AilmentGUIDs array holds a single guid element, so each request files the remedy under
	 * one ailment.
	 */
	private static final String ADD_REMEDY_STRING = "<Remedy " +
			"xmlns=\"http://service.example/types\" " +
			"xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
			"<Title>%s</Title>" +
			"<Description>%s</Description>" +
			"<AilmentGUIDs " +
			"xmlns:a=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">" +
			"<a:guid>%s</a:guid>" +
			"</AilmentGUIDs>" +
			"<CreatedBy>%s</CreatedBy>" +
			"</Remedy>";

	private static final String AILMENT_FAVORITE_STRING = "<Favorite " +
			"xmlns=\"http://service.example/types\" " +
			"xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
			"<UserId>%s</UserId>" +
			"<AilmentGUID>%s</AilmentGUID>" +
			"</Favorite>";

	/**
	 * Same Vote layout as UPVOTE_STRING but with IsNotHelpful in place of IsHelpful; the middle
	 * placeholder takes the flag value.
	 */
	private static final String DOWNVOTE_STRING = "<Vote " +
			"xmlns=\"http://service.example/types\" " +
			"xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
			"<UserId>%s</UserId>" +
			"<IsNotHelpful>%s</IsNotHelpful>" +
			"<RemedyGUID>%s</RemedyGUID>" +
			"</Vote>";

	private static final String LOGIN_STRING = "<User " +
			"xmlns=\"http://service.example/types\" " +
			"xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
			"<EmailAddress>%s</EmailAddress>" +
			"<Password>%s</Password> " +
			"</User>";

	private static final String REMEDY_FAVORITE_STRING = "<Favorite " +
			"xmlns=\"http://service.example/types\" " +
			"xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
			"<UserId>%s</UserId>" +
			"<RemedyGUID>%s</RemedyGUID>" +
			"</Favorite>";

	/**
	 * Same as ADD_COMMENT_STRING plus HierarchyCommentId, which is filled from the replyCommentId
	 * argument.
	 */
	private static final String REPLY_COMMENT_STRING = "<RemedyComment " +
			"xmlns=\"http://service.example/types\" " +
			"xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
			"<RemedyGUID>%s</RemedyGUID>" +
			"<HierarchyCommentId>%s</HierarchyCommentId>" +
			"<Comments>%s</Comments>" +
			"<CreatedBy>%s</CreatedBy>" +
			"</RemedyComment>";

	private static final String RESET_PASSWORD_STRING = "<ResetPassword " +
			"xmlns=\"http://service.example/types\" " +
			"xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
			"<EmailAddress>%s</EmailAddress>" +
			"</ResetPassword>";

	private static final String SIGNUP_STRING = "<User " +
			"xmlns=\"http://service.example/types\" " +
			"xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
			"<EmailAddress>%s</EmailAddress>" +
			"<UserName>%s</UserName>" +
			"<Password>%s</Password> " +
			"</User>";

	private static final String UPVOTE_STRING = "<Vote " +
			"xmlns=\"http://service.example/types\" " +
			"xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
			"<UserId>%s</UserId>" +
			"<IsHelpful>%s</IsHelpful>" +
			"<RemedyGUID>%s</RemedyGUID>" +
			"</Vote>";

	// escapes markup characters so values cannot alter the XML structure
	private static String escape(String value) {
		// TextUtils.htmlEncode replaces <, >, &, ' and " with entities, so "a<b" becomes "a&lt;b";
		// null skips encoding and goes to String.format as is.
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	public static String buildForgotPasswordRequest(String email) {
		return String.format(RESET_PASSWORD_STRING, escape(email));
	}

	public static String buildSigninRequest(String email, String password) {
		return String.format(LOGIN_STRING, escape(email), escape(password));
	}

	public static String buildSignupRequest(String userName, String email,
			String password) {
		// SIGNUP_STRING puts EmailAddress before UserName, so email is passed first even though
		// userName is the first parameter.
		return String.format(SIGNUP_STRING, escape(email), escape(userName), escape(password));
	}

	public static String buildAddRemedyRequest(String title,
			String description, String ailmentGuid, String userId) {
		// Arguments follow the template: title, description, the single ailment guid, then the
		// creator id.
		return String.format(ADD_REMEDY_STRING, escape(title), escape(description),
				escape(ailmentGuid), escape(userId));
	}

	public static String buildRemedyFavoriteRequest(String userId,
			String remedyGuid) {
		return String.format(REMEDY_FAVORITE_STRING, escape(userId), escape(remedyGuid));
	}

	public static String buildAilmentFavoriteRequest(String userId,
			String ailmentGuid) {
		return String.format(AILMENT_FAVORITE_STRING, escape(userId), escape(ailmentGuid));
	}

	/**
	 * Both branches send the flag value 1; only the template differs, so an up-vote sets IsHelpful
	 * and a down-vote sets IsNotHelpful for the given remedy.
	 */
	public static String buildVoteRequest(boolean upVote, String userId,
			String remedyGuid) {
		// 1 for true and 0 for false
		return upVote ? String.format(UPVOTE_STRING, escape(userId), 1, escape(remedyGuid))
				: String.format(DOWNVOTE_STRING, escape(userId), 1, escape(remedyGuid));
	}

	public static String buildAddCommentRequest(String remedyGuid,
			String userId, String comment) {
		// The template order is GUID, comment, author, so comment and userId are swapped relative
		// to the parameter list.
		return String.format(ADD_COMMENT_STRING, escape(remedyGuid), escape(comment), escape(userId));
	}

	public static String buildReplyCommentRequest(String remedyGuid,
			String userId, String comment, String replyCommentId) {
		// Order follows REPLY_COMMENT_STRING: remedy GUID, parent comment id, comment text, author
		// id.
		return String.format(REPLY_COMMENT_STRING, escape(remedyGuid), escape(replyCommentId),
				escape(comment), escape(userId));
	}

}
