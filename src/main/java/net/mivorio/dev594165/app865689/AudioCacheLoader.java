/*
 * Loads a saved cache map from disk in a background intent service and reports the outcome by
 * local broadcast. readMap is static so that AudioCacheUpdater reads files the same way.
 * onHandleIntent takes the FILENAME extra, parses that file, registers the map and answers with
 * one of three actions.
 */
package net.mivorio.dev594165.app865689;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Reads a cache file of the app's files folder into an AudioCacheMap, registers the map with
 * AudioCacheService under the file name and then broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND, a read failure ERROR. The reply carries the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/**
	 * Returns null when the file does not exist.
	 */
	static AudioCacheMap readMap(File file) throws IOException
	{
		// Keeping a missing file apart from a broken one lets the caller answer FILE_NOT_FOUND
		// instead of ERROR.
		if(!file.exists()) return null;
		Properties properties = new Properties();
		// AtomicFile.openRead uses a backup left behind by an interrupted write in place of the
		// base file.
		try(FileInputStream in = new AtomicFile(file).openRead())
		{
			properties.load(in);
		}
		catch(IllegalArgumentException e)
		{
			// Properties.load throws IllegalArgumentException on a malformed unicode escape;
			// wrapping it turns that into a read failure like any IOException.
			throw new IOException(e);
		}
		return AudioCacheMap.fromProperties(properties);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FILENAME");
		// ERROR is the default, so a null or empty file name and a read failure both end with this
		// action.
		String action = "net.mivorio.dev594165.app865689.AudioCacheLoader.broadcast.ERROR";
		if(filename != null && filename.length() > 0)
		{
			try
			{
				AudioCacheMap cacheMap = readMap(getFileStreamPath(filename));
				if(cacheMap == null)
				{
					action = "net.mivorio.dev594165.app865689.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
				}
				else
				{
					// Registered before LOADED goes out: the service fetches the map by file name.
					AudioCacheService.registerCacheMap(filename, cacheMap);
					action = "net.mivorio.dev594165.app865689.AudioCacheLoader.broadcast.LOADED";
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The reply carries the request's extras, so a receiver can match it to its request, for
		// example by FILENAME.
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
