package com.fenrevio.KicauLovebirdOffline;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, so that no two pending requests replace each other. */
public class IdGenerator {
    // Seeded from the clock, so a restarted process does not hand out the codes of PendingIntents
    // an earlier process left pending.
    private static final AtomicInteger lastId =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x3fffffff));

    public static int next() {
        return lastId.incrementAndGet();
    }
}
