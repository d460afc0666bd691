/*
 * Appends an int and a separator to a builder, then returns the builder's whole text.
 */
package com.pritezo.fitcloud.sdk.v2.dfu;

public final class DfuStrings {

    public static String appendAndGet(StringBuilder builder, int value, char separator) {
        return builder.append(value).append(separator).toString();
    }
}
