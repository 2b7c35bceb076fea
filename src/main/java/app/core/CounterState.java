/*
 * Keeps one process-wide timestamp and count in static volatile fields, so readers see the latest
 * write. A read followed by a set is two separate steps, not a single one.
 */
package app.core;

public final class CounterState {
    public static final CounterState instance = new CounterState();

    private static volatile long timestamp;
    private static volatile int count;

    private CounterState() { }

    public final long getTimestamp() {
        return timestamp;
    }

    public final int getCount() {
        return count;
    }

    public final void setTimestamp(long value) {
        timestamp = value;
    }

    public final void setCount(int value) {
        count = value;
    }
}
