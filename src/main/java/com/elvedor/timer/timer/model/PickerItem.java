/*
 * Immutable entry of the time picker: the label shown, the view type TimePickerAdapter switches
 * on, and the number returned when the entry is selected.
 */
package com.elvedor.timer.timer.model;

public class PickerItem {
    private final long value;
    private final String label;
    private final int type;

    public PickerItem(String label, int type, long value) {
        this.label = label;
        this.type = type;
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }
}
