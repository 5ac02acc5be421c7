/*
 * Holds the cache record for one url: its file path, its download flag, its last state and a
 * stored playback position. Each has a default, so a fresh item can be used at once.
 */
package net.mivorio.dev594165.app865689;

/**
 * One entry of an AudioCacheMap: where the file of a url is kept, whether it is completely
 * downloaded, and the last state set for it.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	/**
	 * True when the file at filename is a finished download.
	 */
	public boolean downloaded;
	/**
	 * Absolute path of the file; never null.
	 */
	public String filename = "";
	/**
	 * A new item starts in NONE.
	 */
	public CacheState state = CacheState.NONE;
	/**
	 * Stored playback position; 0 is the start.
	 */
	int position;

	/**
	 * Returns a new item with the defaults, never a shared instance.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
