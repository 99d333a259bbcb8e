/*
 * A holder that has either one non-null value or none. A single shared instance with a null value
 * stands for every empty Optional, and of rejects null so that null never means anything else.
 */
package com.dorribex.android.common;

import java.util.Objects;

/** A value that may be absent, for code that runs below the API level of java.util.Optional. */
public final class Optional<T> {

    /**
     * One instance serves every type because it holds no value that could have the wrong type.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T mValue;

    private Optional(final T value) {
        mValue = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        // The unchecked cast is sound because EMPTY holds no value of any type.
        return (Optional<T>) EMPTY;
    }

    /** Throws NullPointerException for a null value; use {@link #empty()} for no value. */
    public static <T> Optional<T> of(final T value) {
        return new Optional<>(Objects.requireNonNull(value));
    }
}
