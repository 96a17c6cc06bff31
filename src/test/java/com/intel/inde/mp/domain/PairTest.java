package com.intel.inde.mp.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class PairTest {
    @Test
    public void equalWhenEachSideIsEqualOrBothNull() {
        assertEquals(new Pair<>("a", 1), new Pair<>("a", 1));
        assertEquals(new Pair<>(null, null), new Pair<>(null, null));
        assertEquals(new Pair<>("a", null), new Pair<>("a", null));
        assertNotEquals(new Pair<>("a", null), new Pair<>(null, "a"));
        assertNotEquals(new Pair<>("a", 1), new Pair<>("a", 2));
        assertNotEquals(new Pair<>("a", 1), "(a, 1)");
    }

    @Test
    public void hashFollowsTheSidesAndANullSideAddsNothing() {
        assertEquals("x".hashCode(), new Pair<>(null, "x").hashCode());
        assertEquals("x".hashCode(), new Pair<>("x", null).hashCode());
        assertEquals("a".hashCode() * 31 + "b".hashCode(), new Pair<>("a", "b").hashCode());
        Pair<String, String> pair = new Pair<>("a", "b");
        pair.right = "c";
        assertEquals(new Pair<>("a", "c").hashCode(), pair.hashCode());
    }

    @Test
    public void textShowsBothSidesWithNullForMissing() {
        assertEquals("(a, 1)", new Pair<>("a", 1).toString());
        assertEquals("(NULL, NULL)", new Pair<>(null, null).toString());
    }
}
