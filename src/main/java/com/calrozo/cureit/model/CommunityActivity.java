/*
 * Records one community event that links a user, a remedy and an optional comment id, tagged with
 * an Event kind.
 */
package com.calrozo.cureit.model;

import java.util.Date;

public class CommunityActivity {
	public String id;
	public User user;
	public Remedy remedy;
	public Date created;
	public Event event;
	public String commentId;

	public enum Event {
		NewRemedy, Comment, Like, Dislike
	}
}
