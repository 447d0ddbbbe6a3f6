/*
 * Holds one comment's ids, its text and its author; every field starts null.
 */
package com.calrozo.cureit.model;

public class RemedyComment {
	public String commentId;
	public String hierarchyCommentId;
	public String text;
	public User user;
}
