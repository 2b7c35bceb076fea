/*
 * Immutable playable entry made of title, url, icon, sid, a live flag and an integer num, with
 * value equality over all six fields. A mask constructor lets callers omit num, which then becomes
 * 0.
 */
package app.core;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MediaItem {

    private final String title;
    private final String url;
    private final String icon;
    private final String sid;
    private final boolean live;
    private final int num;

    public final String getIcon() {
        return this.icon;
    }

    public final boolean getLive() {
        return this.live;
    }

    public final int getNum() {
        return this.num;
    }

    public final String getSid() {
        return this.sid;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getUrl() {
        return this.url;
    }

    /**
     * Only bit 32 of mask is read here. When it is set, num is forced to 0 whatever was passed:
     * mask 32 with num 7 stores 0, while mask 0 stores 7. The four strings must still be non-null.
     */
    public MediaItem(String title, String url, String icon, String sid, boolean live, int num, int mask, DefaultConstructorMarker marker) {
        this(title, url, icon, sid, live, (mask & 32) != 0 ? 0 : num);
    }

    /**
     * live and num are primitives and need no null check. The four strings are checked before any
     * field is set.
     */
    public MediaItem(String title, String url, String icon, String sid, boolean live, int num) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(icon, "icon");
        Intrinsics.checkNotNullParameter(sid, "sid");
        this.title = title;
        this.url = url;
        this.icon = icon;
        this.sid = sid;
        this.live = live;
        this.num = num;
    }

    /**
     * Items are equal only when title, url, icon, sid, live and num all match, checked in that
     * order.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof MediaItem)) {
            return false;
        } else {
            MediaItem item = (MediaItem)other;
            if (!Intrinsics.areEqual(this.title, item.title)) {
                return false;
            } else if (!Intrinsics.areEqual(this.url, item.url)) {
                return false;
            } else if (!Intrinsics.areEqual(this.icon, item.icon)) {
                return false;
            } else if (!Intrinsics.areEqual(this.sid, item.sid)) {
                return false;
            } else if (this.live != item.live) {
                return false;
            } else {
                return this.num == item.num;
            }
        }
    }

    /**
     * Boolean.hashCode gives 1231 for true and 1237 for false, so two items that differ only in
     * live get different hashes.
     */
    public int hashCode() {
        return ((((this.title.hashCode() * 31 + this.url.hashCode()) * 31 + this.icon.hashCode()) * 31 + this.sid.hashCode()) * 31 + Boolean.hashCode(this.live)) * 31 + this.num;
    }

    public String toString() {
        return "Media(title=" + this.title + ", url=" + this.url + ", icon=" + this.icon + ", sid=" + this.sid + ", live=" + this.live + ", num=" + this.num + ")";
    }
}
