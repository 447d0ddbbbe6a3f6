/*
 * Holds the service endpoints, request keys and preference names used across the app. URLs
 * containing %s or %d are templates for String.format, and those without are used as they are. The
 * derived URLs are built once, when the class loads, by appending a path to a base URL. The PREF_
 * values are the SharedPreferences keys that AppSettings and AppStatus read and write. Changing
 * one of them leaves data saved under the old key unread.
 */
package com.calrozo.cureit;

public class AppConstants {
	public static final String authBaseUrl="https://api.service.example/userservice/json/";
	public static final String serverUrl="https://api.service.example/remedyservice/json/";
	public static final String baseRemediesUrl="https://api.service.example/remedyservice/json/remedies/";
	public static final String recipeBaseUrl="https://api.service.example/recipeservice/json/";
	/**
	 * The %s takes the ailment GUID. This and the next URL differ only in the sort order they
	 * request.
	 */
	public static final String remediesLikesUrl="https://api.service.example/remedyservice/json/remedies/ailmentguid/%s/SortBy/NoOfLikes";
	public static final String remediesNewestUrl="https://api.service.example/remedyservice/json/remedies/ailmentguid/%s/SortBy/newer";
	public static final String activityUrl="https://api.service.example/remedyservice/json/activities";
	public static final String voteUrl="https://api.service.example/remedyservice/json/remedies/CreateVote";
	public static final String addCommentUrl="https://api.service.example/remedyservice/json/remedies/createcomment";
	public static final String favoritesUrl="https://api.service.example/remedyservice/json/remedies/favorites/%s";
	public static final String createRemedyFavoriteUrl="https://api.service.example/remedyservice/json/remedies/CreateFavorite";
	public static final String createAilmentFavoriteUrl="https://api.service.example/remedyservice/json/ailments/CreateFavorite";
	public static final String deleteAilmentFavoriteUrl="https://api.service.example/remedyservice/json/ailment/DeleteFavorite";
	public static final String deleteRemedyFavoriteUrl="https://api.service.example/remedyservice/json/remedies/DeleteFavorite";
	public static final String userAilmentUrl="https://api.service.example/remedyservice/json/ailments/UserId/%s";
	public static final String latestUrl="https://api.service.example/remedyservice/json/remedies/newest";
	/**
	 * Needs four arguments for String.format, which throws a MissingFormatArgumentException if
	 * fewer are given.
	 */
	public static final String quickMatchUrl="https://api.service.example/remedyservice/json/remedies/matches/%s/%s/%s/%s";
	public static final String quickIngredientsUrl="https://api.service.example/remedyservice/json/ingredients/ailmentguid/%s";
	public static final String popularUrl="https://api.service.example/remedyservice/json/remedies/popular";
	public static final String ailmentUrl="https://api.service.example/remedyservice/json/ailments";
	/**
	 * Already carries its own ?key= query, so further parameters must start with &.
	 */
	public static final String adUrl="https://api.service.example/advertiserservice/json/displayads/RemedyGUID/%s?key=YOUR_APP_SECRET_KEY";
	/**
	 * Concatenated at class init. For example, this is authBaseUrl followed by "createorupdate".
	 */
	public static final String createUserUrl=authBaseUrl+"createorupdate";
	public static final String authUserUrl=authBaseUrl+"authenticate";
	public static final String remedyDetailUrl=baseRemediesUrl+"remedyguid/%s";
	public static final String searchUrl=baseRemediesUrl+"search/%s";
	public static final String addRemedy=baseRemediesUrl+"createremedy";
	public static final String forgotPasswordUrl=authBaseUrl+"resetpassword";
	
	/**
	 * Starts with ? and so goes straight after a URL's path. apiPagingParam follows it.
	 */
	public static final String apiKeyPath="?key=YOUR_APPLICATION_KEY";
	/**
	 * String.format(apiPagingParam, "2", 20) gives "&page=2&count=20". The second argument must be
	 * an integer, or %d throws.
	 */
	public static final String apiPagingParam="&page=%s&count=%d";
	public static final String applicationKey="YOUR_APPLICATION_KEY";
	public static final String appSecretKey="YOUR_APP_SECRET_KEY";
	
	/**
	 * The constant's value equals its name, which is the key stored in the preferences file.
	 */
	public static final String PREF_DISCLAIMER_ACCEPTED = "PREF_DISCLAIMER_ACCEPTED";
	public static final String PREF_USER_NAME="PREF_USER_NAME";
	public static final String PREF_USER_ID="PREF_USER_ID";
	public static final String PREF_USER_IMAGE="PREF_USER_IMAGE";
	public static final String PREF_FAVORITE_AILMENTS="PREF_FAVORITE_AILMENTS";
	public static final String PREF_SORT_MODE="PREF_SORT_MODE";
}
