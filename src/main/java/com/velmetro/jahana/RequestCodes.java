package com.velmetro.jahana;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents made for different purposes never match.
 */
public final class RequestCodes {
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return nextCode.getAndIncrement();
    }
}
