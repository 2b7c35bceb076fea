/*
 * Keeps a list and a count in static fields, reached through a single shared instance, with no
 * synchronization. setList rejects null, so getList never returns null.
 */
package app.core;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class SessionState {
    public static final SessionState instance = new SessionState();
    /**
     * Starts at 0 until setCount is called.
     */
    private static int count;
    private static List list;

    static {
        // The list starts as the result of CollectionsKt.emptyList() and is replaced through setList.
        List emptyList = CollectionsKt.emptyList();
        list = emptyList;
    }

    private SessionState() {
    }

    public final List getList() {
        return list;
    }

    public final void setList(List newList) {
        Intrinsics.checkNotNullParameter(newList, "<set-?>");
        list = newList;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(int newCount) {
        count = newCount;
    }
}
