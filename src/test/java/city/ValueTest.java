/*
 * Checks Value's tagged-array helpers, its integer operations and comparisons, and how a Condition
 * chain picks one branch.
 */
package city;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ValueTest {

    @Test
    public void taggedArraysAreIndexedByRowAndItemAndKeepEscapedBytes() {
        // Two header bytes plus six items of two bytes each give 14; item (1,1) is 1*3+1 = 4, and
        // item 4 lies in row 4/3 = 1.
        byte[] a = Value.array(2, 3, new byte[] {'-'});        // 2 rows of 3 items
        assertEquals(2 + 2 * 3 * 2, a.length);
        assertEquals(2, Value.nrow(a));
        assertEquals(6, Value.nitem(a));
        assertEquals(4, Value.index(a, 1, 1));
        assertEquals(1, Value.rown(a, 4));
        a = Value.set(a, 4, new byte[] {12, 0, 'z'});            // an escaped 0 is data, not a tag
        assertEquals(6, Value.nitem(a));
        assertArrayEquals(new byte[] {12, 0, 'z'}, Value.get(a, 4));
        // setitem copies item 4 of a, escape bytes and all, into item 0 of a one-item array.
        byte[] b = Value.setitem(Value.array(1, 1, new byte[] {'q'}), 0, a, 4);
        assertArrayEquals(new byte[] {12, 0, 'z'}, Value.get(b, 0));
        // Reading past item 5 throws with the index in the message; an array with no rows throws
        // with its size as [0,3].
        try {
            Value.get(a, 6);
            fail("past the last item");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("6"));
        }
        try {
            Value.array(0, 3, new byte[0]);
            fail("no rows");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("[0,3]"));
        }
    }

    @Test
    public void intOpIsBitwiseForIntegersAndArithmeticForValues() {
        // Op 0 gives 5|3 = 7 bitwise and 5+3 = 8 as a value; op 1 gives 4 bitwise and 5-3 = 2 as a
        // value; op 6 gives 15.
        assertEquals(7, Value.intOp(0, 5, 3, true));
        assertEquals(8, Value.intOp(0, 5, 3, false));
        assertEquals(4, Value.intOp(1, 5, 3, true));
        assertEquals(2, Value.intOp(1, 5, 3, false));
        assertEquals(15, Value.intOp(6, 5, 3, false));
        assertEquals(2, Value.intOp(8, 5, 3, false));
        assertEquals(3, Value.intOp(9, 5, 3, false));
        try {
            // Op 7 with a zero divisor throws ArithmeticException.
            Value.intOp(7, 5, 0, false);
            fail("division by zero");
        } catch (ArithmeticException e) {
            // the script engine reports it
        }
        // The instance form adds 1 to the number in the text "41", leaving "42".
        Value v = new Value("41");
        v.intOp(0, 1);
        assertEquals("42", v.toString());
    }

    @Test
    public void valuesCompareAsNumbersOrBytesAndEmptyIsNotZero() {
        // 5 matches the text "5" but not "05", so text with a leading zero is a different value.
        assertTrue(new Value(5).equals(new Value("5")));
        assertFalse(new Value(5).equals(new Value("05")));
        // An empty value reads as 0 yet stays empty, while a real 0 is not empty. Text that is not
        // a number compares unequal to 0, although getInt on it throws.
        Value empty = new Value(new byte[0]);
        assertTrue(empty.isEmpty());
        assertEquals(0, empty.getInt());
        assertTrue(empty.isEmpty());
        assertFalse(new Value(0).isEmpty());
        assertFalse(new Value("abc").isEq(0));
        try {
            new Value("abc").getInt();
            fail("not a number");
        } catch (NumberFormatException e) {
            // the script engine reports it
        }
    }

    @Test
    public void anIfChainTakesTheFirstTrueBranchOnly() {
        // An else-if or else branch is true only if no earlier branch was. The first true else-if
        // wins, later else-ifs and the else stay false, a lone else after a false if is true, and
        // a true if blocks everything that follows.
        Condition c = new Condition(false);
        c.setElseIf(false);
        assertFalse(c.isTrue());
        c.setElseIf(true);
        assertTrue(c.isTrue());
        c.setElseIf(true);
        assertFalse(c.isTrue());
        c.setElse();
        assertFalse(c.isTrue());
        Condition d = new Condition(false);
        d.setElse();
        assertTrue(d.isTrue());
        Condition e = new Condition(true);
        e.setElseIf(true);
        assertFalse(e.isTrue());
    }
}
