/*
 * Checks TreeMultiMap, which maps each key to a set of values with keys kept in ascending order,
 * using only its public calls. Adding reports whether anything changed, and get hands back a set
 * detached from the map, or an empty one for an absent key. Removing the last value of a key drops
 * the key, and equality and hashing follow content. Each test builds a fresh map, so no state is
 * shared between them.
 */
package com.dorribex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class TreeMultiMapTest {

    /**
     * Builds an unordered set, so comparisons with what get returns ignore order.
     */
    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    public void addGetAndSizes() {
        TreeMultiMap<Integer, String> map = new TreeMultiMap<>();
        assertTrue(map.add(2, "a"));
        // The same pair a second time leaves the set unchanged, so add answers false.
        assertFalse(map.add(2, "a"));
        assertTrue(map.addAll(1, Arrays.asList("b", "c")));
        // An empty collection adds nothing, so key 3 is never created, as the keySet below shows.
        assertFalse(map.addAll(3, Collections.emptyList()));
        // Keys come back in ascending order although 2 was added before 1.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(map.keySet().toArray()));
        assertEquals(set("b", "c"), map.get(1));
        assertTrue(map.get(3).isEmpty());
        // Changing the set that get returned leaves the stored values untouched.
        map.get(1).add("x");
        assertEquals(set("b", "c"), map.get(1));
        // size counts keys (1 and 2), while totalSize counts values (b, c and a), giving 2 and 3.
        assertEquals(2, map.size());
        assertEquals(3, map.totalSize());
        assertTrue(map.containsValue("c"));
    }

    @Test
    public void removalsDropEmptyKeys() {
        TreeMultiMap<Integer, String> map = new TreeMultiMap<>();
        map.add(1, "a");
        map.add(2, "a");
        map.addAll(3, Arrays.asList("b", "c"));
        // removeValue takes a out of the first key holding it, key 1, which then empties and is
        // dropped; key 2 still holds its a.
        assertTrue(map.removeValue("a"));
        assertFalse(map.containsKey(1));
        assertEquals(set("a"), map.get(2));
        // Takes a from key 2, which empties and goes, and b from key 3, leaving only key 3 with c.
        assertTrue(map.removeAllValues(Arrays.asList("a", "b")));
        assertEquals(Collections.singleton(3), map.keySet());
        // Putting an empty set returns the former values and leaves the key out, so the map
        // becomes empty; removing an absent key then gives an empty set rather than null.
        assertEquals(set("c"), map.put(3, new HashSet<>()));
        assertTrue(map.isEmpty());
        assertTrue(map.remove(3).isEmpty());
    }

    @Test
    public void equalMapsAreEqual() {
        TreeMultiMap<Integer, String> a = new TreeMultiMap<>();
        a.addAll(1, Arrays.asList("x", "y"));
        // The copy constructor gives an equal map with an equal hash; a later add to the copy
        // leaves a unchanged, so the two then differ.
        TreeMultiMap<Integer, String> b = new TreeMultiMap<>(a);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        b.add(2, "z");
        assertNotEquals(a, b);
    }
}
