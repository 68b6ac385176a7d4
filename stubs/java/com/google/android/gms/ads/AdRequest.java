/*
 * Stand-in for Google Mobile Ads' AdRequest (Play services, not served here): no ad network.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
