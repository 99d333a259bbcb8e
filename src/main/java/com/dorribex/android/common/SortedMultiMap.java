/*
 * Contract for a map that keeps its keys sorted, by comparator() or in natural order, and holds a
 * set of values under each key, so a value appears at most once per key. size counts keys and
 * totalSize counts values: with a holding {1, 2} and b holding {3}, size is 2 and totalSize is 3.
 */
package com.dorribex.android.common;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/** A map from each key to a set of values, with its keys kept in order. */
public interface SortedMultiMap<K, V> {

    /** Null when the keys are in natural order. */
    Comparator<? super K> comparator();

    /** False when the value was already stored under the key. */
    boolean add(K key, V value);

    /**
     * Adds each value to the key's set; the boolean reports whether the map changed.
     */
    boolean addAll(K key, Collection<? extends V> values);

    void clear();

    boolean containsKey(Object key);

    boolean containsValue(Object value);

    /** A copy of the values stored under the key; empty when it has none. */
    Set<V> get(Object key);

    boolean isEmpty();

    Set<K> keySet();

    /** Removes the value from the first key, in key order, that holds it; true when one held it. */
    boolean removeValue(Object value);

    /**
     * Removes each of the given values from the keys that hold it; the boolean reports whether
     * anything was removed.
     */
    boolean removeAllValues(Collection<?> values);

    /** The number of keys. */
    int size();

    /** The number of values under all keys. */
    int totalSize();

    /**
     * Replaces the whole set under the key and returns the set it held before.
     */
    Set<V> put(K key, Set<V> values);

    void putAll(Map<? extends K, ? extends Set<V>> map);

    /**
     * Removes the key together with all of its values and returns that set.
     */
    Set<V> remove(Object key);

    Set<Map.Entry<K, Set<V>>> entrySet();

    Collection<Set<V>> values();
}
