/*
 * Callback for cache status changes, keyed by URL.
 */
package net.mivorio.dev594165.app865689;

/**
 * Told of every status set in an AudioCacheMap, on the thread that set it.
 */
public interface StatusListener
{
	void onStatus(String url, CacheItem.CacheState state);
}
