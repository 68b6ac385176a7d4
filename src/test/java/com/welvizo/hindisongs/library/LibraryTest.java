/*
 * Exercises DatabaseHandler, MyDataQuery and Constants under Robolectric, with a StubServer
 * started for each test. MyDataQuery's callback appends each result string to results, so a test
 * reads deliveries in order. loadFirstPage() makes the first request and idles the main looper,
 * which lets chained requests and their results run too. The tests pin down paging, search order,
 * favourites, caching without duplicates, and when the next page is fetched.
 */
package com.welvizo.hindisongs.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	Application app = RuntimeEnvironment.getApplication();
	DatabaseHandler dh = new DatabaseHandler(app);
	List<String> results = new ArrayList<String>();
	/**
	 * The callback ignores the type and keeps only the result text.
	 */
	MyDataQuery dq = new MyDataQuery(app, (type, result) -> results.add(result));
	StubServer server;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = StubServer.start();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	void cache(int id, String name, String fav) throws Exception {
		// The date follows the id, e.g. id 5 gets 2014-01-05, so date order and id order agree.
		dh.saveData("videos", new JSONObject().put("id", "" + id).put("name", name)
				.put("published_date", String.format("2014-01-%02d", id)).put("fav", fav));
	}

	/** Loads the first server page as MainActivity does, and every page that it chains. */
	void loadFirstPage() {
		dq.getDataRequest(2, "get_hindi_songs", 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void databaseTablesPagesSearchAndFavourites() throws Exception {
		// server.videos.get(0) is the newest row, id 28, with every server field; fav is added to
		// complete the row.
		JSONObject row = new JSONObject(server.videos.get(0)).put("fav", "0");
		dh.saveData("videos", row);
		// The table holds exactly the schema's columns.
		JSONObject saved = dh.findData("videos", null, null, 0).getJSONObject(0);
		assertEquals(9, saved.length());
		for (String key : new String[] { "id", "name", "thumbnail", "published_date", "parts", "show", "slug", "fav", "description" })
			assertEquals(row.get(key), saved.get(key));
		assertTrue(dh.existData("videos", "id", "28"));
		// Empties the table so the paging checks start from nothing.
		dh.deleteAllData(new String[] { "videos" });

		for (int i = 1; i <= 25; i++)
			cache(i, "Video " + i, "0");
		// Pages hold 20 rows, newest date first: ids 25 down to 6, then from offset 20 the rest, 5
		// down to 1.
		JSONArray first = dh.findData("videos", "show", "get_hindi_songs", 0);
		assertEquals(20, first.length());
		assertEquals("25", first.getJSONObject(0).getString("id"));
		JSONArray second = dh.findData("videos", "show", "get_hindi_songs", 20);
		assertEquals("5,1", second.getJSONObject(0).getString("id") + "," + second.getJSONObject(4).getString("id"));

		// "deo 2" matches Video 2 and Video 20 to 25 by substring, newest first, which gives 7
		// ids.
		assertEquals("[\"25\",\"24\",\"23\",\"22\",\"21\",\"20\",\"2\"]", ids(dh.searchResult("deo 2")));

		dh.setFavourite("7", true);
		dh.setFavourite("9", true);
		// Unsetting 9 removes it, so only 7 remains.
		dh.setFavourite("9", false);
		assertEquals("[\"7\"]", ids(dh.getFavourite(0)));
		// A request with fav answers from the favourites table, and the result is there without
		// idling the looper.
		dq.getDataRequest(2, "get_hindi_songs", 0, "fav");
		assertEquals(dh.getFavourite(0).toString(), results.get(0));
	}

	static String ids(JSONArray rows) throws Exception {
		JSONArray ids = new JSONArray();
		for (int i = 0; i < rows.length(); i++)
			ids.put(rows.getJSONObject(i).getString("id"));
		return ids.toString();
	}

	@Test
	public void serverRowsAreCachedOnceAndTheNextPageFollowsWhileNearlyAllAreNew() throws Exception {
		cache(28, "Kept", "1");
		loadFirstPage();
		// Two deliveries, the second being the 20-row server page.
		assertEquals(2, results.size());
		assertEquals(20, new JSONArray(results.get(1)).length());
		// Only one row of the first page was already cached, so a second request follows for 50
		// rows from 20.
		assertEquals("limit=50 start=20", "limit=" + server.posts.get(1).get("limit") + " start=" + server.posts.get(1).get("start"));
		// All 28 server rows are stored once; row 28 is not duplicated.
		assertEquals(28, dh.findData("videos", null, null, 0).length());
		assertEquals("[\"28\"]", ids(dh.getFavourite(0)));
		// The cached row keeps its name and fav, so the server's copy does not overwrite it.
		assertEquals("Kept", dh.getFavourite(0).getJSONObject(0).getString("name"));
	}

	@Test
	public void aPageWithTwoCachedRowsStopsTheChain() throws Exception {
		cache(28, "Kept", "0");
		cache(27, "Kept", "0");
		loadFirstPage();
		// With two cached rows in the first page no further request is sent, and only its 18 new
		// rows join the 2 cached ones.
		assertEquals(1, server.posts.size());
		assertEquals(20, dh.findData("videos", null, null, 0).length());
	}

	@Test
	public void anUnreadableAnswerDeliversAnEmptyList() {
		// Breaking one line makes the whole data array unreadable.
		server.videos.set(0, "{not json");
		loadFirstPage();
		// The unreadable answer gives an empty list, and none of its rows, not even the valid id
		// 27, is cached.
		assertEquals("[]", results.get(1));
		assertFalse(dh.existData("videos", "id", "27"));
	}

	@Test
	public void storedTimestampReadsBack() {
		// With nothing stored, getPreference returns "0".
		assertEquals("0", Constants.getPreference(app));
		Constants.setPreference(app, "1418900000");
		assertEquals("1418900000", Constants.getPreference(app));
	}
}
