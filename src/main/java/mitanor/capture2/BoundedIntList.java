/*
 * Collects ints in an array that starts at 64 slots and doubles when full. Once MAX_COUNT * 3 =
 * 1200 values are stored, further adds are silently dropped. toArray returns a copy trimmed to
 * size.
 */
package mitanor.capture2;

import java.util.Arrays;

public final class BoundedIntList {
    private static final int MAX_COUNT = 400;
    public int[] values = new int[64];
    public int size;

    public void add(int value) {
        if (size >= MAX_COUNT * 3) return;
        if (size == values.length) values = Arrays.copyOf(values, values.length * 2);
        values[size++] = value;
    }

    public int[] toArray() {
        return Arrays.copyOf(values, size);
    }
}
