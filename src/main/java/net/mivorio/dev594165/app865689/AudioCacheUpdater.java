/*
 * Applies one finished download to a cache file in a foreground intent service. It reuses
 * AudioCacheSaver's notification and writeMap and AudioCacheLoader's readMap, so all three
 * services read and write the files the same way. A map registered for the file is preferred, so a
 * loaded map and its file stay in step.
 */
package net.mivorio.dev594165.app865689;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one: the file's registered
 * map, or else the file itself, gets the path, the downloaded flag and DOWNLOADED, and is written
 * back. Broadcasts SAVED or ERROR with the request's extras (the downloader's, KEY and PATH).
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Uses AudioCacheSaver's notification and id.
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.KEY");
		String path = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.PATH");
		String action = "net.mivorio.dev594165.app865689.AudioCacheUpdater.broadcast.ERROR";
		if(filename != null && filename.length() > 0)
		{
			try
			{
				File file = getFileStreamPath(filename);
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
				if(cacheMap == null) cacheMap = AudioCacheLoader.readMap(file);
				// With neither a registered map nor a file, a new map is made, and the write
				// creates the file holding only this entry.
				if(cacheMap == null) cacheMap = new AudioCacheMap(null);
				// A null key is ignored by all three setters, yet the map is still written and
				// SAVED is sent.
				cacheMap.setPath(key, path);
				cacheMap.setDownloaded(key, true);
				// setStatus also calls the map's status listener, if it has one, so a screen that
				// listens to a registered map sees DOWNLOADED.
				cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				AudioCacheSaver.writeMap(file, cacheMap);
				action = "net.mivorio.dev594165.app865689.AudioCacheUpdater.broadcast.SAVED";
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
