/*
 * Stores each key, ordered by a TreeMap comparator or by natural ordering, with a HashSet of
 * distinct values, so one key can hold many values and a value can sit under many keys. All state
 * lives in mMap. getOrCreate makes a key's set when a value is first added, and the removal
 * methods drop a key once its set empties, so this class's own mutators never leave an empty set
 * stored. Single-key reads return copies, while entrySet and values wrap the live TreeMap views,
 * letting removals through but not in-place edits of stored sets.
 */
package com.dorribex.android.common;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/** A {@link SortedMultiMap} backed by {@link TreeMap}. */
public class TreeMultiMap<K, V> implements SortedMultiMap<K, V>, Serializable {

    /**
     * Maps each key to a HashSet owned here; put and addAll copy the caller's values instead of
     * keeping the caller's set.
     */
    private final TreeMap<K, Set<V>> mMap;

    /**
     * Uses the keys' natural ordering, so keys must be Comparable to one another.
     */
    public TreeMultiMap() {
        mMap = new TreeMap<>();
    }

    public TreeMultiMap(final Comparator<? super K> comparator) {
        mMap = new TreeMap<>(comparator);
    }

    /**
     * Always uses natural ordering, whatever order the source had. Keys whose set is null or empty
     * are skipped by addAll, so they do not appear here.
     */
    public TreeMultiMap(final Map<? extends K, ? extends Set<? extends V>> map) {
        this();
        for (final K key : map.keySet()) {
            addAll(key, map.get(key));
        }
    }

    /**
     * Keeps the source's comparator so key order matches the source, and copies each key's values
     * through addAll.
     */
    public TreeMultiMap(final SortedMultiMap<K, ? extends V> map) {
        this(map.comparator());
        for (final K key : map.keySet()) {
            addAll(key, map.get(key));
        }
    }

    @Override
    public Comparator<? super K> comparator() {
        return mMap.comparator();
    }

    /**
     * Returns the live stored set for the key, storing a new empty HashSet on first use. Callers
     * add to it at once, so no empty set stays behind. Using the map itself as a key throws
     * IllegalArgumentException.
     */
    private Collection<V> getOrCreate(final K key) {
        if (this == key) {
            throw new IllegalArgumentException();
        }

        Set<V> set = mMap.get(key);
        if (set == null) {
            set = new HashSet<>();
            mMap.put(key, set);
        }

        return set;
    }

    @Override
    public boolean add(final K key, final V value) {
        // Returns false when the value was already under this key. Either way, the key is present
        // after the call.
        return getOrCreate(key).add(value);
    }

    @Override
    public boolean addAll(final K key, final Collection<? extends V> values) {
        // Checked before getOrCreate so that a null or empty collection never creates a key with
        // an empty set.
        if (values == null || values.isEmpty()) {
            return false;
        }
        return getOrCreate(key).addAll(values);
    }

    @Override
    public void clear() {
        mMap.clear();
    }

    @Override
    public boolean containsKey(final Object key) {
        return mMap.containsKey(key);
    }

