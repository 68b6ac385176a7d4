/*
 * Holds app-wide settings: a debug flag that gates trace output, the server base URL, a table
 * schema string that DatabaseHandler turns into SQLite tables, and a "timestamp" string kept in
 * the private "VS" preferences.
 */
package com.welvizo.hindisongs.library;

import android.content.Context;
import android.content.SharedPreferences;

public class Constants {
	/**Database information*/
	public final static boolean debug = false;
	public static final String BASE_URL = "http://api.streamhub.example";
	
	/**
	 * Keys are unquoted, which the org.json parser accepts; each key under "videos" becomes one
	 * TEXT column.
	 */
	public static final String Database = 
			"{"+
				"videos:{"+
					"id:null,"+
					"name:null,"+
					"thumbnail:null,"+
					"published_date:null,"+
					"parts:null,"+
					"show:null,"+
					"slug:null,"+
					"fav:null,"+
					"description:null"+
				"}"+
			"}";
	
	
	public static void setPreference(Context context, String timestamp){
		SharedPreferences settings =  context.getSharedPreferences("VS", Context.MODE_PRIVATE);
		settings.edit().putString("timestamp", timestamp).commit();
		
	}
	
	public static String getPreference(Context context){
		SharedPreferences settings =  context.getSharedPreferences("VS", Context.MODE_PRIVATE);
		// Gives "0" when no timestamp has been stored yet.
		return settings.getString("timestamp", "0");
		
	}
	
	
	

}
