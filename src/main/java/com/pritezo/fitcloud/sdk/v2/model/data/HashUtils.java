package com.pritezo.fitcloud.sdk.v2.model.data;

public final class HashUtils {

    /**
     * Integer.hashCode(i) is i itself, so (1, 2, 31) gives (2 + 1) * 31 = 93; overflow wraps
     * silently.
     */
    public static int combineHash(int i, int i2, int i3) {
        return (i2 + Integer.hashCode(i)) * i3;
    }
}