    @Override
    public boolean containsValue(final Object value) {
        // Scans every key's set, so the cost grows with the number of keys.
        for (final Collection<V> values : mMap.values()) {
            if (values.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a copy, so changes to the result leave the map untouched. A missing key yields a new
     * empty set rather than null.
     */
    @Override
    public Set<V> get(final Object key) {
        final Set<V> ret = mMap.get(key);
        if (ret == null) {
            return new HashSet<>();
        }
        return new HashSet<>(ret);
    }

    @Override
    public boolean isEmpty() {
        return mMap.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        // This is the live TreeMap key view, so removing a key through it drops that key's whole
        // set.
        return mMap.keySet();
    }

    /**
     * Walks keys in sorted order, removes the value only from the first set holding it, and then
     * stops. For example, with a→{1} and b→{1}, removeValue(1) drops key a, because its set became
     * empty, and leaves b→{1}.
     */
    @Override
    public boolean removeValue(final Object value) {
        final Iterator<Set<V>> iter = mMap.values().iterator();
        while (iter.hasNext()) {
            final Set<V> values = iter.next();
            if (values.remove(value)) {
                if (values.isEmpty()) {
                    iter.remove();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike removeValue, removes the values from every key's set, drops keys left empty, and
     * reports whether any set changed.
     */
    @Override
    public boolean removeAllValues(final Collection<?> values) {
        final Iterator<Set<V>> iter = mMap.values().iterator();
        boolean modified = false;
        while (iter.hasNext()) {
            final Set<V> items = iter.next();
            if (items.removeAll(values)) {
                modified = true;
                if (items.isEmpty()) {
                    iter.remove();
                }
            }
        }
        return modified;
    }

    @Override
    public int size() {
        // Counts keys, not values; totalSize counts values.
        return mMap.size();
    }

    /**
     * Adds each set size in long arithmetic so the sum cannot wrap, and clamps once it would pass
     * Integer.MAX_VALUE. For example, a running total of 2147483000 plus a set of 1000 returns
     * 2147483647.
     */
    @Override
    public int totalSize() {
        int total = 0;
        for (final Collection<V> items : mMap.values()) {
            final long itemSize = items.size();
            if (total + itemSize > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            total += itemSize;
        }
        return total;
    }

    /**
     * A null set throws NullPointerException, and an empty set removes the key instead of being
     * stored. Otherwise the set is copied, so later edits to the caller's set do not reach the
     * map. The previous stored set is returned, or null if the key was absent.
     */
    @Override
    public Set<V> put(final K key, final Set<V> values) {
        if (Objects.requireNonNull(values).isEmpty()) {
            return mMap.remove(key);
        }
        return mMap.put(key, new HashSet<>(values));
    }

    /**
     * Replaces rather than merges: put swaps out each key's existing set, and an empty source set
     * removes the key.
     */
    @Override
    public void putAll(final Map<? extends K, ? extends Set<V>> map) {
        for (final K key : map.keySet()) {
            put(key, map.get(key));
        }
    }

    @Override
    public Set<V> remove(final Object key) {
        // Returns the removed set itself, not a copy, or a new empty set when the key was absent,
        // so the result is never null.
        final Set<V> value = mMap.remove(key);
        if (value == null) {
            return new HashSet<>();
        }
        return value;
    }

    @Override
    public boolean equals(final Object obj) {
        // Only another TreeMultiMap can be equal, and the two are compared by the key-to-set
        // entries of their backing maps.
        return obj instanceof TreeMultiMap && mMap.equals(((TreeMultiMap<?, ?>) obj).mMap);
    }

    @Override
    public int hashCode() {
        return mMap.hashCode();
    }

    @Override
    public String toString() {
        return mMap.toString();
    }

    @Override
    public Set<Map.Entry<K, Set<V>>> entrySet() {
        // Wraps the live entry set: entries can be removed or cleared, adding throws, and each
        // entry's value is handed out as a copy.
        return unmodifiableValueEntrySet(mMap.entrySet());
    }

    private static <T, U>
    Set<Map.Entry<T, Set<U>>> unmodifiableValueEntrySet(
            final Set<Map.Entry<T, Set<U>>> entrySet) {

        return new Set<Map.Entry<T, Set<U>>>() {

            // Adding entries is refused; new keys must go through add, addAll or put.
            @Override
            public boolean add(final Map.Entry<T, Set<U>> object) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean addAll(final Collection<? extends Map.Entry<T, Set<U>>> collection) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void clear() {
                entrySet.clear();
            }

            @Override
            public boolean contains(final Object object) {
                return entrySet.contains(object);
            }

            @Override
            public boolean containsAll(final Collection<?> collection) {
                return entrySet.containsAll(collection);
            }

            @Override
            public boolean isEmpty() {
                return entrySet.isEmpty();
            }

            @Override
            public Iterator<Map.Entry<T, Set<U>>> iterator() {
                final Iterator<Map.Entry<T, Set<U>>> iter = entrySet.iterator();
                return new Iterator<Map.Entry<T, Set<U>>>() {

                    @Override
                    public boolean hasNext() {
                        return iter.hasNext();
                    }

                    @Override
                    public Map.Entry<T, Set<U>> next() {
                        final Map.Entry<T, Set<U>> entry = iter.next();
                        return new Map.Entry<T, Set<U>>() {

                            @Override
                            public T getKey() {
                                return entry.getKey();
                            }

                            @Override
                            public Set<U> getValue() {
                                // Returns a copy, so editing the returned set leaves the stored
                                // one unchanged.
                                final Set<U> value = entry.getValue();
                                if (value == null) {
                                    return new HashSet<>();
                                }
                                return new HashSet<>(value);
                            }

                            @Override
                            public Set<U> setValue(Set<U> object) {
                                // Rejects null or empty sets so that an entry never holds an empty
                                // set, and stores a copy of the given set.
                                if (object == null || object.isEmpty()) {
                                    throw new IllegalArgumentException();
                                }
                                return entry.setValue(new HashSet<>(object));
                            }
                        };
                    }

                    @Override
                    public void remove() {
                        // Removes the current entry, key and set together, from the backing
                        // TreeMap.
                        iter.remove();
                    }
                };
            }

            @Override
            public boolean remove(final Object object) {
                return entrySet.remove(object);
            }

            @Override
            public boolean removeAll(final Collection<?> collection) {
                return entrySet.removeAll(collection);
            }

            @Override
            public boolean retainAll(final Collection<?> collection) {
                return entrySet.retainAll(collection);
            }

            @Override
            public int size() {
                return entrySet.size();
            }

            @Override
            public Object[] toArray() {
                return entrySet.toArray();
            }

            @Override
            public <V> V[] toArray(V[] array) {
                return entrySet.toArray(array);
            }

            @Override
            public boolean equals(final Object obj) {
                return entrySet.equals(obj);
            }

            @Override
            public int hashCode() {
                return entrySet.hashCode();
            }

            @Override
            public String toString() {
                return entrySet.toString();
            }
        };
    }

    @Override
    public Collection<Set<V>> values() {
        // Wraps the live values view. Each set yielded by the iterator is an unmodifiable view of
        // the stored set, so it reflects later changes to the map but cannot be edited through it.
        return unmodifiableItemsCollection(mMap.values());
    }

    private static <T>
    Collection<Set<T>> unmodifiableItemsCollection(final Collection<Set<T>> items) {
        return new Collection<Set<T>>() {

            @Override
            public boolean add(final Set<T> object) {
                return items.add(object);
            }

            @Override
            public boolean addAll(final Collection<? extends Set<T>> collection) {
                return items.addAll(collection);
            }

            @Override
            public void clear() {
                items.clear();
            }

            @Override
            public boolean contains(final Object object) {
                return items.contains(object);
            }

            @Override
            public boolean containsAll(final Collection<?> collection) {
                return items.containsAll(collection);
            }

            @Override
            public boolean isEmpty() {
                return items.isEmpty();
            }

            @Override
            public Iterator<Set<T>> iterator() {
                final Iterator<Set<T>> iter = items.iterator();
                return new Iterator<Set<T>>() {

                    @Override
                    public boolean hasNext() {
                        return iter.hasNext();
                    }

                    @Override
                    public Set<T> next() {
                        return Collections.unmodifiableSet(iter.next());
                    }

                    @Override
                    public void remove() {
                        // Removes the whole key whose set was returned last.
                        iter.remove();
                    }
                };
            }

            @Override
            public boolean remove(Object object) {
                // Removal and bulk operations pass through to the TreeMap values view, which
                // matches sets by equality and removes the key holding a matching set.
                return items.remove(object);
            }

            @Override
            public boolean removeAll(Collection<?> collection) {
                return items.removeAll(collection);
            }

            @Override
            public boolean retainAll(Collection<?> collection) {
                return items.retainAll(collection);
            }

            @Override
            public int size() {
                return items.size();
            }

            @Override
            public Object[] toArray() {
                return items.toArray();
            }

            @Override
            public <U> U[] toArray(U[] array) {
                return items.toArray(array);
            }

            @Override
            public boolean equals(final Object obj) {
                return items.equals(obj);
            }

            @Override
            public int hashCode() {
                return items.hashCode();
            }

            @Override
            public String toString() {
                return items.toString();
            }
        };
    }
}
