/*
 * SQLite helper that builds its tables from the schema string in Constants and passes rows in and
 * out as org.json objects. onCreate parses that string and runs one CREATE TABLE per top-level
 * key, each with an autoincrement "_ids" key plus TEXT columns; onUpgrade drops "videos" and
 * rebuilds it. Each public method opens its own database handle and closes it before returning.
 * Methods that return rows go through getJSONFromCursor, which leaves out the first column, so
 * callers see only the data fields. Paged queries take a skip offset and return at most 20 rows.
 */
package com.welvizo.hindisongs.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHandler extends SQLiteOpenHelper {
 
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 3;
 
    // Database Name
    private static final String DATABASE_NAME = "meribassai";

    private static final String KEY_ID = "_ids";

 
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
		// The outer catch covers parsing the schema, and the inner per-table try lets one failing
		// table leave the others to be created.
		try {
	    	
				trace("DatabaseHandler oncreate called");
				
				JSONObject objDatabase = new JSONObject(Constants.Database);
				
				for (Iterator<String> keys_table = objDatabase.keys(); keys_table.hasNext();) {
					String table_name = keys_table.next();
					
					try{
						JSONObject objTable = objDatabase.getJSONObject(table_name);
						// For "videos" this builds "CREATE TABLE IF NOT EXISTS videos(_ids INTEGER
						// PRIMARY KEY AUTOINCREMENT, id TEXT, name TEXT, ... )", with the columns
						// in the JSON key iteration order.
						String rawQuery = "CREATE TABLE IF NOT EXISTS " + table_name + "(" + KEY_ID
								+ " INTEGER PRIMARY KEY AUTOINCREMENT";

					
						for (Iterator<String> keys_field = objTable.keys(); keys_field.hasNext();) {		
							String field_name = keys_field.next();
							rawQuery += ", " + field_name + " TEXT";
						}
						
						rawQuery += " )";
						trace(rawQuery);
						db.execSQL(rawQuery);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		} catch (JSONException je) {
			je.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS videos");
 
        // Create tables again
        onCreate(db);
    }
 
	/**
	 * Every key of jsObj is written as a column value, so the object's keys must all be columns of
	 * table_name.
	 */
	public void saveData(String table_name, JSONObject jsObj){	
		
		trace("original Obj = " + jsObj.toString());
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		for (Iterator<String> keys = jsObj.keys(); keys.hasNext();) {
			
			String currentKey = keys.next();
			String currentValue = "";
			try {
  	
				// getString converts numbers and booleans to text; if reading fails, the empty
				// string is stored for that key.
				currentValue = jsObj.getString(currentKey);
				
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			
			values.put(currentKey, currentValue);
		}
		// Inserting Row
		db.insert(table_name, null, values);

		
		db.close(); // Closing database connection	
		
	}
		

	/**
	 * With a null key, every row of table_name is returned in no set order. Any other key returns
	 * the newest videos by published_date, 20 rows after skipping skip; for example, skip 40 gives
	 * rows 41 to 60.
	 */
	public JSONArray findData(String table_name, String key, String value, int skip){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor;
		if(key == null)
			cursor = db.query(table_name, null, null, null, null, null, null, null);
		else 
		{
			// order by
			String sql = "SELECT * FROM videos ORDER BY published_date DESC LIMIT " + skip + ",20";
			cursor = db.rawQuery(sql, null);
		}
		
		JSONArray retJSONArr = getJSONFromCursor(cursor);
	    db.close();
		return retJSONArr;
	}
	
	/**
	 * Builds one JSONObject per row, reading every value as a string and starting at column 1 to
	 * drop "_ids". It returns an empty array when there are no rows and closes the cursor in both
	 * cases.
	 */
	private JSONArray getJSONFromCursor(Cursor cursor) {
		JSONArray retJSONArr = new JSONArray();
		if (cursor.moveToFirst()) {
			do{
				JSONObject jObj = new JSONObject();
				String[] columnName = cursor.getColumnNames();
				for(int i = 1; i < cursor.getColumnCount(); i++)
				{
					try {
						String fkey = columnName[i];
						String fval = cursor.getString(i);
						jObj.put(fkey,fval);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				retJSONArr.put(jObj);
				
			}while (cursor.moveToNext());
		}
		cursor.close();
		return retJSONArr;
	}
	

	public boolean existData(String table_name,String key,String value){
		SQLiteDatabase db = this.getReadableDatabase();
		// The value is bound as an argument, while key is placed into the SQL text as a column
		// name.
		Cursor cursor= db.query(table_name, null, key + "=?", new String[] { value }, null, null, null, null); 

		boolean ret = false;
		if (cursor.moveToFirst()) {
			ret = true;
		}
		cursor.close();
		db.close();
		return ret;

	}
	
	/**
	 * Deletes every row of each named table but keeps the tables.
	 */
	public void deleteAllData(String[] table_name){
		SQLiteDatabase db = this.getWritableDatabase();
		for(String table: table_name) {
			db.delete(table, null, null);
		}
		db.close(); // Closing database connection
		
	}
	public void deleteDataByID(String table_name,String key,String id){	
		SQLiteDatabase db = this.getWritableDatabase();
		// A null key deletes every row of the table.
		if(key == null) {
			db.delete(table_name, null, null);		
	    } else {
	    	db.delete(table_name, key + "=?", new String[] { id });
	    }
		db.close(); // Closing database connection
	}

	/**
	 * Prints only when Constants.debug is true.
	 */
	public void trace(String msg){
		if(Constants.debug){
			System.out.println(msg);
		}
	}
	
	public int getVideosCount(String slug) {
		SQLiteDatabase db = this.getReadableDatabase();
		// getCount gives the total number of videos whose show column equals slug, or 0 when none
		// match.
		Cursor cursor= db.query("videos", null, "show=?", new String[] { slug }, null, null, null, null); 		
		int count = 0;
		if (cursor.moveToFirst()) 
		{	
			count = cursor.getCount();
		}
		cursor.close();
		db.close();
		return count;
	}
	
	public JSONArray searchResult(String search) {
		return searchResult(search, 0);
	}
	
	public JSONArray searchResult(String search, int skip)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		
		// search text is bound as an argument, not concatenated into the SQL
		String query = "SELECT * FROM videos WHERE name LIKE ? ORDER BY published_date DESC LIMIT " + skip + ", 20";
		// Wrapping the term in % makes it match anywhere in the name; for example, "love" matches
		// "Endless Love Song".
		JSONArray jArr = getJSONFromCursor(db.rawQuery(query, new String[] { "%" + search + "%" }));
		db.close();
		return jArr;
	}

	public boolean setFavourite(String id, boolean fav) 
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		// The flag is stored as the text "1" or "0", which is the form getFavourite filters on.
		values.put("fav", fav?"1":"0");
		db.update("videos", values, "id=?", new String [] { String.valueOf(id)});
		db.close();
		// Returns true whatever number of rows the update changed.
		return true;
	}

	public JSONArray getFavourite(int skip) 
	{
		SQLiteDatabase db = this.getReadableDatabase();
		JSONArray jArr = new JSONArray();
		
		// There is no ORDER BY, so this query does not fix the order of favourites across pages.
		String query = "SELECT * FROM videos WHERE fav = \"1\" LIMIT " + skip + ", 20";
		try
		{
			jArr = getJSONFromCursor(db.rawQuery(query, null));
		} catch (Exception e) {
			e.printStackTrace();
		}		
		db.close();
		return jArr;
	}
	

	
}
