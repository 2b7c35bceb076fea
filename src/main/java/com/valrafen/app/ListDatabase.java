/*
 * Caches playlist categories and items in a local SQLite database, keyed by a playlist id and a
 * kind string. A single process-wide instance is created lazily through Companion.obtain using the
 * application context. saveLists rewrites one (pl, kind) pair in both list tables and stamps the
 * meta table with the save time and an extra string. loadLists reads that stamp first, so a pair
 * that was never saved returns null while a pair saved with empty lists returns two empty lists.
 * pruneExcept and clearAll remove cached data for many playlists at once.
 */
package com.valrafen.app;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.core.Category;
import app.core.ListItem;

public final class ListDatabase extends SQLiteOpenHelper {
    /**
     * Volatile so a thread reading it outside the lock in obtain sees a fully constructed helper,
     * which double-checked locking depends on.
     */
    private static volatile ListDatabase instance;
    public static final Companion2 Companion = new Companion2((DefaultConstructorMarker) null);

    public static final class Companion2 {
        private Companion2() {
        }

        public Companion2(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * The first read skips locking on the common path; the second read inside the lock stops
         * two threads racing on the first call from each building a helper. Only the application
         * context is kept, so a passed Activity is not held by the singleton.
         */
        public final ListDatabase obtain(Context c) {
            ListDatabase listDatabase = ListDatabase.getInstance();
            if (listDatabase == null) {
                synchronized (this) {
                    listDatabase = ListDatabase.getInstance();
                    if (listDatabase == null) {
                        Context applicationContext = c.getApplicationContext();
                        listDatabase = new ListDatabase(applicationContext, null);
                        ListDatabase.setInstance(listDatabase);
                    }
                }
            }
            return listDatabase;
        }
    }

    private ListDatabase(Context ctx) {
        // Version 1 of the schema; raising this number makes the platform call onUpgrade, which
        // discards all stored rows.
        super(ctx, "v4k_lists.db", null, 1);
    }

    public ListDatabase(Context ctx, DefaultConstructorMarker marker) {
        this(ctx);
    }

    public static final ListDatabase getInstance() {
        return instance;
    }

    public static final void setInstance(ListDatabase db) {
        instance = db;
    }

    public void onCreate(SQLiteDatabase db) {
        // The ord columns record each row's position in the saved list, and the indexes cover the
        // pl and kind filters with ord ordering that every list query uses.
        db.execSQL("CREATE TABLE items(pl TEXT, kind TEXT, k TEXT, id TEXT, name TEXT, cat TEXT, icon TEXT, url TEXT, num INTEGER, info TEXT, ext TEXT, epg TEXT, ord INTEGER)");
        db.execSQL("CREATE INDEX ix_items ON items(pl, kind, ord)");
        db.execSQL("CREATE TABLE cats(pl TEXT, kind TEXT, id TEXT, name TEXT, ord INTEGER)");
        db.execSQL("CREATE INDEX ix_cats ON cats(pl, kind, ord)");
        // The (pl, kind) primary key lets INSERT OR REPLACE in saveLists keep exactly one stamp
        // per pair.
        db.execSQL("CREATE TABLE meta(pl TEXT, kind TEXT, ts INTEGER, extra TEXT, PRIMARY KEY(pl, kind))");
    }

