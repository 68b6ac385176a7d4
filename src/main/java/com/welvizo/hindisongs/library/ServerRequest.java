/*
 * Offers a connectivity check and a blocking form POST that returns the response text or null.
 * requestPostHttp does its network I/O on the calling thread, so callers such as RegisterGCM run
 * it inside a background task.
 */
package com.welvizo.hindisongs.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Network check and form POSTs to the app's server.
 */
public class ServerRequest {

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network gives null and counts as offline.
		return ni != null && ni.isConnected();
	}

	/**
	 * POSTs the pairs form-encoded (UTF-8) and returns the response body, or null when the request
	 * fails.
	 */
	public String requestPostHttp(String url, List<NameValuePair> params) {
		try {
			StringBuilder body = new StringBuilder();
			for (NameValuePair pair : params) {
				// '&' goes only between pairs: (a,1),(b,2) becomes a=1&b=2, and an empty list
				// sends an empty body.
				if (body.length() > 0)
					body.append('&');
				// URLEncoder turns a space into '+', so a value "a b" is sent as a+b.
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = con.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();

			// For an HTTP error status getInputStream throws, so a 4xx or 5xx answer also ends in
			// the catch and returns null.
			InputStream is = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = is.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			is.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
