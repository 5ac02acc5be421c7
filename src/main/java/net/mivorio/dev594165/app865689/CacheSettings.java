/*
 * Supplies the fixed cache switches the cache code reads: whether the temp root is a writable
 * folder, and constant answers for keeping downloads and for auto-downloading.
 */
package net.mivorio.dev594165.app865689;

import java.io.File;

/**
 * Download cache settings. No caller has a Context, so these are fixed values, not preferences.
 */
public final class CacheSettings
{
	/**
	 * True when the cache root (java.io.tmpdir, the app's cache folder on Android) is a writable
	 * folder.
	 */
	static boolean isCacheAvailable()
	{
		String root = System.getProperty("java.io.tmpdir");
		// A missing property, a plain file or a read-only folder all give false.
		return root != null && new File(root).isDirectory() && new File(root).canWrite();
	}

	/**
	 * Downloaded files are kept; false would clear every downloaded flag at each cache sync.
	 */
	static boolean isKeepDownloaded()
	{
		return true;
	}

	/**
	 * Queued items are not downloaded by the cache sync tasks: those run on a worker thread, while
	 * the download bookkeeping of AudioCacheService is main-thread only.
	 */
	static boolean isAutoDownload()
	{
		return false;
	}
}
