/*
 * Builds time-ordered version 7 UUIDs: 48 bits of Unix milliseconds, then version and variant bits
 * around random bits from a shared SecureRandom.
 */
package com.minonor.client.core;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.UUID;

public final class UuidV7 {
    private static final SecureRandom RANDOM = new SecureRandom();

    private UuidV7() {}

    public static UUID next() {
        long timestamp = Instant.now().toEpochMilli() & 0x0000_ffff_ffff_ffffL;
        long most = (timestamp << 16) | 0x7000L | RANDOM.nextInt(0x1000);
        long least = RANDOM.nextLong() & 0x3fff_ffff_ffff_ffffL | 0x8000_0000_0000_0000L;
        return new UUID(most, least);
    }
}
