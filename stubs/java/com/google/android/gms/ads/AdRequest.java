/*
 * Stand-in for Google Mobile Ads' AdRequest (the SDK is not served here): an empty request made
 * by its Builder, carrying nothing; only the members the app calls.
 */
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
