/*
 * Copies a prepackaged SQLite file from the app's assets into the app's database directory each
 * time a helper is built. The constructor deletes any existing file first, so it normally takes
 * the copy path. On that path, copyDatabase opens and closes an empty database through
 * SQLiteOpenHelper and then overwrites the file byte by byte from the asset of the same name. Only
 * if the delete fails is the existing file opened directly. onCreate and onUpgrade only log, and
 * close releases both the direct handle and the helper's own.
 */
package com.syviria.tp.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syviria.tp.PogodaProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CitiesDbHelper extends SQLiteOpenHelper
{
	private static final String TAG			= "GeoPointsDbHelper";

	private static boolean debug 			= false;
	
	private static int initCount 			= 0;

	/**
	 * Set from the PogodaProcess singleton's context when the class loads, then overwritten by
	 * each constructor from the context it gets; both forms end with a slash, so
	 * databasePath+databaseName is the full file path.
	 */
	public static String databasePath 	= PogodaProcess.getInstance().getApplicationContext()
										     .getDatabasePath("cities.db").getParent() + "/";
	public static String databaseName 	= "cities.db";
	
	private SQLiteDatabase database;
	private Context 		context;
	
	public CitiesDbHelper(Context c) throws Exception 
	{
		
		// Version 1 is fixed here, so onUpgrade runs only when a file opened by the helper carries
		// a different stored version.
		super(c, databaseName, null, 1); // super->SQLiteOpenHelper(...)
		context = c;
		databasePath = c.getDatabasePath(databaseName).getParent() + "/";
		
		// any existing copy is removed, so the database is always copied again from assets
		deleteDatabase();
		
		// After deleteDatabase this is true only when the delete failed; that file is then opened
		// read-write into database instead of being replaced.
		if(databaseExists())
		{
			if(debug) Log.d(TAG, "GeoPointsDbHelper() -> Database exists");
			openDatabase();
		}
		else
		{
			if(debug) Log.d(TAG, "GeoPointsDbHelper() -> Database doesn't exist");
			copyDatabase();			
		}
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		if(debug) Log.d(TAG, "onCreate :"+db.getPath());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		if(debug) Log.d(TAG, "onUpgrade(), oldVersion: "+
				oldVersion+", newVersion: "+newVersion);
	}

	private void copyDatabase() throws Exception
	{
		if(debug) Log.d(TAG, "createDatabase");
		// Opening through the helper creates the databases directory and an empty file; it is
		// closed at once so the copy below writes over a file this helper holds no handle to.
		this.getReadableDatabase().close(); // create empty database	
		try 
		{
			copyFromAssets(); // copy db from assets
		} 
		catch (Exception ex) 
		{
			// Any failure of the copy, including a missing asset, reaches the constructor's caller
			// wrapped in this exception.
			throw new Exception("Error copying database exp: ", ex);
		}
		// if no error then db copied into apps databases
	}
	
	private void deleteDatabase()
	{
		File file = new File(databasePath+databaseName);
		if(file.exists())
			file.delete();
	}
	
	private void openDatabase() throws SQLException
	{
		if(debug) Log.d(TAG, "openDatabase");
		// This is the only place database is assigned; after a copy it stays null.
		database = SQLiteDatabase.openDatabase(databasePath+databaseName, 
										null, 
										SQLiteDatabase.OPEN_READWRITE);
	}
	
	private boolean databaseExists()
	{
		boolean ret = false;
		try
		{
			File file = new File(databasePath+databaseName);
			ret = file.exists();
		}
		catch (SQLiteException ex) 
		{
			Log.d(TAG, "checkdatabase() exp: ", ex);
		}
		
		return ret;
	}
	
	private void copyFromAssets() throws Exception
	{
		InputStream in = context.getAssets().open(databaseName);
		try
		{
			OutputStream out = new FileOutputStream(databasePath+databaseName);
			try
			{
				byte[] buffer = new byte[1024];
				int r = -1;
				// Stops when read returns -1 at the end of the stream, or 0.
				while((r = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, r);
				}
				
				out.flush();
			}
			finally
			{
				// The nested finally blocks close the output and then the input even when a read
				// or write throws.
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	@Override
	public synchronized void close()
	{
		// Null unless openDatabase ran, so the check guards the copy path.
		if (database != null)
			database.close();
		
		super.close();
	}
}
