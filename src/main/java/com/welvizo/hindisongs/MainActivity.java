/*
 * Shows a scrollable list of videos fed both by paged server requests and by local database
 * queries for search text and favorites. onCreate builds the adapter, asks for the first page at
 * offset 0 and wires the search, favorite, menu and list listeners. Every result, remote or local,
 * arrives as a JSON array string in onCompletedWithResult, which merges it into channelList,
 * refreshes the adapter and schedules the loading dialog's dismissal. The fields skip, loaded, fav
 * and titleFlag are shared state across all these handlers. Tapping a row opens PlayerActivity
 * with the video's name and parts.
 */
package com.welvizo.hindisongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvizo.hindisongs.gcm.RegisterGCM;
import com.welvizo.hindisongs.library.DatabaseHandler;
import com.welvizo.hindisongs.library.MyDataQuery;
import com.welvizo.hindisongs.library.ServerRequest;
import com.welvizo.hindisongs.library.Videos;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.hereshem.pulltorefreshloadmore.LoadMoreListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity implements
		MyDataQuery.OnActionResultInterface {

	ProgressDialog mPD;
	/**
	 * Backing data for the adapter; getCount and getView read it directly, so every change must be
	 * followed by notifyChange.
	 */
	List<Videos> channelList;

	/**
	 * Created in populateList; notifyChange dereferences it, so populateList has to run before any
	 * result is delivered.
	 */
	BaseAdapter adapter;
	ImageLoader imageLoader;
	DisplayImageOptions options;

	LoadMoreListView list;
	DatabaseHandler dh;
	AutoCompleteTextView s_word;

	/**
	 * Paging offset sent with each load-more request; set back to 0 on any search, mode switch or
	 * favorite toggle, and checked in onCompletedWithResult to choose where new rows go.
	 */
	int skip = 0;
	/**
	 * loaded is true while no page request is pending; fav marks favorites mode; titleFlag is true
	 * when the title is shown instead of the search box.
	 */
	boolean loaded = true, fav=false, titleFlag=true;
	MyDataQuery dq;
	Tracker tracker;
	RegisterGCM gcm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		channelList = new ArrayList<Videos>();

		// The field is always null on a fresh activity, so this always initializes the shared
		// loader, with the splash drawable for pending or empty URIs and both memory and disk
		// caching.
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

			options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.splash)
					.showImageForEmptyUri(R.drawable.splash).cacheInMemory(true)
					.cacheOnDisc(true).build();
			L.disableLogging();
		}
		
		// Starts the analytics session that onStop ends; tracker is used for every event sent
		// below.
		EasyTracker.getInstance().activityStart(this);
		tracker = EasyTracker.getTracker();
		s_word = (AutoCompleteTextView) findViewById(R.id.txt_search);

		dh = new DatabaseHandler(getApplicationContext());
		// Must come before the first request, because a delivered result calls notifyChange and
		// list.onLoadMoreComplete, which need the adapter and list set here.
		populateList();

		// Passes this activity as the result listener for the paged requests.
		dq = new MyDataQuery(this, this);
		dq.getDataRequest(2, "get_hindi_songs", skip);

		// Ads load only with a network; otherwise the view is set to GONE so it takes no space.
		if (ServerRequest.isNetworkConnected(getApplicationContext())) {
			AdView adView = (AdView) this.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}else
			findViewById(R.id.adView).setVisibility(View.GONE);

		// Id 1 goes to onCreateDialog, which shows the Loading progress dialog; dismiss() closes
		// it after a result.
		showDialog(1);
		showTitle(true);
		
		s_word.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit reruns the local search, so the list filters as the user types.
				performSearch(false);
			}
		});
		s_word.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
			    // Only the IME search action is consumed; any other action returns false and keeps
			    // its default handling.
			    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			    	performSearch(true);
			    	showKeypad(false);
			        handled = true;
			    }
			    return handled;
			}
		});
		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles between the title and the search box; opening the search box focuses it
				// and shows the keyboard, closing it hides the keyboard.
				titleFlag = !titleFlag;
				showTitle(titleFlag);
				skip = 0;
				if(titleFlag){
					showKeypad(false);
				}else{
					showKeypad(true);
					s_word.requestFocus();
				}
				
				// Searching always leaves favorites mode, so the list shows all videos again and the
				// star icon and the title are reset to the app name.
				if(fav)
					onCompletedWithResult(10, dh.searchResult("").toString());
				fav =false;
				setFavUI((ImageView) findViewById(R.id.btn_fav),fav);
				((TextView)findViewById(R.id.txt_title)).setText(fav?"Favorite List":getResources().getString(R.string.app_name));
				tracker.sendEvent("searchTop", titleFlag?"home":"searchMode", "topSearch", 50L); // Makes event
			}
		});
		
		findViewById(R.id.btn_fav).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fav = !fav;
				// Forces the title view and resets paging so the next load-more starts from the
				// first page of the new mode.
				titleFlag = true;
				showTitle(titleFlag);
				skip = 0;
				setFavUI((ImageView) findViewById(R.id.btn_fav), fav);
				
				// Type 10 replaces the whole list: favorites from offset 0, or all stored videos
				// via an empty search string.
				if(fav)
					onCompletedWithResult(10, dh.getFavourite(0).toString());
				else onCompletedWithResult(10, dh.searchResult("").toString());
				
				((TextView)findViewById(R.id.txt_title)).setText(fav?"Favorite List":getResources().getString(R.string.app_name));
				tracker.sendEvent("favTop", fav?"favorite":"home", "topFav", 100L); // Makes event
			}
		});
		// Starts push registration; onDestroy releases it through the same object.
		gcm= new RegisterGCM(this);
		gcm.checkRegisteration();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(gcm!=null)
			gcm.onDestroy();
	}

	public void showKeypad(boolean action) {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(action){
			// Shows the keyboard for the search box when true, otherwise hides it using the box's
			// window token.
			mgr.showSoftInput(s_word, InputMethodManager.SHOW_IMPLICIT);
			
		}else{
			mgr.hideSoftInputFromWindow(s_word.getWindowToken(), 0);
			
		}
	}

	public void showTitle(boolean action) {
		if(action){
			findViewById(R.id.txt_title).setVisibility(View.VISIBLE);
			s_word.setVisibility(View.GONE);
		}else{
			findViewById(R.id.txt_title).setVisibility(View.GONE);
			s_word.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Resets paging and always replaces the list with database matches. An analytics event is sent
	 * only for typed edits ending in a space: "love " sends one with value 5, "love" sends none,
	 * and an IME submit sends none.
	 */
	protected void performSearch(boolean action) {
		skip = 0;
		String s_str = s_word.getText().toString();
		
		if(!action && s_str.length()>0){
			if(s_str.substring(s_str.length()-1).equals(" ")){
				tracker.sendEvent("search", s_str, s_str, (long) s_str.length()); // Makes event
				Log.i("Test", "Searching string - "+s_str);
			}
		}
		onCompletedWithResult(10, dh.searchResult(s_str).toString());
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored, so every id gets the same Loading dialog; only id 1 is requested.
		ProgressDialog d = new ProgressDialog(this);
		d.setMessage("Loading...");

		return d;
	}

	public void play(String liveUrl) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(liveUrl));
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 2 to 5 are the cases matched in onOptionsItemSelected; all share order 0, so
		// they appear in insertion order.
		menu.add(Menu.NONE, 4, Menu.NONE, "Refresh");
		menu.add(Menu.NONE, 3, Menu.NONE, "Disclaimer");
		menu.add(Menu.NONE, 5, Menu.NONE, "Help");
		menu.add(Menu.NONE, 2, Menu.NONE, "Rate This App");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 3:
			showAboutUs();
			break;
		case 4:
			// Refresh is offered only when online, since it wipes stored videos and needs the
			// server to refill them.
			if (ServerRequest.isNetworkConnected(getApplicationContext())) {
				new AlertDialog.Builder(this)
						.setTitle("Refresh data from server?")
						.setMessage("Warning : All your bookmark will be lost. \n\nDo you want to continue?")
						.setPositiveButton("Okay",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										toast("Refreshing..");

										// A separate handler bound to the activity, not the dh
										// field.
										DatabaseHandler dh = new DatabaseHandler(
												MainActivity.this);
										dh.deleteAllData(new String[] { "videos" });
										// Finishing and relaunching with the same intent reruns
										// onCreate, which requests the list again from offset 0.
										finish();
										startActivity(getIntent());
									}
								}).setNegativeButton("Cancel", null).create()
						.show();
			} else {
				toast("No internet connection");
			}
			break;
		case 2:
			try {
				// Tries the market URI first; if no app handles it, the catch opens the web store
				// page instead.
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + getPackageName())));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id="
								+ getPackageName())));
			}
			break;
		case 5:
			showHelp();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void toast(String string) {
		Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT)
				.show();
	}

	public void showAboutUs() {
		String msg = "This app doesn't actually stream "
				+ "the content, instead present the content in a "
				+ "likable way.\n"
				+ "All the logos, trademarks and other symbols are "
				+ "the properties of their respective owners. We do "
				+ "not endorse or support any channel or any company."
				+ "\n\n"
				+ "This app streams the content from youtube, so the "
				+ "creators can't be held responsible for any damages. "
				+ "If anybody still finds this app harmful in any way, "
				+ "they must send a request/notice to the creators first "
				+ "to remove the discrepancy.";
		showAlert(msg, "Disclaimer");
	}

	public void showHelp() {
		String msg = "Browse more videos with scrolling. \n\n"
				+ "Play video by taping the video in the list. \n\n"
				
				+ "Search videos by tapping on search icon at top navigation bar. "
				+ "As you " + "start typing the video list gets filtered. \n\n"
				
				+ "Favorite any videos by tapping favorite icon on the video list. \n"
				+ "To view those favorite videos, tap Favorite icon at top navigation bar.";
		
		showAlert(msg, "Help");
	}

	public void showAlert(String msg, String head) {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// 2. Chain together various setter methods to set the dialog
		// characteristics
		builder.setMessage(msg).setTitle(head)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// The OK button needs no action; clicking it closes the dialog.
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		// 3. Get the AlertDialog from create()
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onCompletedWithResult(int type, String result) {

		// Cleared before parsing, so a failed parse still lets the next load-more request go out.
		loaded = true;
		try {
			JSONArray jArr = new JSONArray(result);
			
			// Type 10 replaces the list; any other type appends to it.
			if(type==10)
				channelList.clear();
			
			for (int i = 0; i < jArr.length(); i++) {
				Videos ch = new Videos(jArr.getJSONObject(i));
				
				// Add only videos not already in the list
				int j, z=channelList.size();
				// Linear scan by id; j ends equal to z only when no existing video has the same
				// id.
				for(j=0;j<z;j++)
					if(channelList.get(j).getId().equals(ch.getId()))
						break;
				
				if(j==z){
					// On a first-page result while the list already holds 20 or more entries, new
					// videos go to the front. For example, a list of 25 locally loaded videos plus
					// a skip-0 response with one new id puts that video at index 0; pages at skip
					// 20 or more append at the end. Several new items in one batch are each
					// inserted at 0, so they end up in reverse order.
					if(skip==0 && j>=20)
						channelList.add(0, ch);
					else channelList.add(ch);
				}
			}
			TextView tv = (TextView) findViewById(R.id.msg);
			if (channelList.size() == 0) {
				// The empty-list message depends on the mode, and onLoadMoreComplete stops the
				// list's loading footer.
				tv.setText(fav?"No video favorited yet":"No video found");
				tv.setVisibility(View.VISIBLE);
				list.onLoadMoreComplete();
			} else {
				tv.setVisibility(View.GONE);
				// A page with no rows on a non-empty list shows the toast; both branches stop the
				// footer.
				if (jArr.length() == 0) {
					showToast("No more videos");
					list.onLoadMoreComplete();
				} else {
					list.onLoadMoreComplete();
				}
			}
		} catch (Exception e) {
			// Parse failures are printed, and the adapter is still refreshed and the dialog
			// dismissed below.
			e.printStackTrace();
		}
		notifyChange();
		dismiss();
	}

	private void dismiss() {
		// The handler is bound to the calling thread, so the dismissal runs on that thread after
		// the timer thread's one-second wait.
		final Handler handler = new Handler();
		final Timer timer = new Timer();
		TimerTask dismiss = new TimerTask() {
			@Override
			public void run() {

				handler.post(new Runnable() {
					public void run() {
						try {
							// Exceptions, for example when dialog 1 is not showing, are ignored.
							dismissDialog(1);
						} catch (Exception e) {
							// Ignore
						}
					}
				});
				// Ends the timer's thread once its one task has run.
				timer.cancel();
			}
		};
		timer.schedule(dismiss, 1000);
	}


	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void notifyChange() {
		adapter.notifyDataSetChanged();
	}

	public void populateList() {
		// The resource id is only passed to the constructor; getView and getCount are overridden
		// to read channelList, so the ArrayAdapter's own item list stays empty.
		adapter = new ArrayAdapter<Videos>(getApplicationContext(),
				android.R.id.text1) {

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View vi;
				// Reuses a recycled row when the list supplies one, inflating only when needed.
				if (convertView == null)
					vi = getLayoutInflater().inflate(R.layout.row_channel, null);
				else
					vi = convertView;

				final Videos video = channelList.get(position);

				((TextView) vi.findViewById(R.id.txt_tv)).setText(video
						.getName());
				
				((TextView) vi.findViewById(R.id.txt_date)).setText(video
						.getPublished_date());

				ImageView imgView = (ImageView) vi.findViewById(R.id.img_tv);
				
				// The thumbnail loads asynchronously with the shared options, showing the splash
				// stub meanwhile.
				imageLoader.displayImage(channelList.get(position).getThumbnail(),
						imgView, options);
				
				final ImageView img_fav = (ImageView) vi
						.findViewById(R.id.img_fav);

				setFavUI(img_fav, video.getFav());
				
				vi.findViewById(R.id.row_wrapper).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showAct(position);
							}
						});

				img_fav.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Flips the captured video's flag, saves it through dh and updates the
						// icon, so the row and the database agree without reloading the list.
						boolean ifav = video.getFav() ? false : true;
						
						video.setFav(ifav);

						dh.setFavourite(video.getId(), ifav);
						
						setFavUI(img_fav, ifav);
						
						showToast("Video " + (ifav ? "added to" : "removed from")
								+ " favorite list");
						
						tracker.sendEvent("favorites", ifav?"fovorited":"unfavorited", video.getName(), (long) position);
					}
				});
				return vi;
			}

			@Override
			public int getCount() {
				return channelList.size();
			}

		};
		list = (LoadMoreListView) findViewById(R.id.list_video);
		list.setAdapter(adapter);

		list.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Only one page request at a time: loaded stays false until a result arrives. skip
				// advances before the request, 0 to 20 to 40, and the query term is "fav" in
				// favorites mode, otherwise the trimmed search text.
				if (loaded) {
					loaded = false;
					skip += 20;
					String s = fav?"fav":s_word.getText().toString().trim();
					dq.getDataRequest(2, "get_hindi_songs", skip,s);
				}
			}
		});

		// Both this listener and the row_wrapper click in getView lead to showAct with the same
		// position.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				showAct(position);
			}
		});

	}

	protected void setFavUI(ImageView img_fav, boolean ifav) {
		img_fav.setImageResource(ifav ? android.R.drawable.btn_star_big_on
				: android.R.drawable.btn_star_big_off);
	}

	protected void showAct(final int position) {
		// Opens the player only with a network, passing the name and the whole parts string as
		// "path".
		if (ServerRequest.isNetworkConnected(getApplicationContext())) {
			Videos v = channelList.get(position);
			startActivity(new Intent(MainActivity.this, PlayerActivity.class).putExtra("name", v.getName()).putExtra("path",
					v.getParts()));
			showKeypad(false);
		} else
			showToast("No internet connection");
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	protected void showAlert(final Videos v) {
		// Splits parts on commas and labels them by index: "a,b" becomes "Part 1" and "Part 2",
		// and choosing one opens the player with only that part.
		final String parts[] = v.getParts().split(",");
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		String cs[] = new String[parts.length];
		for (int i = 0; i < parts.length; i++)
			cs[i] = "Part " + (i + 1);
		builder.setItems(cs, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				startActivity(new Intent(MainActivity.this,
						PlayerActivity.class).putExtra("name", v.getName())
						.putExtra("path", parts[which]));
			}
		}).create().show();
	}
	
	@Override
	public void onBackPressed() {
		
		// Back first leaves favorites mode, then closes the search box; only from the plain title
		// view does it fall through to the default behavior.
		if(fav){
			fav=false;
			titleFlag=true;
			skip = 0;
			setFavUI((ImageView) findViewById(R.id.btn_fav),fav);
			onCompletedWithResult(10, dh.searchResult("").toString());
			((TextView)findViewById(R.id.txt_title)).setText(fav?"Favorite List":getResources().getString(R.string.app_name));
			showTitle(true);
		}else{
			if(!titleFlag){
				titleFlag = true;
				showTitle(true);
			}else{
				super.onBackPressed();
			}
		}
	}

}
