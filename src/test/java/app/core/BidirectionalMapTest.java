/*
 * Checks that giving a key in a BidirectionalMap a new value drops the reverse entry of its old
 * one: after a→1 and then a→2, 1 leads nowhere and 2 leads back to a.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BidirectionalMapTest {

    @Test
    public void aKeyGivenANewValueNoLongerLeadsBackFromItsOldOne() {
        BidirectionalMap<String, Integer> map = new BidirectionalMap<>();
        map.put("a", 1);
        map.put("a", 2);
        assertNull(map.reverseMap.get(1));
        assertEquals("a", map.reverseMap.get(2));
    }
}