    /**
     * Any version change drops and recreates all three tables; nothing is migrated.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS items");
        db.execSQL("DROP TABLE IF EXISTS cats");
        db.execSQL("DROP TABLE IF EXISTS meta");
        onCreate(db);
    }

    // Returns null when nothing has been stored for this playlist and kind yet.
    public final Pair<List<Category>, List<ListItem>> loadLists(String pl, String kind, Function2<? super ListItem, ? super String, Unit> onEpg) {
        // getTimestamp returns 0 when no meta row exists, which is how an unsaved pair is told
        // apart from a saved empty one.
        if (getTimestamp(pl, kind) == 0L) {
            return null;
        }
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<Category> cats = new ArrayList<>();
        try (Cursor it = db.rawQuery("SELECT id,name FROM cats WHERE pl=? AND kind=? ORDER BY ord", new String[]{pl, kind})) {
            while (it.moveToNext()) {
                String id = it.getString(0);
                // Null columns become empty strings so Category and ListItem always receive
                // non-null values.
                if (id == null) {
                    id = "";
                }
                String name = it.getString(1);
                if (name == null) {
                    name = "";
                }
                cats.add(new Category(id, name));
            }
        }
        ArrayList<ListItem> items = new ArrayList<>();
        try (Cursor it2 = db.rawQuery("SELECT k,id,name,cat,icon,url,num,info,ext,epg FROM items WHERE pl=? AND kind=? ORDER BY ord", new String[]{pl, kind})) {
            while (it2.moveToNext()) {
                String key = it2.getString(0);
                if (key == null) {
                    key = "";
                }
                String id = it2.getString(1);
                if (id == null) {
                    id = "";
                }
                String name = it2.getString(2);
                if (name == null) {
                    name = "";
                }
                String cat = it2.getString(3);
                if (cat == null) {
                    cat = "";
                }
                String icon = it2.getString(4);
                if (icon == null) {
                    icon = "";
                }
                String url = it2.getString(5);
                if (url == null) {
                    url = "";
                }
                int num = it2.getInt(6);
                String info = it2.getString(7);
                if (info == null) {
                    info = "";
                }
                String ext = it2.getString(8);
                if (ext == null) {
                    ext = "";
                }
                // The item's kind comes from the parameter rather than from the row, since the
                // kind column is not selected.
                ListItem i = new ListItem(key, id, name, cat, icon, url, kind, num, info, ext);
                String epg = it2.getString(9);
                if (epg == null) {
                    epg = "";
                }
                // The callback runs once per item with a non-empty epg value, in stored order,
                // before that item is added to the result.
                if (epg.length() > 0) {
                    onEpg.invoke(i, epg);
                }
                items.add(i);
            }
        }
        // Drops spare capacity from the possibly large list that the caller keeps.
        items.trimToSize();
        return new Pair<>(cats, items);
    }

    // Replaces the stored categories and items for this playlist and kind in one transaction.
    public final void saveLists(String pl, String kind, List<Category> cats, List<ListItem> items, Function1<? super ListItem, String> epgOf, String extra) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Old rows are deleted inside the transaction, so if any later insert throws, the
            // rollback restores the previous lists.
            db.delete("items", "pl=? AND kind=?", new String[]{pl, kind});
            db.delete("cats", "pl=? AND kind=?", new String[]{pl, kind});
            // One compiled insert is reused for every item; clearBindings resets the previous
            // row's values first.
            SQLiteStatement si = db.compileStatement("INSERT INTO items(pl,kind,k,id,name,cat,icon,url,num,info,ext,epg,ord) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // ord counts 0, 1, 2 and so on, matching list indexes. For example, items [x, y, z]
            // are stored with ord 0, 1 and 2, and loadLists returns them in that same order.
            long ord = 0L;
            for (ListItem item : items) {
                si.clearBindings();
                si.bindString(1, pl);
                si.bindString(2, kind);
                // bindString rejects null, so a null getter value or a null epgOf result throws
                // and aborts the whole save.
                si.bindString(3, item.getKey());
                si.bindString(4, item.getId());
                si.bindString(5, item.getName());
                si.bindString(6, item.getCategory());
                si.bindString(7, item.getIcon());
                si.bindString(8, item.getUrl());
                si.bindLong(9, item.getNum());
                si.bindString(10, item.getInfo());
                si.bindString(11, item.getExt());
                si.bindString(12, epgOf.invoke(item));
                si.bindLong(13, ord);
                si.executeInsert();
                ord++;
            }
            si.close();
            SQLiteStatement sc = db.compileStatement("INSERT INTO cats(pl,kind,id,name,ord) VALUES(?,?,?,?,?)");
            long catOrd = 0L;
            for (Category cat : cats) {
                sc.clearBindings();
                sc.bindString(1, pl);
                sc.bindString(2, kind);
                sc.bindString(3, cat.getId());
                sc.bindString(4, cat.getName());
                sc.bindLong(5, catOrd);
                sc.executeInsert();
                catOrd++;
            }
            sc.close();
            // The stamp is wall-clock milliseconds, and REPLACE overwrites any earlier stamp for
            // the pair. A null extra is stored as NULL, which getExtra reads back as an empty
            // string.
            db.execSQL("INSERT OR REPLACE INTO meta(pl,kind,ts,extra) VALUES(?,?,?,?)", new Object[]{pl, kind, Long.valueOf(System.currentTimeMillis()), extra});
            // Without this call, endTransaction rolls back every delete and insert made above.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public final long getTimestamp(String pl, String kind) {
        try (Cursor it = getReadableDatabase().rawQuery("SELECT ts FROM meta WHERE pl=? AND kind=?", new String[]{pl, kind})) {
            // No meta row yields 0, the value loadLists treats as never saved.
            return it.moveToFirst() ? it.getLong(0) : 0L;
        }
    }

    // Newest save time of any kind stored for the playlist, or 0.
    public final long getLatestTimestamp(String pl) {
        try (Cursor it = getReadableDatabase().rawQuery("SELECT MAX(ts) FROM meta WHERE pl=?", new String[]{pl})) {
            // MAX over zero rows still returns one row holding NULL, hence the isNull check before
            // reading it.
            return it.moveToFirst() && !it.isNull(0) ? it.getLong(0) : 0L;
        }
    }

    public final String getExtra(String pl, String kind) {
        try (Cursor it = getReadableDatabase().rawQuery("SELECT extra FROM meta WHERE pl=? AND kind=?", new String[]{pl, kind})) {
            // Returns an empty string both when the pair has no meta row and when its extra is
            // NULL.
            String str = "";
            if (it.moveToFirst()) {
                String extra = it.getString(0);
                if (extra != null) {
                    str = extra;
                }
            }
            return str;
        }
    }

    // Removes everything stored for playlists whose id is not in the given set.
    public final void pruneExcept(Set<String> ids) {
        SQLiteDatabase db = getWritableDatabase();
        List<String> pls = new ArrayList<>();
        // Playlist ids are collected before any delete and are read only from meta, so list rows
        // without a meta stamp are not found here.
        try (Cursor it = db.rawQuery("SELECT DISTINCT pl FROM meta", null)) {
            while (it.moveToNext()) {
                String pl = it.getString(0);
                if (pl == null) {
                    pl = "";
                }
                pls.add(pl);
            }
        }
        for (String p : pls) {
            // Example: meta holds "a" and "b" and ids is {"a"}; every items, cats and meta row for
            // "b" is removed and "a" is untouched.
            if (!ids.contains(p)) {
                db.delete("items", "pl=?", new String[]{p});
                db.delete("cats", "pl=?", new String[]{p});
                db.delete("meta", "pl=?", new String[]{p});
            }
        }
    }

    /**
     * Empties all three tables but keeps the schema, so afterwards loadLists returns null for
     * every pair until it is saved again.
     */
    public final void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("items", null, null);
        db.delete("cats", null, null);
        db.delete("meta", null, null);
    }
}
