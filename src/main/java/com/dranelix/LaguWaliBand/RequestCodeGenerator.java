/*
 * A shared atomic counter starts at 1000, so the first code is 1001 and concurrent calls never get
 * the same code.
 */
package com.dranelix.LaguWaliBand;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents and notifications, a new one for each call.
 */
public class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
