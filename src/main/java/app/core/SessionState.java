package app.core;

import C0.j_2;

import N0.d_2;

import java.util.List;

public final class SessionState {
    public static final SessionState instance = new SessionState();
    /**
     * Static state shared by the whole process. count starts at 0.
     */
    private static int count;
    private static List list;

    static {
        // The list starts as the result of j_2.c() and is replaced through setList.
        List emptyList = j_2.c();
        list = emptyList;
    }

    private SessionState() {
    }

    public final List getList() {
        return list;
    }

    public final void setList(List newList) {
        d_2.e(newList, "<set-?>");
        list = newList;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(int newCount) {
        count = newCount;
    }
}
