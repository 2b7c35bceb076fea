/*
 * Immutable value object for one programme guide entry: a start stamp, an end stamp and a title.
 * equals and hashCode both use all three fields, so entries with the same times and title count as
 * one in sets and map keys.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class EpgEntry {
    private final long end;
    private final long start;
    private final String title;

    public EpgEntry(long startStamp, long endStamp, String title) {
        this.start = startStamp;
        this.end = endStamp;
        this.title = title;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EpgEntry)) {
            return false;
        }
        EpgEntry epgEntry = (EpgEntry) other;
        return this.start == epgEntry.start && this.end == epgEntry.end && Intrinsics.areEqual(this.title, epgEntry.title);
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
    public int hashCode() {
        // Calls title.hashCode without a null check, so hashing requires a non-null title.
        return (((Long.hashCode(this.start) * 31) + Long.hashCode(this.end)) * 31) + this.title.hashCode();
    }

    @Override
    public String toString() {
        return "Epg(start=" + this.start + ", end=" + this.end + ", title=" + this.title + ")";
    }
}
