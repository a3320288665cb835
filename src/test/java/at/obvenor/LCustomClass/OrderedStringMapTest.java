/*
 * Checks that OrderedStringMap keeps every put in order, repeats included.
 */
package at.obvenor.LCustomClass;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class OrderedStringMapTest {
    @Test
    public void keysKeepInsertionOrderAndARepeatedKeyKeepsItsLatestValue() {
        OrderedStringMap map = new OrderedStringMap();
        map.putEntry("b", "1");
        map.putEntry("a", "2");
        map.putEntry("b", "3");
        // The key list keeps both puts of b, while lookup returns the latest value, 3.
        assertEquals(Arrays.asList("b", "a", "b"), map.getKeys());
        assertEquals("3", map.getValue("b"));
        assertEquals("2", map.getValue("a"));
    }
}
