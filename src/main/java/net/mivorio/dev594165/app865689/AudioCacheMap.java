/*
 * Holds cache state per url for downloaded tracks and converts it to and from Properties for
 * storage. Writers change entries under the map's lock and notify listeners outside it. Readers
 * get plain values or a copied CacheItem, so no caller holds a live entry. toProperties and
 * fromProperties define the file format that AudioCacheSaver and AudioCacheLoader use.
 */
package net.mivorio.dev594165.app865689;

import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Cache entries keyed by url. Every method is synchronized, since the map is used from the main
 * thread, the cache sync tasks and the helper services' workers. A null url is never stored:
 * lookups answer as for an unknown url and setters ignore it.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String url, String path, boolean result);
	}

	/**
	 * A shared instance without a delete listener, for callers that need a map but have none of
	 * their own.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Volatile so that a listener set on one thread is seen by the worker that reports the next
	 * status.
	 */
	volatile StatusListener statusListener;
	volatile DeleteListener deleteListener;
	private final HashMap<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * Creates an entry with CacheItem's defaults on first use, so every setter except setPosition
	 * can add a url. Callers hold the lock.
	 */
	private CacheItem obtain(String url)
	{
		CacheItem item = items.get(url);
		if(item == null)
		{
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	/**
	 * Copies every entry of other into this map; other's entry wins for the same url. The two
	 * locks are taken one after the other, never both at once.
	 */
	void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> entries;
		synchronized(other)
		{
			// Only references are copied: after a merge both maps point to the same CacheItem
			// objects, so a later change to an entry shows in both.
			entries = new HashMap<>(other.items);
		}
		synchronized(this)
		{
			items.putAll(entries);
		}
	}

	/**
	 * The status listener is called outside the lock, on every call.
	 */
	void setStatus(String url, CacheItem.CacheState state)
	{
		if(url == null) return;
		synchronized(this)
		{
			// setStatus is the only setter that notifies anyone; the path, the downloaded flag and
			// the position change silently.
			obtain(url).state = state;
		}
		StatusListener listener = statusListener;
		if(listener != null)
		{
			listener.onStatus(url, state);
		}
	}

	synchronized void setDownloaded(String url, boolean downloaded)
	{
		if(url != null) obtain(url).downloaded = downloaded;
	}

	synchronized void setPath(String url, String path)
	{
		if(url != null) obtain(url).filename = path;
	}

	synchronized void setPosition(String url, int position)
	{
		// Unlike the other setters, this one never creates an entry, so a position for an unknown
		// url is dropped.
		CacheItem item = url == null ? null : items.get(url);
		if(item != null) item.position = position;
	}

	synchronized boolean hasItem(String url)
	{
		return url != null && items.containsKey(url);
	}

	synchronized boolean isCached(String url)
	{
		CacheItem item = url == null ? null : items.get(url);
		return item != null && item.downloaded;
	}

	synchronized String getPath(String url)
	{
		CacheItem item = url == null ? null : items.get(url);
		// An unknown url gives an empty string instead of null.
		return item != null ? item.filename : "";
	}

	synchronized CacheItem.CacheState getStatus(String url)
	{
		CacheItem item = url == null ? null : items.get(url);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * Returns a copy of the entry, or CacheItem.empty() for an unknown url.
	 */
	synchronized CacheItem getItem(String url)
	{
		CacheItem copy = CacheItem.empty();
		CacheItem item = url == null ? null : items.get(url);
		if(item != null)
		{
			copy.downloaded = item.downloaded;
			copy.filename = item.filename;
			copy.state = item.state;
			copy.position = item.position;
		}
		return copy;
	}

	/**
	 * Android sets java.io.tmpdir to the app's cache folder, so no Context is needed.
	 */
	synchronized String getDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
	}

	/**
	 * The same url always gives the same path; the guessed file name keeps it readable.
	 */
	synchronized String createPath(String url)
	{
		// The hex of the url's hashCode is what keeps apart two urls whose guessed file names are
		// equal.
		return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "-" + URLUtil.guessFileName(url, null, null)).getAbsolutePath();
	}

	/**
	 * One property per entry: url=state|downloaded|position|filename, filename last so that it
	 * may contain '|'.
	 */
	synchronized Properties toProperties()
	{
		Properties properties = new Properties();
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			// Example: a downloaded entry at 5000 ms is stored as DOWNLOADED|true|5000| followed
			// by its path.
			properties.setProperty(entry.getKey(), item.state.name() + "|" + item.downloaded + "|" + item.position + "|" + item.filename);
		}
		return properties;
	}

	/**
	 * Lines that do not parse are skipped. The map returned has no listeners.
	 */
	static AudioCacheMap fromProperties(Properties properties)
	{
		AudioCacheMap cacheMap = new AudioCacheMap(null);
		for(String url : properties.stringPropertyNames())
		{
			// The limit of 4 leaves every '|' after the third one inside the file name; a line
			// with fewer parts is skipped.
			String[] parts = properties.getProperty(url).split("\\|", 4);
			if(parts.length < 4) continue;
			CacheItem item = new CacheItem();
			try
			{
				// An unknown state name or a position that is not a number throws
				// IllegalArgumentException (NumberFormatException extends it), and the entry is
				// dropped.
				item.state = CacheItem.CacheState.valueOf(parts[0]);
				item.position = Integer.parseInt(parts[2]);
			}
			catch(IllegalArgumentException e)
			{
				continue;
			}
			// parseBoolean gives false for anything other than "true" in any case, so a bad flag
			// reads as not downloaded instead of skipping the entry.
			item.downloaded = Boolean.parseBoolean(parts[1]);
			item.filename = parts[3];
			// The new map is not shared yet, but the lock keeps every access to items under it.
			synchronized(cacheMap)
			{
				cacheMap.items.put(url, item);
			}
		}
		return cacheMap;
	}
}
