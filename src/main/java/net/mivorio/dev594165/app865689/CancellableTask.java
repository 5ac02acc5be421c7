/*
 * Lets a caller stop a pending track info request before it reports.
 */
package net.mivorio.dev594165.app865689;

/**
 * A track info request the screens can cancel; a cancelled task delivers no callback.
 */
interface CancellableTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
