/*
 * Keeps one atomic counter for the whole process, so codes start at 1 and no two threads get the
 * same code before the int overflows.
 */
package com.mivorio.dev230101.app308461;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, distinct within the process, so PendingIntents that differ only in
 * their extras are not shared.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
