/*
 * Counts up atomically from 1000, so the first id is 1001 and no two calls in one process get the
 * same value, whichever thread makes them.
 */
package com.mivorio.dev702461.app843920;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new id on every call, for request codes and notifications.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
