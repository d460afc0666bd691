/*
 * Starts a new StringBuilder holding the given text, ready for further appends.
 */
package com.pritezo.fitcloud.sdk.v2.dfu;

public final class DfuBuilders {

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }
}
