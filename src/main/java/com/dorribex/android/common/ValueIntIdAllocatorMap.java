package com.dorribex.android.common;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Objects;

/**
 * A map that supports value to id or id to value lookups and assigns unique identifiers to each
 * unique value for later lookup.
 *
 * Identifiers are assigned starting from one and incrementing in natural order. Zero is never
 * used.
 */
public class ValueIntIdAllocatorMap<E> {
    /**
     * Both maps are always updated together. Entries are never removed, so an id is never reused.
     */
    private final HashMap<E, Integer> mValuesToIds = new HashMap<>();

    private final SparseArray<E> mIdsToValues = new SparseArray<>();

    private int mNextId = /* skip 0 */ 1;

    /**
     * Gets the id associated with a given value.
     * If the value did not previously exist then assigns an id to it.
     *
     * @param value The value, must not be null.
     * @return The associated id, never 0.
     */
    public int getIdForValue(final E value) {
        Objects.requireNonNull(value);

        final Integer existingId = mValuesToIds.get(value);
        if (existingId != null) {
            return existingId;
        }

        // The first new value gets 1 and the next gets 2. Asking again for the first value returns
        // 1.
        final int id = mNextId++;
        mValuesToIds.put(value, id);
        mIdsToValues.put(id, value);
        return id;
    }

    /**
     * Gets the value associated with a given id.
     *
     * @param id The id.
     * @return The associated value, or null if not found.
     */
    public E getValueForId(final int id) {
        // Unknown ids, including 0, return null.
        return mIdsToValues.get(id);
    }
}
