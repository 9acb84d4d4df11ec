/*
 * Checks the picker's mark table by its count, sample entries and index lookup.
 */
package com.elvedor.timer.timer.j;

import com.elvedor.timer.timer.model.PickerItem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The picker's marks: 5 s steps for a minute, 15 s steps to five minutes, then 30 s steps. */
public class TickMarksTest {

    private static String mark(int index) {
        PickerItem item = TickMarks.MARKS.get(index);
        return item.getValue() + "|" + item.getLabel() + "|" + item.getType();
    }

    @Test
    public void stepsLabelsAndTypes() {
        // Twelve 5 s steps reach index 12, and sixteen 15 s steps reach 5 min at index 28. Then
        // 188 steps of 30 s reach 99 min at index 216.
        assertEquals(217, TickMarks.MARKS.size());
        assertEquals("0|0|0", mark(0));
        assertEquals("5000| |2", mark(1));
        assertEquals("30000|½|1", mark(6));
        assertEquals("60000|1|0", mark(12));
        assertEquals("75000| |2", mark(13));
        assertEquals("90000| |1", mark(14));
        assertEquals("300000|5|0", mark(28));
        assertEquals("330000| |1", mark(29));
        assertEquals("5940000|99|0", mark(216));
    }

    @Test
    public void findIndexMatchesExactlyOrFallsBackToTheStart() {
        // 120000 is four 15 s steps past index 12. 7000 is not a mark, so the lookup gives 0.
        assertEquals(16, TickMarks.findIndex(120000));
        assertEquals(29, TickMarks.findIndex(330000));
        assertEquals(0, TickMarks.findIndex(7000));
    }
}
