/*
 * Stand-in for Google's push client (GoogleCloudMessaging of Play services, not served here): no
 * Google service is reached. register() hands out a registration id for the sender ids and keeps
 * it on the device, as the service would; close() releases the client.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

	private SharedPreferences store;

	private GoogleCloudMessaging(Context context) {
		store = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) {
		String key = Arrays.toString(senderIds);
		String regId = store.getString(key, null);
		if (regId == null) {
			regId = UUID.randomUUID().toString();
			store.edit().putString(key, regId).commit();
		}
		return regId;
	}

	public void close() {
		store = null;
	}
}
