/*
 * Keeps one active audio cache map of URL entries, hands loading, saving, downloading and
 * cross-file updates to other services, and follows their progress through local broadcasts. Maps
 * are kept in a static registry keyed by cache filename: saveCache registers a map before passing
 * only its filename to the saver, and the load handler looks a map up by the filename it is given.
 * Requests arrive as onStartCommand actions or through the binder. download enters the foreground
 * and counts active downloads; the inner receivers count them down, save the map if any status
 * changed since the last confirmed save, and leave the foreground at zero. Every status change
 * stamps lastModifiedTime, and saveCurrentIfChanged compares it with lastSavedTime, which is set
 * only when the saver reports SAVED.
 */
package net.mivorio.dev594165.app865689;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEventListener
{
	public AudioCacheService()
	{
	}


	/**
	 * An empty or null filename is ignored. A null map removes the entry for that filename. The
	 * registry map is created on first use.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if(filename != null && filename.length() > 0)
		{
			if(sCacheMaps == null) sCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if(sCacheMaps != null)
			{
				if(cacheMap != null)
					sCacheMaps.put(filename, cacheMap);
				else
					sCacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null when the filename is empty or nothing is registered under it. setCurrentFile
	 * reads null as "not loaded yet" and starts a load.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap cacheMap = null;
		if(filename != null && filename.length() > 0)
		{
			if(sCacheMaps != null)
				cacheMap = sCacheMaps.get(filename);

		}
		return cacheMap;
	}


	/**
	 * Saves only when a status change came after the last confirmed save. For example, with
	 * lastSavedTime 1000 and a status change at 1500, a save starts. While that save is still
	 * running, a repeated call still sees the map as modified, but saveCache skips it because
	 * savingFilename already holds that name.
	 */
	private void saveCurrentIfChanged()
	{
		if(isModifiedSinceSave())
		{
			saveCache(currentFilename, cacheMap);
		}
	}

	/**
	 * Sets the private preference "notfound_" plus the filename to true, which mergeFile reads to
	 * skip that file later. apply() writes in the background, so the flag may reach storage after
	 * this returns.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null)
				{
					final String Prefix = "notfound_";
					editor.putBoolean(Prefix + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Allows at most one save of a given filename at a time. savingFilename is set here and
	 * cleared by AudioCacheSaverReceiver on SAVED, CANCELLED or ERROR. Until then, another request
	 * for the same name is dropped, while a request for a different name replaces the marker. The
	 * map is registered before the saver starts so it can be found from the FILENAME extra alone.
	 * Empty names and null maps do nothing.
	 */
	private void saveCache(String filename, AudioCacheMap cacheMap)
	{
		if(filename != null && filename.length() > 0)
		{
			if(cacheMap != null)
			{
				if(!filename.equals(savingFilename))
				{
					{
						Intent intent = new Intent(this, AudioCacheSaver.class);
						registerCacheMap(filename, cacheMap);
						intent.putExtra("net.mivorio.dev594165.app865689.extra.FILENAME", filename);
						savingFilename = filename;
						ContextCompat.startForegroundService(this, intent);
					}
				}
			}
		}
	}
	
	/**
	 * With no registered map, a new empty map becomes active, is registered and is filled by an
	 * asynchronous load. Its contents arrive through the LOADED handler, which calls back here
	 * with copyCurrent true. With a registered map, its listeners are re-pointed to this service
	 * so its status changes are broadcast here. The active map is merged into it only when
	 * copyCurrent is set and the two are different objects; then it becomes active.
	 * currentFilename changes in both branches.
	 */
	private void setCurrentFile(String filename, boolean copyCurrent)
	{
		AudioCacheMap cacheMap = getCacheMap(filename);
		if(cacheMap == null)
		{
			this.cacheMap = new AudioCacheMap(deleteListener);
			this.cacheMap.statusListener = statusListener;
			registerCacheMap(filename, this.cacheMap);
			loadFile(filename);
		}
		else
		{
			cacheMap.deleteListener = deleteListener;
			cacheMap.statusListener = statusListener;

			if(copyCurrent)
			{
				if(this.cacheMap != null && cacheMap != this.cacheMap)
				{
					// merge contents
					cacheMap.merge(this.cacheMap);
				}
			}
			this.cacheMap = cacheMap;
		}
		currentFilename = filename;
	}

	/**
	 * Both times start at 0, so a fresh service counts as unmodified until a status changes. The
	 * comparison is strict, so equal milliseconds count as saved.
	 */
	private boolean isModifiedSinceSave()
	{
		return lastModifiedTime > lastSavedTime;
	}

	/**
	 * Built once and reused for every download notification, on the "audio_cache" channel that
	 * onCreate creates on Android O and later. setOnlyAlertOnce keeps the frequent progress
	 * updates from alerting again, and the same builder is reused by the progress handler to
	 * change only the text and bar.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Always saves the active map under the given name, even when that name differs from
	 * currentFilename.
	 */
	private void saveFile(String filename)
	{
		saveCache(filename, cacheMap);
	}

	/**
	 * The set is created on first use. The receivers set it back to null when it empties, which is
	 * why isPending checks for null. Adding a URL that is already there has no effect.
	 */
	private void addPendingDownload(String url)
	{
		if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(url);
	}


	/**
	 * Sends ERROR with an empty FILE extra and no message. It is used where no URL is known, such
	 * as failed loads and saves, or a download error without text.
	 */
	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev594165.app865689.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev594165.app865689.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * A second request for the filename already loading is dropped until the loader receiver
	 * clears loadingFilename on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. A pendingFilename
	 * equal to this file is cleared because its load has now started.
	 */
	final void loadFile(String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			if(!filename.equals(loadingFilename))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("net.mivorio.dev594165.app865689.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				if(filename.equals(pendingFilename)) pendingFilename = "";
			}
		}
	}

	/**
	 * Does nothing after onDestroy, once cacheMap is null. The same holds for setStatus and
	 * setDownloaded below.
	 */
	public final void setPosition(String url, int position)
	{
		if(cacheMap != null)
		{
			cacheMap.setPosition(url, position);
		}
	}

	final void broadcastDownloaded(String url, String path)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev594165.app865689.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev594165.app865689.extra.FROM_URI", url);
		broadcastIntent.putExtra("net.mivorio.dev594165.app865689.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public final void setStatus(String url, CacheItem.CacheState state)
	{
		if(cacheMap != null)
		{
			cacheMap.setStatus(url, state);
		}
	}

	public final void setDownloaded(String url, boolean isDownloaded)
	{
		if(cacheMap != null)
		{
			cacheMap.setDownloaded(url, isDownloaded);
		}
	}

	/**
	 * Returns true when the URL is already pending, already on disk or newly queued. It returns
	 * false when there is no active map, the URL is null or empty, or the cache is unavailable.
	 * The cached shortcut applies only when overwrite is false and the recorded file still exists.
	 * A cached entry whose file is gone falls through and is downloaded again.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		boolean started = isPending(url);
		if(!started)
		{
			if(cacheMap != null && url != null && url.length() > 0)
			{
				if(!overwrite && cacheMap.isCached(url))
				{
					String filePath = cacheMap.getPath(url);
					File f = new File(filePath);
					if(f.exists())
					{
						// The entry is set to READY, its file is reported as ALREADY_IN_CACHE, and
						// the autoplay intent is sent right away, since nothing needs downloading.
						// A cancelled PendingIntent is ignored.
						cacheMap.setStatus(url, CacheItem.CacheState.READY);
						Intent alreadyInCacheIntent = new Intent();
						alreadyInCacheIntent.setAction("net.mivorio.dev594165.app865689.AudioCache.broadcast.ALREADY_IN_CACHE");
						alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
						alreadyInCacheIntent.putExtra("net.mivorio.dev594165.app865689.extra.FROM_URI", url);
						alreadyInCacheIntent.putExtra("net.mivorio.dev594165.app865689.extra.TO_PATH", filePath);
						broadcastManager.sendBroadcast(alreadyInCacheIntent);
						if(autoplay && autoplayIntent != null) { try { autoplayIntent.send(); } catch(PendingIntent.CanceledException e) { } }
						return true;
					}
				}
				// When this returns false, nothing is queued and the method returns false.
				if(CacheSettings.isCacheAvailable())
				{
					cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
					{
						// The directory is created before the downloader writes into it; the
						// result of mkdirs is not checked. The path is created, stored on the
						// entry and then read back, so the downloader gets exactly the path the
						// map records.
						File dir = new File(cacheMap.getDirectory());
						dir.mkdirs();
						String toPath = cacheMap.createPath(url);
						cacheMap.setPath(url, toPath);
						Intent intent = new Intent(this, FileDownloader.class);
						intent.putExtra("net.mivorio.dev594165.app865689.extra.FROM_URI", url);
						intent.putExtra("net.mivorio.dev594165.app865689.extra.TO_PATH", cacheMap.getPath(url));
						intent.putExtra("net.mivorio.dev594165.app865689.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("net.mivorio.dev594165.app865689.extra.AUTOPLAY", autoplay);
						// The receivers compare this with currentFilename. A download that
						// finishes after the active file has changed can then be passed to
						// AudioCacheUpdater for the file it was started for.
						intent.putExtra("net.mivorio.dev594165.app865689.extra.AUDIO_CACHE_FILENAME", currentFilename);
						intent.putExtra("net.mivorio.dev594165.app865689.extra.TIMESTAMP", System.currentTimeMillis());
						if(autoplayIntent != null) intent.putExtra("net.mivorio.dev594165.app865689.extra.AUTOPLAY_INTENT", autoplayIntent);

						intent.putExtra("net.mivorio.dev594165.app865689.extra.OVERWRITE", false);

						{
							// An HTML reply is rejected rather than cached as audio.
							ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
							unacceptableMimeTypes.add("text/html");
							intent.putStringArrayListExtra("net.mivorio.dev594165.app865689.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
						}
						// Each started download increments activeDownloads. The service enters the
						// foreground with the notification id that PROGRESS updates reuse, and
						// only then starts the downloader. Each DOWNLOADED, CANCELLED or ERROR for
						// a pending URL decrements the count. At zero the receivers save if needed
						// and call stopForeground(true).
						Notification notification = getNotificationBuilder()
								.setContentText("").setProgress(0, 0, false)
								.build();
						// enter foreground while something is downloading
						++activeDownloads;
						startForeground(R.id.audio_download_notification, notification);
						startService(intent);

						// The URL stays pending until a result handler removes it, so a repeated
						// download call returns true without starting a second download.
						addPendingDownload(url);
						return true;
					}
				}
			}
		}
		return started;
	}

	final void broadcastDeleted(String url, String path)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev594165.app865689.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev594165.app865689.extra.FROM_URI", url);
		broadcastIntent.putExtra("net.mivorio.dev594165.app865689.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * filename must not be null, since length() is called on it first. A file flagged by
	 * markNotFound, or the active file, is skipped. Otherwise the loader runs with
	 * MERGE_AND_DELETE, and AudioCacheLoaderReceiver merges the loaded map into the active one and
	 * deletes the source file. loadingFilename is not set here, so merge loads are not guarded
	 * against repeats the way loadFile is.
	 */
	public final void mergeFile(String filename)
	{
		if(filename.length() > 0)
		{
			boolean notFound = false;
			if(notFound || filename.length() > 0)
			{
				SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if(settings != null)
				{
					final String Prefix = "notfound_";
					notFound = settings.getBoolean(Prefix + filename, false);
				}
			}

			if(!notFound)
			{
				if(!filename.equals(currentFilename))
				{
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("net.mivorio.dev594165.app865689.extra.FILENAME", filename);
					intent.putExtra("net.mivorio.dev594165.app865689.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	final void broadcastErrorMessage(String url, String errorMessage)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev594165.app865689.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev594165.app865689.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("net.mivorio.dev594165.app865689.extra.FILE", url);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * filename must not be null. Switching to the active file does nothing. If no file was chosen
	 * yet, the target is adopted with copyCurrent true, so entries recorded before any file was
	 * chosen are merged into it. Otherwise the current map is registered under its own name and
	 * saved, and the switch happens without copying. With no active map, it goes straight to
	 * setCurrentFile.
	 */
	public final void switchFile(String filename)
	{
		if(filename.length() > 0)
		{
			if(cacheMap != null)
			{
				if(filename.equals(currentFilename))
				{
					// already active
					return;
				}
				else
				{
					if(currentFilename == null || currentFilename.length() <= 0)
					{
						setCurrentFile(filename, true);
						return;
					}
					registerCacheMap(currentFilename, cacheMap);
					saveFile(currentFilename);
				}
			}
			setCurrentFile(filename, false);
		}
	}
	/**
	 * True only while the URL sits in pendingDownloads, between download() or a DOWNLOADING event
	 * and a result handler removing it.
	 */
	final boolean isPending(String url)
	{
		return pendingDownloads != null && url != null && pendingDownloads.contains(url);
	}

	public final boolean downloadFile(String url)
	{
		return download(url, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled. The status is not changed here; it becomes
	 * CANCELLED when FileDownloader broadcasts CANCELLED back to FileDownloaderReceiver, which
	 * also lowers the count.
	 */
	public final void cancelDownload(String url)
	{
		if (cacheMap != null && url != null && url.length() > 0)
		{
			CacheItem.CacheState state = cacheMap.getStatus(url);
			if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("net.mivorio.dev594165.app865689.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("net.mivorio.dev594165.app865689.extra.FROM_URI", url);
				intent.putExtra("net.mivorio.dev594165.app865689.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("net.mivorio.dev594165.app865689.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the entry is cached and the cache is available, including when its
	 * path is empty and nothing changes. A missing file marks the entry undownloaded and READY at
	 * once, with no DELETED broadcast. An existing file is removed by FileDeleteTask, and its
	 * callback updates the entry and broadcasts DELETED, or broadcasts an error on failure.
	 */
	public final boolean deleteFile(String url)
	{
		boolean deleting = false;
		if (cacheMap != null && url != null && url.length() > 0)
		{
			if(CacheSettings.isCacheAvailable())
			{
				if(cacheMap.isCached(url))
				{
					deleting = true;
					final String path = cacheMap.getPath(url);
					if(path != null && path.length() > 0)
					{
						File f = new File(path);
						if(f.exists())
						{
							// cacheMap inside the callback reads the field when the task reports,
							// so it is whichever map is active then.
							new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
								@Override
								public void onResult(boolean result)
								{
									if(result)
									{
										cacheMap.setDownloaded(url, false);
										cacheMap.setStatus(url, CacheItem.CacheState.READY);
										broadcastDeleted(url, path);
									}
									else
									{
										// cancelled, or deletion didn't work
										broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						}
						else
						{
							cacheMap.setDownloaded(url, false);
							cacheMap.setStatus(url, CacheItem.CacheState.READY);
						}
					}
				}
			}
		}
		return deleting;
	}


	/**
	 * Gives CacheItem.empty() when there is no active map. hasItem and isCached give false, and
	 * getPath gives "".
	 */
	public final CacheItem getItem(String url)
	{
		if(cacheMap != null)
		{
			return cacheMap.getItem(url);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String url)
	{
		if(cacheMap != null)
		{
			return cacheMap.hasItem(url);
		}
		return false;
	}

	public final boolean isCached(String url)
	{
		if(cacheMap != null)
		{
			return cacheMap.isCached(url);
		}
		return false;
	}

	public final String getPath(String url)
	{
		if(cacheMap != null)
		{
			return cacheMap.getPath(url);
		}
		return "";
	}


	/**
	 * Reports that a load or merge of this cache file has finished.
	 */
	final void broadcastLoaded(String  filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev594165.app865689.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev594165.app865689.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Used for both cancelled saves and cancelled loads; the FILENAME extra tells which file.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev594165.app865689.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev594165.app865689.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	/**
	 * Each bind returns a new ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	/**
	 * The channel is low importance, hidden from the lock screen, without badge, lights or
	 * vibration, because its only notification is download progress. The active map is replaced if
	 * it is the EMPTY sentinel, and gets this service's status listener. Each receiver is
	 * registered once, guarded by its null check. The in-flight save and load markers are reset to
	 * "" with their receivers.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// Hide from lock screen
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			// No launcher badge
			channel.setShowBadge(false);
			// Make no sound or other attention-getting behavior
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = statusListener;
		if(downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev594165.app865689.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("net.mivorio.dev594165.app865689.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("net.mivorio.dev594165.app865689.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("net.mivorio.dev594165.app865689.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("net.mivorio.dev594165.app865689.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if(saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev594165.app865689.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("net.mivorio.dev594165.app865689.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("net.mivorio.dev594165.app865689.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFilename = "";
			}
		}
		if(loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev594165.app865689.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("net.mivorio.dev594165.app865689.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("net.mivorio.dev594165.app865689.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("net.mivorio.dev594165.app865689.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}
		if(updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev594165.app865689.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("net.mivorio.dev594165.app865689.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("net.mivorio.dev594165.app865689.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered first, so no result handler runs while the service shuts down.
	 * saveCurrentIfChanged must run before cacheMap is cleared, because it saves that map. The
	 * listeners are detached because the map can stay in the static registry. Once cacheMap is
	 * null, the public delegate methods do nothing.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentIfChanged();
		if(cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}


	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Each start intent must have an action, since getAction() is used without a null check. START
	 * and SET_ITEM only keep the service started. SAVE_CACHE and LOAD_CACHE fall back to
	 * currentFilename when FILENAME is missing. If both are empty, saveCache and loadFile ignore
	 * the request. ONLY_IF_CHANGED skips the save unless a status changed since the last confirmed
	 * save. START_NOT_STICKY keeps the system from restarting the service with a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if(action.equals("net.mivorio.dev594165.app865689.AudioCache.action.START"))
		{
			// nothing to do
		}
		else if(action.equals("net.mivorio.dev594165.app865689.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FILENAME");
			if(filename == null || filename.length() == 0)
			{
				if(currentFilename != null && currentFilename.length() > 0)
				{
					filename = currentFilename;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev594165.app865689.extra.ONLY_IF_CHANGED", false);
			if(!onlyIfChanged || isModifiedSinceSave())
			{
				saveFile(filename);
			}
		}
		else if(action.equals("net.mivorio.dev594165.app865689.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FILENAME");
			if(filename == null || filename.length() == 0)
			{
				if(currentFilename != null && currentFilename.length() > 0)
				{
					filename = currentFilename;
				}
			}
			loadFile(filename);
		}
		else if(action.equals("net.mivorio.dev594165.app865689.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if(action.equals("net.mivorio.dev594165.app865689.AudioCache.action.DOWNLOAD"))
		{
			String url = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("net.mivorio.dev594165.app865689.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev594165.app865689.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev594165.app865689.extra.AUTOPLAY_INTENT");
			download(url, overwrite, autoPlay, autoplayIntent);
		}
		else if(action.equals("net.mivorio.dev594165.app865689.AudioCache.action.DELETE"))
		{
			String url = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FROM_URI");
			deleteFile(url);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the platform call onRebind, not onBind, when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	private static Map<String, AudioCacheMap> sCacheMaps;
	LocalBroadcastManager broadcastManager;
	/**
	 * An empty name means no file has been chosen yet. switchFile then merges the existing entries
	 * into the first file it switches to.
	 */
	private String currentFilename = "";
	/**
	 * The filename whose save is in flight, or "" when none is.
	 */
	private String savingFilename;
	/**
	 * Milliseconds when the saver last confirmed a save of savingFilename.
	 */
	private long lastSavedTime;
	/**
	 * Milliseconds of the latest status change or completed load or merge.
	 */
	private long lastModifiedTime;
	private AudioCacheSaverReceiver saverReceiver;
	private String loadingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * When not empty, the saver receiver loads this file once the running save ends.
	 */
	private String pendingFilename = "";
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * URLs whose download has started but has not ended. It is null when empty.
	 */
	private Set<String> pendingDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Downloads started but not yet ended. The receivers clamp it at 0 before leaving the
	 * foreground.
	 */
	private int activeDownloads;

	/**
	 * Given to every map this service creates or adopts, so deletions the map reports become
	 * DELETED or error broadcasts. It does not change the entry's status itself.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted(String url, final String path, boolean result)
		{
			if(result)
			{
				broadcastDeleted(url, path);
			}
			else
			{
				// cancelled, or deletion didn't work
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * The active map. Its initial value is replaced or reused in onCreate, and it is set to null
	 * in onDestroy.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);


	/**
	 * If set, receives each status after the STATUS_CHANGE broadcast.
	 */
	private StatusListener listener;

	/**
	 * Stamping lastModifiedTime on every change is what lets saveCurrentIfChanged and
	 * ONLY_IF_CHANGED find unsaved work. The state is sent by enum name.
	 */
	private StatusListener statusListener = new StatusListener()
	{
		@Override
		public void onStatus(String url, CacheItem.CacheState state)
		{
			lastModifiedTime = System.currentTimeMillis();


			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("net.mivorio.dev594165.app865689.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("net.mivorio.dev594165.app865689.extra.STATUS", state.name());
			broadcastIntent.putExtra("net.mivorio.dev594165.app865689.extra.FILE", url);
			broadcastManager.sendBroadcast(broadcastIntent);
			if(listener != null)
			{
				listener.onStatus(url, state);
			}
		}
	};

	/**
	 * Handles events from FileDownloader. fileMatches is true when the download was started for
	 * the active cache file. An event is applied to the active map when it matches, or when the
	 * active map already has the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.AUDIO_CACHE_FILENAME");
			boolean fileMatches =  filename != null &&
					filename.equals(currentFilename);

			// A DOWNLOADING event adds the URL to the pending set again, but does not raise
			// activeDownloads.
			if("net.mivorio.dev594165.app865689.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String url = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FROM_URI");
				if(url != null && url.length() > 0)
				{
					if(fileMatches || cacheMap.hasItem(url))
					{
						String path = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.TO_PATH");
						cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADING);
						addPendingDownload(url);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.mivorio.dev594165.app865689.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("net.mivorio.dev594165.app865689.extra.FROM_URI", url);
						broadcastIntent.putExtra("net.mivorio.dev594165.app865689.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			// Marks the entry downloaded, sends any requested autoplay and broadcasts DOWNLOADED.
			// It then lowers the download count if the download was counted.
			if("net.mivorio.dev594165.app865689.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String url = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FROM_URI");
				if(url != null && url.length() > 0)
				{
					if(fileMatches || cacheMap.hasItem(url))
					{
						String path = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.TO_PATH");
						cacheMap.setDownloaded(url, true);
						cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADED);
						boolean play = intent.getBooleanExtra("net.mivorio.dev594165.app865689.extra.AUTOPLAY", false);
						if(play)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev594165.app865689.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException e)
								{
								}
							}
						}
						// pending must be computed before the URL leaves the set. Otherwise
						// isPending would be false and the count would never drop. For example,
						// with one active download the count goes from 1 to 0, and the map is
						// saved and the foreground left.
						boolean pending = fileMatches || isPending(url);
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.mivorio.dev594165.app865689.AudioCache.broadcast.DOWNLOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("net.mivorio.dev594165.app865689.extra.FROM_URI", url);
						broadcastIntent.putExtra("net.mivorio.dev594165.app865689.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(broadcastIntent);
						
						if(pending)
						{
							--activeDownloads;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even when the active map also handled the URL above. When the download
					// belongs to another cache file, the original extras plus KEY and PATH go to
					// AudioCacheUpdater, which records it in that file and answers through
					// AudioCacheUpdaterReceiver.
					if(!fileMatches)
					{
						// File was downloaded, but not for the active cache file
						String filePath = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.TO_PATH");
						if(filename != null && filename.length() > 0 &&
								url != null && url.length() > 0 &&
								filePath != null && filePath.length() > 0)
						{
							Intent updateIntent = new Intent("net.mivorio.dev594165.app865689.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null) updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("net.mivorio.dev594165.app865689.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("net.mivorio.dev594165.app865689.extra.KEY", url);
							updateIntent.putExtra("net.mivorio.dev594165.app865689.extra.PATH", filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if("net.mivorio.dev594165.app865689.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String url = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FROM_URI");
				if(url != null && url.length() > 0)
				{
					if(fileMatches || cacheMap.hasItem(url))
					{
						long bytes = intent.getLongExtra("net.mivorio.dev594165.app865689.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("net.mivorio.dev594165.app865689.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.TO_PATH");

						String displayName = "";
						if(path != null)
						{
							int pos = path.lastIndexOf('/');
							if(pos < 0) pos = path.lastIndexOf('\\');
							if(pos >= 0)
							{
								displayName = path.substring(pos + 1);
							}
							else
							{
								displayName = path;
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(displayName)
								.setProgress((int) totalBytes, (int) bytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if("net.mivorio.dev594165.app865689.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FROM_URI");
				if(url != null && url.length() > 0)
				{
					if(fileMatches || cacheMap.hasItem(url))
					{
						cacheMap.setStatus(url, CacheItem.CacheState.CANCELLED);
						boolean pending = fileMatches || isPending(url);
						if(pending)
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(url);
								if(pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							--activeDownloads;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if("net.mivorio.dev594165.app865689.FileDownloader.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FROM_URI");
				if(url != null && url.length() > 0)
				{
					if(fileMatches || cacheMap.hasItem(url))
					{
						cacheMap.setStatus(url, CacheItem.CacheState.ERROR);
						String message = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.ERROR_MESSAGE");
						if(message != null && message.length() > 0)
						{
							broadcastErrorMessage(url, message);
						}
						else
						{
							broadcastError();
						}
						boolean pending = fileMatches || isPending(url);
						if(pending)
						{
							if(pendingDownloads != null)
							{
								pendingDownloads.remove(url);
								if(pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							--activeDownloads;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on the filename in savingFilename. A result for any other name is ignored. Every
	 * outcome clears savingFilename, so saveCache can start the next save, then starts a waiting
	 * pendingFilename load. Only SAVED advances lastSavedTime, so after CANCELLED or ERROR the map
	 * still counts as modified.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("net.mivorio.dev594165.app865689.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename))
				{
					lastSavedTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("net.mivorio.dev594165.app865689.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("net.mivorio.dev594165.app865689.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					savingFilename = "";
					if(pendingFilename != null && pendingFilename.length() > 0)
					{
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if("net.mivorio.dev594165.app865689.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";
					if(pendingFilename != null && pendingFilename.length() > 0)
					{
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if("net.mivorio.dev594165.app865689.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";
					if(pendingFilename != null && pendingFilename.length() > 0)
					{
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results for both normal loads and MERGE_AND_DELETE merges. Normal results
	 * matter only for the active or loading file; a load for a file that is no longer active is
	 * discarded.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("net.mivorio.dev594165.app865689.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FILENAME");
				if(filename != null && filename.length() > 0)
				{
					boolean merge = intent.getBooleanExtra("net.mivorio.dev594165.app865689.extra.MERGE_AND_DELETE", false);
					if(merge)
					{
						// Merge the loaded cache into the active one, then delete its file
						if(!filename.equals(currentFilename))
						{
							// The merge needs a map registered under the loaded filename; without
							// one nothing happens, not even the LOADED broadcast. The loaded map
							// takes the active entries and becomes active under currentFilename,
							// which does not change. The source file in the app's file directory
							// is then deleted and flagged so mergeFile skips it, its registry
							// entry is dropped, and the map is marked modified so the next save
							// writes the combined contents.
							AudioCacheMap cacheMap = getCacheMap(filename);
							if(cacheMap != null)
							{
								if(cacheMap != null)
								{
									cacheMap.deleteListener = deleteListener;
									cacheMap.statusListener = statusListener;

									if(cacheMap != AudioCacheService.this.cacheMap)
									{
										if(AudioCacheService.this.cacheMap != null)
										{
											// merge contents
											cacheMap.merge(AudioCacheService.this.cacheMap);
										}
									}
									AudioCacheService.this.cacheMap = cacheMap;
									registerCacheMap(currentFilename, AudioCacheService.this.cacheMap);
								}

								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if(file.exists())
								{
									// Delete the file; the result is ignored
									new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public void onResult(boolean result)
										{
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if(filename != null && filename.length() > 0)
								{
									if(sCacheMaps != null)
									{
										sCacheMaps.remove(filename);
									}
								}
								lastModifiedTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else if(filename.equals(currentFilename))
					{
						// Entries recorded while the load ran are merged into the loaded map when
						// it is a different object from the active one. The service then
						// broadcasts LOADED and clears the in-flight marker.
						setCurrentFile(filename, true);
						if(filename.equals(pendingFilename))
						{
							pendingFilename = "";
						}
						lastModifiedTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
					else if(filename.equals(loadingFilename))
					{
						// The dropped load ends too, so the file can be loaded again later.
						loadingFilename = "";
					}
				}
			}
			else if("net.mivorio.dev594165.app865689.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FILENAME");
				if(filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if("net.mivorio.dev594165.app865689.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// A missing merge source is flagged so mergeFile will not try it again. A missing
				// normal file is reported, and the empty map that setCurrentFile created stays
				// active.
				String filename = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("net.mivorio.dev594165.app865689.extra.MERGE_AND_DELETE", false);
				if(merge)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if(filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
			else if("net.mivorio.dev594165.app865689.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// Errors during a merge are not reported. Only the file being loaded produces an
				// error broadcast.
				String filename = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("net.mivorio.dev594165.app865689.extra.MERGE_AND_DELETE", false);
				if(!merge)
				{
					if(filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, started when a download belonged to another cache
	 * file. The URL comes back as KEY. The pending check means a download already counted down by
	 * FileDownloaderReceiver is not counted twice. DOWNLOADED is broadcast on SAVED either way.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("net.mivorio.dev594165.app865689.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.KEY");
				String filePath = null;

				if(key != null && key.length() > 0)
				{
					filePath = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.PATH");
					// The autoplay intent travels in the extras copied into the updater request,
					// so it can be sent once that cache file records the download.
					if(intent.getBooleanExtra("net.mivorio.dev594165.app865689.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev594165.app865689.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException e)
							{
							}
						}
					}
					boolean pending = isPending(key);
					if(pending)
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						broadcastDownloaded(key, filePath);
						--activeDownloads;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, filePath);
					}
				}
			}
			else if("net.mivorio.dev594165.app865689.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// A cancelled or failed update only releases the download count. No broadcast is
				// sent.
				String key = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.KEY");
				if(key != null && key.length() > 0)
				{
					boolean pending = isPending(key);
					if(pending)
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--activeDownloads;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("net.mivorio.dev594165.app865689.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("net.mivorio.dev594165.app865689.extra.KEY");
				if(key != null && key.length() > 0)
				{
					boolean pending = isPending(key);
					if(pending)
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--activeDownloads;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
