package com.mellazo.ahmeddeedat;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that PendingIntents made one after another do not replace each other.
 */
class IdGenerator {
    /**
     * Starts from the clock's low 24 bits, so codes of a new process likely differ from the last
     * one's.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFFF));

    static int next() {
        return lastId.incrementAndGet();
    }
}
