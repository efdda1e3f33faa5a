package com.torlelor.SnoreSounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new number on each call, e.g. for PendingIntent request codes.
 */
final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int nextId() {
        // Starts at 1 and goes negative after Integer.MAX_VALUE calls, as AtomicInteger wraps
        // around.
        return nextId.getAndIncrement();
    }
}
