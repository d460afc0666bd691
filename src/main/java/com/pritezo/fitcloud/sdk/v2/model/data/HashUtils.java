package com.pritezo.fitcloud.sdk.v2.model.data;

public final class HashUtils {

    /**
     * Integer.hashCode(value) is value itself, so (1, 2, 31) gives (2 + 1) * 31 = 93; overflow wraps
     * silently.
     */
    public static int combineHash(int value, int hash, int multiplier) {
        return (hash + Integer.hashCode(value)) * multiplier;
    }
}
