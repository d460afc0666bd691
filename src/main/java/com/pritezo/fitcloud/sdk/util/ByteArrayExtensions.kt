package com.pritezo.fitcloud.sdk.util

/**
 * The array itself when it has exactly [length] bytes, else null.
 */
fun ByteArray?.matchOrNull(length: Int): ByteArray? = this?.takeIf { it.size == length }

/**
 * The array itself when it has exactly [length] bytes, else a zero-filled array of [length].
 */
fun ByteArray?.matchOrDefault(length: Int): ByteArray = matchOrNull(length) ?: ByteArray(length)

/**
 * A copy widened to [size] bytes, padded with zeros at the end.
 */
fun increaseSizeTo(bytes: ByteArray, size: Int): ByteArray = bytes.copyOf(size)

/**
 * A copy cut down to its first [size] bytes.
 */
fun reduceSizeTo(bytes: ByteArray, size: Int): ByteArray = bytes.copyOf(size)
