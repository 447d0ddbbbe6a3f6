/*
 * Holds app-wide state in memory: the signed-in user, the current remedy and ailment lists and
 * URLs, a location, and favorite ailment GUIDs. The constructor asks for one network location fix.
 * The listener keeps the first fix and unregisters, so the location stays null until then and is
 * never updated afterwards. The user and favorites are loaded lazily from preferences. Favorites
 * are saved as one sorted, comma-joined string each time one is added.
 */
package com.calrozo.cureit;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.calrozo.cureit.model.Ailment;
import com.calrozo.cureit.model.Remedy;
import com.calrozo.cureit.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppStatus {
	private List<Ailment> currentAilments;
	private List<Remedy> currentRemediesList;
	private Location userLocation;
	private User user;
	private LocationManager locationManager;
	private Context context;
	private LocationListener locListener;
	private String currentRemediesUrl;
	private String currentIngredientsUrl;
	private ArrayList<String> favoriteAilments =new ArrayList<String>();
	
	/**
	 * Keeps only the first location it receives, then unregisters itself.
	 */
	private class GpsLocationListener implements LocationListener{

		@Override
		public void onLocationChanged(Location loc) {
			userLocation=loc;
			locationManager.removeUpdates(this);
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider,
				int status, Bundle extras) {
			
		}
		
	}
	
	public AppStatus(Context context){
		this.context=context;
		
		locListener=new GpsLocationListener();		
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// If the network provider is off, no request is made and getUserLocation returns null for
		// the life of this object.
		if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,locListener);
		
		// Loads any saved user, so a sign-in from an earlier run counts as authenticated.
		user=getUserInfo();
	}
	
	public boolean isUserAuthenticated(){
		return user!=null;
	}
	
	/**
	 * Only a null user rereads preferences. After storeUserInfo(null) clears them, this still
	 * returns null.
	 */
	public User getUserInfo(){
		if(user==null){
			user=AppSettings.getUserInfo(context);
		}
		return user;
	}
	
	public void storeUserInfo(User user){
		this.user=user;
		AppSettings.setUserInfo(context,user);
	}
	
	/**
	 * Copies the list, so later changes to the caller's list do not affect it. Null is stored as
	 * null.
	 */
	public void setCurrentRemedies(List<Remedy> remediesList){
		if(remediesList!=null)
			this.currentRemediesList= new ArrayList<Remedy>(remediesList);
		else
			this.currentRemediesList= remediesList;
	}
	
	public List<Remedy> getCurrentRemedies(){
		return this.currentRemediesList;
	}
	
	/**
	 * Unlike the remedies, the caller's list is kept by reference.
	 */
	public void setCurrentAilments(List<Ailment> ailments){
		currentAilments=ailments;
	}

	public List<Ailment> getCurrentAilments(){
		return currentAilments;
	}
	
	public String getCurrentRemediesUrl() {
		return currentRemediesUrl;
	}

	public void setCurrentRemediesUrl(String currentRemediesUrl) {
		this.currentRemediesUrl = currentRemediesUrl;
	}
	
	public String getCurrentIngredientsUrl() {
		return currentIngredientsUrl;
	}
	
	public void setCurrentIngredientsUrl(String currentIngredientsUrl) {
		this.currentIngredientsUrl = currentIngredientsUrl;
	}
	
	public Location getUserLocation(){
		return userLocation;
	}
	
	/**
	 * Once the in-memory list has entries, it wins over preferences, and an empty list rereads
	 * them on every call.
	 */
	public ArrayList<String> getFavoriteAilments(){
		if(favoriteAilments.size()>0) return favoriteAilments;
		String favoriteAilmentsStr=PreferenceManager.getDefaultSharedPreferences(context).getString(AppConstants.PREF_FAVORITE_AILMENTS,null);
		if(!TextUtils.isEmpty(favoriteAilmentsStr)){
			// For example, "g1,g2" becomes [g1, g2].
			String[] favs=favoriteAilmentsStr.split(",");
			if(favs!=null&&favs.length>0){
				favoriteAilments=new ArrayList<String>(Arrays.asList(favs));
			}
		}
		return favoriteAilments;
	}
	
	/**
	 * Call getFavoriteAilments first, because this saves only the in-memory list and would
	 * overwrite favorites that have not been loaded yet. A GUID already in the list is added and
	 * saved again.
	 */
	public void addFavoriteAilment(String ailmentGuid){
		favoriteAilments.add(ailmentGuid);
		if(favoriteAilments.size()>0)
			Collections.sort(favoriteAilments, new Comparator<String>(){

				@Override
				public int compare(String s1, String s2) {
					return s1.compareTo(s2);
				}
				
			});
		// Joins with commas and then drops the trailing one, so [a, b] becomes "a,b,", which
		// becomes "a,b".
		StringBuilder favBuilder=new StringBuilder();
		for(String fav:favoriteAilments){
			favBuilder.append(fav);
			favBuilder.append(",");
		}
		if(favBuilder.length()>0)
			favBuilder.delete(favBuilder.length()-1,favBuilder.length());
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putString(AppConstants.PREF_FAVORITE_AILMENTS,favBuilder.toString()).commit();		
	}
}
