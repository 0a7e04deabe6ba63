/*
 * Exercises the character cycle a 12-key key steps through on repeated presses: moving forward and
 * back with wrap-around, keeping to a group chosen by a weight table, skipping zero entries, and
 * equality by the set of characters alone.
 */
package com.taltero.mobile.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The toggle cycles behind repeated presses of a 12-key key. */
public class CyclicCharSetTest {

    @Test
    public void nextAndPreviousStepThroughTheCharactersAndWrap() {
        CyclicCharSet set = new CyclicCharSet("あいう");
        // Before any step there is no selection, yet current() already gives the first character;
        // a single next() or previous() is enough to make hasSelection() true.
        assertFalse(set.hasSelection());
        assertEquals('あ', set.current());
        set.next();
        assertEquals('い', set.current());
        set.next();
        // Two more steps from い pass う and wrap back to あ, so the three-character set cycles with
        // period three.
        set.next();
        assertEquals('あ', set.current());
        set.previous();
        assertEquals('う', set.current());
        assertTrue(set.hasSelection());
    }

    @Test
    public void weightsKeepTheCycleInItsGroupAndZeroValuesAreSkipped() {
        // Values and weights run in parallel; the 0 value sits in the weight-0 part. The
        // assertions expect next() to land on ぎ, then wrap to が inside the weight-1 pair, while
        // previous() from index 0 reaches き, skipping the 0 entry.
        CyclicCharSet set = new CyclicCharSet(new int[] {'か', 'き', 0, 'が', 'ぎ'}, new int[] {0, 0, 0, 1, 1}, 3);
        set.next();
        assertEquals('ぎ', set.current());
        set.next();
        assertEquals('が', set.current());
        set.setIndex(0);
        set.previous();
        assertEquals('き', set.current());
        // EMPTY survives next() and still reports 0 as its current character.
        CyclicCharSet.EMPTY.next();
        assertEquals(0, CyclicCharSet.EMPTY.current());
    }

    @Test
    public void setsOfTheSameCharactersAreEqualWhateverTheOrderOrSelection() {
        // The selection is moved on one set only, so equal hashes show that neither order nor
        // selection enters equals or hashCode.
        CyclicCharSet pressed = new CyclicCharSet("あい");
        CyclicCharSet again = new CyclicCharSet("いあ");
        again.next();
        assertEquals(pressed, again);
        assertEquals(pressed.hashCode(), again.hashCode());
        assertNotEquals(pressed, new CyclicCharSet("あう"));
        assertNotEquals(pressed, new CyclicCharSet("あいう"));
    }
}
