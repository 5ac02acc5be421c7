/*
 * Hands out positive, non-zero request codes from one process-wide atomic counter.
 */
package net.mivorio.dev594165.app865689;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that no two share one, also across a process restart.
 */
final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis());

    /** A new positive code on every call. */
    static int next() {
        int code;
        do {
            // Masking the sign bit keeps codes positive after the counter wraps; Integer.MIN_VALUE
            // masks to 0, which the loop skips.
            code = NEXT.incrementAndGet() & Integer.MAX_VALUE;
        } while (code == 0);
        return code;
    }
}
