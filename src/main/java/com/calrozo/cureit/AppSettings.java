/*
 * Static wrappers over the default SharedPreferences for the sort mode, the signed-in user and the
 * disclaimer flag. Every write uses commit, which saves synchronously before returning.
 */
package com.calrozo.cureit;

import android.content.Context;
import android.preference.PreferenceManager;

import com.calrozo.cureit.model.User;

public class AppSettings {
	/**
	 * Saved by ordinal, so reordering these constants changes what stored values mean. A missing
	 * value reads as 0, which is NewestFirst.
	 */
	public static enum SortMode{
		NewestFirst,
		NoOfLikes
	}
	
	public static SortMode getSortMode(Context con){
		int ordinal=PreferenceManager.getDefaultSharedPreferences(con).getInt(AppConstants.PREF_SORT_MODE,0);
		return SortMode.values()[ordinal];
	}
	
	public static void setSortMode(Context con,SortMode mode){
		PreferenceManager.getDefaultSharedPreferences(con)
		.edit().putInt(AppConstants.PREF_SORT_MODE,mode.ordinal()).commit();
	}
	
	public static User getUserInfo(Context con){
		User user=new User();
		user.UserName=PreferenceManager.getDefaultSharedPreferences(con).getString(AppConstants.PREF_USER_NAME,null);	
		user.UserId=PreferenceManager.getDefaultSharedPreferences(con).getString(AppConstants.PREF_USER_ID,null);
		user.ImageUrl=PreferenceManager.getDefaultSharedPreferences(con).getString(AppConstants.PREF_USER_IMAGE,null);	
		// A missing UserId means signed out, even if a name or image is stored.
		if(user.UserId==null) user=null;
		return user;
	}
	
	/**
	 * Passing null writes null for all three keys, which clears them, so getUserInfo then returns
	 * null.
	 */
	public static void setUserInfo(Context con,User user){		
		PreferenceManager.getDefaultSharedPreferences(con)
		.edit()
		.putString(AppConstants.PREF_USER_NAME,user!=null?user.UserName:null)
		.putString(AppConstants.PREF_USER_ID,user!=null?user.UserId:null)
		.putString(AppConstants.PREF_USER_IMAGE,user!=null?user.ImageUrl:null)
		.commit();
	}
	public static boolean isDisclaimerAccepted(Context con){
		return PreferenceManager.getDefaultSharedPreferences(con).getBoolean(AppConstants.PREF_DISCLAIMER_ACCEPTED,false);
	}
	public static void disclaimerAccepted(Context con){
		PreferenceManager.getDefaultSharedPreferences(con)
		.edit()
		.putBoolean(AppConstants.PREF_DISCLAIMER_ACCEPTED,true)
		.commit();
	}
}
