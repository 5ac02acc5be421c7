/*
 * Single-method callback that receives fetched track info.
 */
package net.mivorio.dev594165.app865689;

/**
 * Receives a track's info on the main thread; a null result means the request failed.
 */
interface TrackInfoCallback {
    void onTrackInfo(FetchResult result);
}
