package net.mivorio.dev594165.app865689;

/**
 * Marks a listener for cache events; it declares no methods.
 */
public interface CacheEventListener
{
}
