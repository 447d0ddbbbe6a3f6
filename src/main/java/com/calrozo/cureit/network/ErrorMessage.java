/*
 * Pairs an error title with an error message; both start null until set.
 */
package com.calrozo.cureit.network;

public class ErrorMessage {
	public String title, msg;
}
