/*
 * Serves list data to a UI callback from the local cache first, then refreshes the cache from the
 * server. getDataRequest reads rows through DatabaseHandler and reports them at once through
 * OnActionResultInterface. For the first page (skip 0) it also starts an AsyncCall, which posts to
 * Constants.BASE_URL in the background. When that finishes, saveDatabase stores rows not seen
 * before and may chain more fetches. The callback can therefore fire twice for a first page: once
 * with cached rows, then with server rows. Search and favourites requests are answered from the
 * cache only.
 */
package com.welvizo.hindisongs.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyDataQuery {

	Context context;
	OnActionResultInterface action;
	DatabaseHandler db;
	
	public MyDataQuery(Context context, OnActionResultInterface action) {
		this.context = context;
		this.action = action;
		db = new DatabaseHandler(context);
	}
	
	public interface OnActionResultInterface
	{
		/**
		 * type 1 means categories and any other value means a video list; result is JSON array
		 * text.
		 */
		public void onCompletedWithResult(int type, String result);
	}
	
	public void getDataRequest(int type, String show, int skip)
	{
		JSONArray jArr;
		// type 1 requests the categories
		if(type == 1)
			jArr = db.findData("cats",null,null,0);
		else
			jArr = db.findData("videos", "show", show, skip);
		action.onCompletedWithResult(type, jArr.toString());
		// Only the first page starts a network refresh; saveDatabase then chains further server
		// pages itself.
		if(skip == 0)
			queryOnline(type, show, skip);
	}
	
	public void getDataRequest(int type, String show, int skip, String search)
	{
		// search must not be null. An empty string falls back to the normal listing, and "fav"
		// selects favourites instead of a name search.
		if(search.length() == 0)
		{
			getDataRequest(type, show, skip);
			return;
		}
		
		JSONArray jArr;
		if(search.equals("fav"))
			jArr = db.getFavourite(skip);
		else
			jArr = db.searchResult(search, skip);
		action.onCompletedWithResult(type, jArr.toString());
	}
	
	public void trace(String msg) {
		if(Constants.debug)
			System.out.println("MyDataQuery: " + msg);
			
	}
	
	private void queryOnline(int type, String show, int skip) {
		
		// Without a connection, only a short toast is shown, and the cached result already
		// reported stays as it is.
		if(ServerRequest.isNetworkConnected(context)) {
			trace("Performing online query");
			new AsyncCall(type, show, skip).execute();
		} else {
			Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
		}
		
	}

	
	
	/**
	 * Reads a whole asset into memory, sizing the buffer from available(), and decodes it with the
	 * platform default charset; on any error it returns "".
	 */
	public String getJSONFile(String filename) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer);
        } catch (Exception ex) {
            ex.printStackTrace();
            json = "";
        }
        return json;

    }
    
    /**
     * Carries type, show and skip into the background request so onPostExecute can pass them on to
     * saveDatabase.
     */
    @SuppressLint("NewApi")
	public class AsyncCall extends AsyncTask<Void, Void, String>{
    	
    	int type, skip;
    	String show;
    	AsyncCall(int type, String show, int skip){
			this.type = type;
			this.show = show;
			this.skip = skip;
    	}
    	
    	@Override
    	protected String doInBackground(Void... arg0) {
    		ServerRequest serverRequest = new ServerRequest();
    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    		
    		if(type == 1)
    		{
    			nameValuePairs.add(new BasicNameValuePair("action","get_categories_for_shows"));
    		}
    		else
    		{
    			nameValuePairs.add(new BasicNameValuePair("action",show));
    			// The first page asks for 20 rows and later pages ask for 50.
    			nameValuePairs.add(new BasicNameValuePair("limit", skip==0?"20":"50"));
    			nameValuePairs.add(new BasicNameValuePair("start", String.valueOf(skip)));
    		}
    		
			return serverRequest.requestPostHttp(Constants.BASE_URL, nameValuePairs);
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		super.onPostExecute(result);
    		// Runs on the main thread, so the callback and any chained queryOnline start from
    		// there.
    		saveDatabase(type, result, show, skip);
    	}
    }
    
    /**
     * Saves only rows whose id is not yet cached. A parse failure of the first page reports "[]" to
     * the caller.
     */
    private void saveDatabase(int type, String result, String show, int skip) {	
		JSONObject resultObj;
		try {
			resultObj = new JSONObject(result);
			JSONArray jArr = resultObj.getJSONArray("data");
			int updated = 0;
			int jArrLength = jArr.length();
			for (int i = 0; i < jArrLength; i++) {
				try {
					String tableName = type == 1?"cats":"videos";
					JSONObject row = jArr.getJSONObject(i);
					// A row is stored only if no cached row has the same id. New rows get fav "0",
					// and existing rows keep their favourite flag.
					if(!db.existData(tableName, "id", row.getString("id")))
					{
						row.put("fav", "0");
						db.saveData(tableName, row);
						updated++;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Only the first page is reported back, as the raw server rows rather than merged with
			// the cache.
			if(skip == 0){
				action.onCompletedWithResult(type, jArr.toString());
			}
			
			// Fetches the next page when this page had at least 20 rows and at most one of them
			// was already cached. For example, with 20 rows and 19 new, 20 < 21 holds, so the next
			// fetch uses skip 20. With 18 new, 20 < 20 is false and the chain stops.
			if(jArrLength >= 20 && jArrLength < updated + 2) {
				queryOnline(type, show, skip + jArrLength);
			}
			
			trace("skip = " + skip + " arrLen = " + jArrLength + " updated = " + updated);
			
		} catch (Exception e) {
			// Any failure reading the response gives the first-page caller an empty array.
			if(skip == 0)
				action.onCompletedWithResult(type, "[]");
			e.printStackTrace();
		}

	}
}
