/*
 * Holds flags, a message, ids and two lists of longs from a server reply; both lists start empty
 * rather than null.
 */
package com.calrozo.cureit.network;

import java.util.ArrayList;

public class ServerResponse {
	public boolean valid;
	public boolean error;
	public String tripUrl;
	public String message;
	public long tripId;
	public int id;
	public ArrayList<Long> points = new ArrayList<Long>();
	public ArrayList<Long> extraData = new ArrayList<Long>();
}
