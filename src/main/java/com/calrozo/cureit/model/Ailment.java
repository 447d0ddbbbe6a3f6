/*
 * Plain data holder for one ailment; its string fields start empty, not null.
 */
package com.calrozo.cureit.model;

public class Ailment {
	public String AilmentGUID = "";
	public String Name = "";
	public int NoOfRemedies;
	public boolean isSubscribed;
}
