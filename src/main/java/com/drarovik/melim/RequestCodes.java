package com.drarovik.melim;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out request codes (for PendingIntents), a new one each call.
public final class RequestCodes {

    // Starts above the activity's own fixed request codes.
    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
