/*
 * Delivers the result of a tag read to the waiting screen.
 */
package net.mivorio.dev594165.app865689;

/**
 * Receives a file's tags on the main thread; a null result means nothing was read.
 */
interface ExpandCallback {
    void onExpanded(ExpandResult result);
}
