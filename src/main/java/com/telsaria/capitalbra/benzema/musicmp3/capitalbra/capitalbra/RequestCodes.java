/*
 * A static atomic counter keeps codes distinct across threads within one process: the first call
 * returns 1, and counting restarts with each new process.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that no two of them replace each other.
 */
final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
