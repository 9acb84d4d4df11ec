/*
 * Precomputes an ascending list of picker positions in milliseconds and a matching list of
 * labelled marks, and maps a millisecond value back to its position index. There are 12
 * five-second steps over the first minute, 16 quarter-minute steps up to five minutes, then 189
 * half-minute steps, giving 217 positions from 0 to 5,940,000 ms (99 minutes).
 */
package com.elvedor.timer.timer.j;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.elvedor.timer.timer.model.PickerItem;

public class TickMarks {
    private static final long minuteMillis = TimeUnit.MINUTES.toMillis(1);
    private static final long halfMinuteMillis = minuteMillis / 2;
    private static final long quarterMinuteMillis = minuteMillis / 4;
    /**
     * 60000 / 12 = 5000 ms.
     */
    private static final long fiveSecondMillis = minuteMillis / 12;
    /**
     * Must stay above MARKS, because static fields initialize in textual order and buildMarks
     * reads positions.
     */
    private static final List<Long> positions = buildPositions();
    public static final List<PickerItem> MARKS = buildMarks();

    private static List<Long> buildPositions() {
        List<Long> positions = new ArrayList<>();

        long pos = 0;

        // First minute in five-second steps.
        for (int i = 0; i < 12; i++) {
            positions.add(pos);
            pos = pos + fiveSecondMillis;
        }

        // Next four minutes in quarter-minute steps.
        for (int i = 0; i < 16; i++) {
            positions.add(pos);
            pos = pos + quarterMinuteMillis;
        }

        // The rest in half-minute steps.
        for (int i = 0; i <= 188; i++) {
            positions.add(pos);
            pos = pos + halfMinuteMillis;
        }

        return positions;
    }

    private static List<PickerItem> buildMarks() {
        List<PickerItem> marks = new ArrayList<>(positions.size());

        for (Long position : positions) {
            int type;
            String label = " ";

            // Whole minutes get type 0 and their minute number as label, for example 120000 → "2"
            // and 0 → "0".
            if (position % minuteMillis == 0) {
                type = 0;
                label = position / minuteMillis + "";
            } else if (position % halfMinuteMillis == 0) {
                type = 1;
                if (position == halfMinuteMillis) {
                    label = "½";
                }
            } else {
                type = 2;
            }

            PickerItem item = new PickerItem(label, type, position);
            marks.add(item);
        }

        return marks;
    }

    public static int findIndex(long value) {
        // binarySearch relies on positions being ascending, which the build loops ensure. A value
        // not exactly on a mark, such as 7000, returns 0, the same as the first mark.
        int index = Collections.binarySearch(positions, value);
        if (index < 0) {
            return 0;
        }

        return index;
    }
}
