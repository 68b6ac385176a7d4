/*
 * Registers the device for push delivery and reports the outcome as a toast on the activity.
 * checkRegisteration must run before onDestroy, because it registers the receiver and creates the
 * gcm client that onDestroy releases. A background task gets a registration id, posts it as regId
 * to SERVER_URL, and turns the outcome into a status line. onPostExecute sends that line through
 * CommonUtilities.displayMessage, which reaches the toast only by way of the receiver.
 */
package com.welvizo.hindisongs.gcm;

import static com.welvizo.hindisongs.gcm.CommonUtilities.DISPLAY_MESSAGE_ACTION;
import static com.welvizo.hindisongs.gcm.CommonUtilities.EXTRA_MESSAGE;
import static com.welvizo.hindisongs.gcm.CommonUtilities.SENDER_ID;
import static com.welvizo.hindisongs.gcm.CommonUtilities.SERVER_URL;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welvizo.hindisongs.library.ServerRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers the device for push messages and sends its registration id to SERVER_URL; messages
 * sent through CommonUtilities.displayMessage show as toasts while the activity lives.
 */
public class RegisterGCM {

	/**
	 * The activity owns the receiver registration and is the context for the toasts.
	 */
	Activity activity;
	/**
	 * Set by checkRegisteration; onDestroy closes it.
	 */
	GoogleCloudMessaging gcm;

	public RegisterGCM(Activity activity) {
		this.activity = activity;
	}

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(activity, intent.getStringExtra(EXTRA_MESSAGE), Toast.LENGTH_LONG).show();
		}
	};

	public void checkRegisteration() {
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
		activity.registerReceiver(mHandleMessageReceiver, new IntentFilter(DISPLAY_MESSAGE_ACTION),
				Context.RECEIVER_NOT_EXPORTED);
		gcm = GoogleCloudMessaging.getInstance(activity);

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				try {
					String regId = gcm.register(SENDER_ID);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("regId", regId));
					// requestPostHttp gives null on any exception, so null here means the id never
					// got an answer.
					if (new ServerRequest().requestPostHttp(SERVER_URL, nameValuePairs) == null)
						return "Could not register the device on the server";
					return "Device registered";
				} catch (Exception e) {
					// e.getMessage() may be null, and then the toast ends in "null".
					return "Push registration failed: " + e.getMessage();
				}
			}

			@Override
			protected void onPostExecute(String msg) {
				// Runs on the main thread; the text shows only while the receiver is still
				// registered.
				CommonUtilities.displayMessage(activity, msg);
			}
		}.execute();
	}

	/**
	 * Unregistering here stops later displayMessage broadcasts from making toasts.
	 */
	public void onDestroy() {
		activity.unregisterReceiver(mHandleMessageReceiver);
		gcm.close();
	}
}
