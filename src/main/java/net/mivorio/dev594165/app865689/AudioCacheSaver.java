/*
 * Saves cache maps to disk in a foreground intent service and reports the outcome by local
 * broadcast. The map is looked up by file name in AudioCacheService, so it must be registered
 * there before the request is sent. writeMap and startForeground are static so that
 * AudioCacheUpdater uses both.
 */
package net.mivorio.dev594165.app865689;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a file name to that file of the app's files folder
 * and broadcasts SAVED; CANCELLED when no map is registered, ERROR when the write fails. The reply
 * carries the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Started with startForegroundService, so each start enters the foreground at once. The
	 * notification id is the one of the download notification; saves run while no download shows.
	 */
	static void startForeground(Service service)
	{
		// On Android 8 and later the "audio_cache" channel must exist for this notification; it is
		// ongoing, so it stays up while the save runs.
		service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.build());
	}

	/**
	 * Replaces the file as a whole: a failed write leaves the old contents.
	 */
	static void writeMap(File file, AudioCacheMap cacheMap) throws IOException
	{
		AtomicFile atomicFile = new AtomicFile(file);
		// startWrite keeps the old file as a backup until finishWrite, so a reader during the
		// write still gets the old contents.
		FileOutputStream out = atomicFile.startWrite();
		try
		{
			cacheMap.toProperties().store(out, null);
			atomicFile.finishWrite(out);
		}
		catch(IOException | RuntimeException e)
		{
			// failWrite removes the partial new file and restores the backup, and the exception
			// then goes on to the caller.
			atomicFile.failWrite(out);
			throw e;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread for every start, before the intent is queued for the worker.
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// CANCELLED is the default, so a name with no registered map is answered without touching
		// the file.
		String action = "net.mivorio.dev594165.app865689.AudioCacheSaver.broadcast.CANCELLED";
		if(cacheMap != null)
		{
			try
			{
				writeMap(getFileStreamPath(filename), cacheMap);
				action = "net.mivorio.dev594165.app865689.AudioCacheSaver.broadcast.SAVED";
			}
			catch(IOException e)
			{
				e.printStackTrace();
				action = "net.mivorio.dev594165.app865689.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sending the request's extras back lets a sender tell which file the answer is about.
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
