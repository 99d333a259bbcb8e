/*
 * Checks that ValueIntIdAllocatorMap hands out ids counting up from 1 in first-seen order, gives a
 * known value its old id again, and maps ids back to values.
 */
package com.dorribex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValueIntIdAllocatorMapTest {

    @Test
    public void assignsIdsFromOneAndLooksUpBothWays() {
        ValueIntIdAllocatorMap<String> map = new ValueIntIdAllocatorMap<>();
        assertEquals(1, map.getIdForValue("a"));
        assertEquals(2, map.getIdForValue("b"));
        assertEquals(1, map.getIdForValue("a"));
        assertEquals("b", map.getValueForId(2));
        // Ids start at 1, so 0 has no value, and 3 has not been handed out yet, so both give null.
        assertNull(map.getValueForId(0));
        assertNull(map.getValueForId(3));
    }
}
