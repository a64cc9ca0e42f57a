/*
 * Stand-in for the Facebook Android SDK 3.x FacebookRequestError: the error of a Graph request
 * that the stand-in graph could not answer.
 */
package com.facebook;

public final class FacebookRequestError {
	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError: " + errorMessage + "}";
	}
}
