/*
 * Holds one immutable programme-guide entry with a start, an end and a title, compared by value
 * over all three fields.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class EpgItem {
    private final long end;
    private final long start;
    private final String title;

    /**
     * A null title throws at construction. The code does not check that start is before end.
     */
    public EpgItem(long start, long end, String title) {
        Intrinsics.checkNotNullParameter(title, "title");
        this.start = start;
        this.end = end;
        this.title = title;
    }

    public final long getEnd() {
        return this.end;
    }

    public final long getStart() {
        return this.start;
    }

    public final String getTitle() {
        return this.title;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EpgItem)) {
            return false;
        }
        EpgItem epgItem = (EpgItem) other;
        if (this.start != epgItem.start) {
            return false;
        }
        if (this.end != epgItem.end) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, epgItem.title)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares, with 31 as the multiplier, so equal
        // items hash alike.
        return (((Long.hashCode(this.start) * 31) + Long.hashCode(this.end)) * 31) + this.title.hashCode();
    }

    @Override
    public String toString() {
        // The text starts with "Epg(", not the class name.
        return "Epg(start=" + this.start + ", end=" + this.end + ", title=" + this.title + ')';
    }
}
