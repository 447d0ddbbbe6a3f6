/*
 * Creates the single AppStatus when the process starts and hands it to callers.
 */
package com.calrozo.cureit;

import android.app.Application;

public class CureItApp extends Application {
	private AppStatus appStatus;

	@Override
	public void onCreate() {
		super.onCreate();
		appStatus=new AppStatus(this);
	}
	
	public AppStatus getAppStatus(){
		return appStatus;
	}
	
}
