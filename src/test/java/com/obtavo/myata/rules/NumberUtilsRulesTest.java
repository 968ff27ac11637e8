/*
 * Checks NumberUtils.minus for Integer and Double operands: a null operand counts as absent, so
 * the other one is returned (negated when it is the one subtracted), and two nulls give null.
 */
package com.obtavo.myata.rules;

import com.obtavo.myata.util.NumberUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** NumberUtils.minus, as VkNetworking.getComments counts the comments left: a null operand is absent. */
public class NumberUtilsRulesTest {

    @Test
    public void minusTakesNullAsAbsent() {
        assertEquals(Integer.valueOf(-3), NumberUtils.minus(null, Integer.valueOf(3)));
        assertEquals(Integer.valueOf(3), NumberUtils.minus(Integer.valueOf(3), null));
        assertNull(NumberUtils.minus((Integer) null, (Integer) null));
        assertNull(NumberUtils.minus((Double) null, (Double) null));
    }
}
