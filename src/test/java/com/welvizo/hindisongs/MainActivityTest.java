/*
 * Drives MainActivity under Robolectric against a StubServer that each test starts and stops.
 * Checks go through the screen, the database in a.dh, toasts, log lines and the forms in
 * server.posts. start() builds a fully resumed activity and keeps its controller, so a test can
 * later pause, stop or destroy it. offline() affects only what happens after it is called. cache()
 * seeds the database, so it must come before the activity first reads it.
 */
package com.welvizo.hindisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.welvizo.hindisongs.gcm.CommonUtilities;
import com.welvizo.hindisongs.library.DatabaseHandler;
import com.welvizo.hindisongs.library.Videos;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Shared by the helpers for system services, the database and the package manager.
	 */
	Application app = RuntimeEnvironment.getApplication();
	StubServer server;
	/**
	 * Set by start() or by a test that builds its own activity; later lifecycle calls go through
	 * it.
	 */
	ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		// Background requests run at once; their results still arrive through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// start() also points the JVM's HTTP proxy at this server, so the app's requests reach it;
		// tearDown closes it, and each test gets empty posts and regIds.
		server = StubServer.start();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	MainActivity start() {
		// setup() runs create, start, resume and visible in one call, so the first page request
		// and push registration are already sent on return.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	void offline() {
		// With a null active network, getActiveNetworkInfo finds no connection; rows already shown
		// stay.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	void cache(String id, String name) throws Exception {
		// Saves one row straight into the videos table, with parts "p" plus the id and fav "0", so
		// it starts as a non-favourite.
		new DatabaseHandler(app).saveData("videos", new JSONObject()
				.put("id", id).put("name", name).put("published_date", "2010-01-01").put("parts", "p" + id).put("fav", "0"));
	}

	static void idle() {
		// Runs the main-looper work that is due, such as results posted by background tasks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(MainActivity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String row(MainActivity a, int position) {
		// Reads the adapter's data rather than a drawn row, so it also works for rows off screen.
		return a.channelList.get(position).getName();
	}

	/** A finger drag up the list, as far as it goes. */
	static void scrollToEnd(MainActivity a) {
		// The 164 moves from y 280 down to -2980 in steps of 20, then the lift at -3000, carry the
		// list far past its end. A touch drag takes the list out of the idle scroll state, as
		// LoadMoreListView.onScroll requires before it asks for more; idle() then delivers the new
		// page.
		long t = SystemClock.uptimeMillis();
		a.list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		for (int y = 280; y > -3000; y -= 20)
			a.list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		a.list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, -3000, 0));
		idle();
	}

	@Test
	public void startShowsCachedRowsThenTheServerPage() throws Exception {
		cache("100", "Cached song");
		// create() alone: the cached row is already in channelList and the progress dialog is up
		// before start or resume.
		controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity a = controller.get();
		assertEquals(1, a.channelList.size());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());

		controller.start().resume().visible();
		// Drops the push registration form, so indexes 0 and 1 hold only page requests.
		server.posts.removeIf(post -> post.containsKey("regId"));
		Map<String, String> first = server.posts.get(0), next = server.posts.get(1);
		// The first page asks for 20 rows from 0; none of them was cached, so a chained request
		// follows for 50 rows from 20.
		assertEquals("get_hindi_songs|20|0", first.get("action") + "|" + first.get("limit") + "|" + first.get("start"));
		assertEquals("50|20", next.get("limit") + "|" + next.get("start"));
		// 20 server rows plus the cached row with id 100.
		assertEquals(21, a.list.getCount());
		assertEquals("Saawan Chaand Song 28", text(a.list.getChildAt(2), R.id.txt_tv));
		assertEquals("2014-06-28", text(a.list.getChildAt(2), R.id.txt_date));
		// The 28 server rows plus the cached row give 29 stored: 20 on the first search page and 9
		// from offset 20. The chained request stores the last 8 rows without adding them to the
		// list.
		assertEquals(29, a.dh.searchResult("", 0).length() + a.dh.searchResult("", 20).length());
		assertEquals(0, a.dh.getFavourite(0).length());

		// The dialog closes some time after the first result, so 1200 ms of real time pass before
		// idle() lets that close run.
		Thread.sleep(1200);
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void offlineStartShowsCachedRowsOnly() throws Exception {
		cache("100", "Cached song");
		// offline() comes after cache() but before start(), so the activity never has a network.
		offline();
		MainActivity a = start();
		assertTrue(ShadowToast.showedToast("No internet connection"));
		assertEquals(1, a.list.getCount());
		// Only page requests carry an action field, so regId forms are not part of this check.
		assertTrue(server.posts.stream().noneMatch(post -> post.containsKey("action")));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() {
		MainActivity a = start();
		// One page of 20; scrolling then adds the other 8 of the server's 28 rows, ending with id
		// 1.
		assertEquals(20, a.list.getCount());
		scrollToEnd(a);
		assertEquals(28, a.list.getCount());
		assertEquals("1", a.channelList.get(27).getId());
		scrollToEnd(a);
		// Past its end the server returns an empty page, which the app reports without changing
		// the list.
		assertEquals("No more videos", ShadowToast.getTextOfLatestToast());
		assertEquals(28, a.list.getCount());

		// In search mode the next page is the next page of the search.
		a.s_word.setText("Song");
		// Typing starts a new search whose first page replaces the 28 rows with 20.
		assertEquals(20, a.list.getCount());
		scrollToEnd(a);
		assertEquals(28, a.list.getCount());
	}

	@Test
	public void searchFiltersByNameAndTogglesTheSearchBox() {
		MainActivity a = start();
		InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Tapping search hides the title, shows the edit box and opens the soft keyboard.
		a.findViewById(R.id.btn_search).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.txt_title).getVisibility());
		assertEquals(View.VISIBLE, a.s_word.getVisibility());
		assertTrue(shadowOf(imm).isSoftInputVisible());

		a.s_word.setText("Song 2");
		// Each setText runs the search, and the rows are there with no idle() between.
		assertEquals(10, a.list.getCount());
		for (Videos v : a.channelList)
			assertTrue(v.getName().contains("Song 2"));
		a.s_word.setText("nothing like it");
		// A search with no match shows the message view with this text.
		assertEquals("No video found", text(a, R.id.msg));
		assertEquals(View.VISIBLE, a.findViewById(R.id.msg).getVisibility());

		// Only an edit that ends in a space sends an analytics event.
		ShadowLog.clear();
		a.s_word.setText("Chaand");
		assertTrue(ShadowLog.getLogsForTag("Tracker").isEmpty());
		a.s_word.setText("Chaand ");
		// The label is the text with its trailing space, hence the double space before the slash;
		// the value 7 is its length, six letters plus the space.
		assertEquals("sendEvent search / Chaand  / Chaand  / 7", ShadowLog.getLogsForTag("Tracker").get(0).msg);
		// A short list that fits the screen asks for no next page until the user scrolls.
		idle();
		assertFalse(ShadowToast.showedToast("No more videos"));

		// The keyboard's search action closes the keyboard; the list then holds the 3 matches for
		// "Chaand ".
		a.s_word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertEquals(3, a.list.getCount());
		// A second tap on the search button brings the title back.
		a.findViewById(R.id.btn_search).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.txt_title).getVisibility());
	}

	@Test
	public void rowStarAndTopStarManageFavourites() {
		MainActivity a = start();
		// Child 0 is the newest row, Saawan Chaand Song 28; its star adds that row to the
		// favourites table.
		a.list.getChildAt(0).findViewById(R.id.img_fav).performClick();
		assertEquals("Video added to favorite list", ShadowToast.getTextOfLatestToast());
		assertEquals(1, a.dh.getFavourite(0).length());

		// The top star switches the screen to favourites, which lists only the starred row.
		a.findViewById(R.id.btn_fav).performClick();
		assertEquals("Favorite List", text(a, R.id.txt_title));
		assertEquals(1, a.list.getCount());
		assertEquals("Saawan Chaand Song 28", row(a, 0));

		// Runs pending main-looper work before the favourite row is touched.
		idle();
		// Unstarring on the favourite screen removes the row from the table too.
		a.list.getChildAt(0).findViewById(R.id.img_fav).performClick();
		assertEquals("Video removed from favorite list", ShadowToast.getTextOfLatestToast());
		assertEquals(0, a.dh.getFavourite(0).length());

		// Leaving favourites shows the 20 rows of the first page again; going back in with nothing
		// starred shows the empty-favourites message.
		a.findViewById(R.id.btn_fav).performClick();
		assertEquals("Hindi Songs", text(a, R.id.txt_title));
		assertEquals(20, a.list.getCount());
		a.findViewById(R.id.btn_fav).performClick();
		assertEquals("No video favorited yet", text(a, R.id.msg));
	}

	@Test
	public void tappingARowPlaysItsParts() {
		MainActivity a = start();
		// Row 1 is Sapna Dhadkan Song 27; tapping it starts PlayerActivity with the name and the
		// comma-separated parts.
		a.list.getChildAt(1).findViewById(R.id.row_wrapper).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Sapna Dhadkan Song 27", intent.getStringExtra("name"));
		assertEquals("L2HPcHyGcFR,l1SPnXNYvMI,Ha_2o76umfX", intent.getStringExtra("path"));

		// PlayerActivity splits path at the first comma only: "L2HPcHyGcFR" goes in the embed
		// path, and "l1SPnXNYvMI,Ha_2o76umfX" stays whole as the playlist.
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		assertEquals("Sapna Dhadkan Song 27", player.getTitle());
		WebView web = player.findViewById(R.id.youtube_view);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals("https://www.youtube.com/embed/L2HPcHyGcFR?autoplay=1&playlist=l1SPnXNYvMI,Ha_2o76umfX",
				shadowOf(web).getLastLoadedUrl());

		// Offline, the same tap shows a toast and starts no activity.
		offline();
		a.list.getChildAt(1).findViewById(R.id.row_wrapper).performClick();
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void optionsMenuItems() {
		MainActivity a = start();
		// clickMenuItem takes the item id; items 3 and 5 open alert dialogs titled Disclaimer and
		// Help.
		shadowOf(a).clickMenuItem(3);
		assertEquals("Disclaimer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		shadowOf(a).clickMenuItem(5);
		assertEquals("Help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Item 2 first tries the market link for the app's package.
		shadowOf(a).clickMenuItem(2);
		assertEquals("market://details?id=com.welvizo.hindisongs", shadowOf(a).getNextStartedActivity().getDataString());
		// With no market app, the web store page opens.
		String web = "http://play.google.com/store/apps/details?id=com.welvizo.hindisongs";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		// With activity checks on, starting an intent that nothing resolves fails. Only the web
		// store URL has a registered handler, so the market link fails and the web page opens
		// instead.
		shadowOf(app).checkActivities(true);
		shadowOf(a).clickMenuItem(2);
		assertEquals(web, shadowOf(a).getNextStartedActivity().getDataString());
		// Turned back off so later starts in this test are recorded without resolution.
		shadowOf(app).checkActivities(false);

		// Item 4 asks for confirmation before refreshing.
		shadowOf(a).clickMenuItem(4);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Refresh data from server?", shadowOf(confirm).getTitle());
		// Confirming clears the stored videos, finishes the activity and starts it again with its
		// own intent.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, a.dh.searchResult("").length());
		assertTrue(a.isFinishing());
		assertEquals(a.getIntent(), shadowOf(a).getNextStartedActivity());

		// Offline, refresh reports the missing connection as a toast.
		offline();
		shadowOf(a).clickMenuItem(4);
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backLeavesFavouritesThenSearchThenTheScreen() {
		MainActivity a = start();
		// Back closes the favourite view first and resets a.fav.
		a.findViewById(R.id.btn_fav).performClick();
		a.onBackPressed();
		assertFalse(a.fav);
		assertEquals("Hindi Songs", text(a, R.id.txt_title));
		// Leaving favourites, by back or by the search button, shows all videos again.
		assertEquals(20, a.list.getCount());
		// Opening search from favourites also leaves favourites, so the list is back to 20 rows.
		a.findViewById(R.id.btn_fav).performClick();
		a.findViewById(R.id.btn_search).performClick();
		assertEquals(20, a.list.getCount());
		// This back closes the search box.
		a.onBackPressed();
		a.findViewById(R.id.btn_search).performClick();
		a.onBackPressed();
		assertEquals(View.VISIBLE, a.findViewById(R.id.txt_title).getVisibility());
		assertEquals(View.GONE, a.s_word.getVisibility());
		assertFalse(a.isFinishing());
		// With neither favourites nor search open, back finishes the activity.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void adLoadsOnlineAndIsGoneOffline() {
		// Online, the ad view is loaded and shows the text that AdView.loadAd sets.
		TextView ad = start().findViewById(R.id.adView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals("Ad", ad.getText().toString());
		offline();
		// A second activity started offline hides the ad view.
		assertEquals(View.GONE, start().findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void analyticsSeesTheSessionAndEvents() {
		MainActivity a = start();
		a.findViewById(R.id.btn_fav).performClick();
		// Stopping the activity logs activityStop; both log tags are joined so one string can be
		// searched.
		controller.pause().stop();
		String log = ShadowLog.getLogsForTag("EasyTracker") + " " + ShadowLog.getLogsForTag("Tracker");
		assertTrue(log.contains("activityStart com.welvizo.hindisongs.MainActivity"));
		assertTrue(log.contains("sendEvent favTop / favorite / topFav / 100"));
		assertTrue(log.contains("activityStop com.welvizo.hindisongs.MainActivity"));
	}

	@Test
	public void pushRegistrationReachesTheServerAndIsReported() {
		MainActivity a = start();
		// RegisterGCM posted one regId during start(), and its status came back as a toast through
		// the broadcast receiver.
		assertEquals(1, server.regIds.size());
		assertEquals("Device registered", ShadowToast.getTextOfLatestToast());

		// After destroy the receiver is gone, so the later displayMessage broadcast makes no toast
		// and the latest toast is unchanged.
		controller.pause().stop().destroy();
		CommonUtilities.displayMessage(app, "after destroy");
		idle();
		assertEquals("Device registered", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resultsReplaceOrMergeByIdAndShowEmptyMessages() {
		// Started offline, so the list starts empty and later rows come only from the direct
		// onCompletedWithResult calls.
		offline();
		MainActivity a = start();
		assertEquals("No video found", text(a, R.id.msg));
		// Builds a page of 20 rows with ids 1 to 20 and no other fields.
		StringBuilder page = new StringBuilder("[{\"id\":\"1\"}");
		for (int i = 2; i <= 20; i++)
			page.append(",{\"id\":\"").append(i).append("\"}");
		a.onCompletedWithResult(2, page.append("]").toString());
		assertEquals(20, a.channelList.size());

		// Over a list of 20, a first page puts new ids in front; a later page appends.
		a.onCompletedWithResult(2, "[{\"id\":\"20\"},{\"id\":\"21\"}]");
		assertEquals(21, a.channelList.size());
		assertEquals("21", a.channelList.get(0).getId());
		// With skip at 20 the next result counts as a later page and is appended at index 21.
		a.skip = 20;
		a.onCompletedWithResult(2, "[{\"id\":\"22\"}]");
		assertEquals("22", a.channelList.get(21).getId());
		// An empty later page leaves the list unchanged and shows the end toast.
		a.onCompletedWithResult(2, "[]");
		assertEquals("No more videos", ShadowToast.getTextOfLatestToast());

		// Result type 10 replaces the list, leaving one row.
		a.onCompletedWithResult(10, "[{\"id\":\"5\"}]");
		assertEquals(1, a.channelList.size());
		// In favourite mode an empty result shows the favourites message instead of No video
		// found.
		a.fav = true;
		a.onCompletedWithResult(10, "[]");
		assertEquals("No video favorited yet", text(a, R.id.msg));
	}
}
