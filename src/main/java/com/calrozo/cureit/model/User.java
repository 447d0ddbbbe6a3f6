/*
 * Plain data holder for a user account; every field starts null.
 */
package com.calrozo.cureit.model;

public class User {
	public String UserId;
	public String UserName;
	public String FacebookConnectUserId;
	public String ImageUrl;
}
