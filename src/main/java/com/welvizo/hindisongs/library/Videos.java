package com.welvizo.hindisongs.library;

import org.json.JSONObject;

/**
 * One video row, built from the server's "data" array or from DatabaseHandler's rows; every value
 * is a string and a missing key reads as "".
 */
public class Videos {

	String id, name, thumbnail, published_date, parts;
	boolean fav;

	public Videos(JSONObject jObj) {
		id = jObj.optString("id");
		name = jObj.optString("name");
		thumbnail = jObj.optString("thumbnail");
		published_date = jObj.optString("published_date");
		parts = jObj.optString("parts");
		// DatabaseHandler.setFavourite stores "1" for a favourite.
		fav = jObj.optString("fav").equals("1");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getPublished_date() {
		return published_date;
	}

	public String getParts() {
		return parts;
	}

	public boolean getFav() {
		return fav;
	}

	public void setFav(boolean fav) {
		this.fav = fav;
	}
}
