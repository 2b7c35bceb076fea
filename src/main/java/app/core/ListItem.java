/*
 * Immutable record describing one list entry: nine string fields (key, id, name, cat, icon, url,
 * type, info, ext) and an integer num, with value equality over all ten. The mask constructor lets
 * callers leave info and ext out, and each then defaults to "". getCategory returns the field cat.
 */
package app.core;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ListItem {

    private final String key;
    private final String id;
    private final String name;
    private final String cat;
    private final String icon;
    private final String url;
    private final String type;
    private final int num;
    private final String info;
    private final String ext;

    public final String getCategory() {
        return cat;
    }

    public final String getExt() {
        return ext;
    }

    public final String getIcon() {
        return icon;
    }

    public final String getId() {
        return id;
    }

    public final String getInfo() {
        return info;
    }

    public final String getKey() {
        return key;
    }

    public final String getName() {
        return name;
    }

    public final int getNum() {
        return num;
    }

    public final String getType() {
        return type;
    }

    public final String getUrl() {
        return url;
    }

    /**
     * Bit 256 replaces info with "", and bit 512 replaces ext with "". Each bit acts on its own:
     * mask 768 defaults both, and mask 256 keeps the given ext. No other bit is read, so every
     * other argument is used as passed and must be non-null.
     */
    public ListItem(String key, String id, String name, String cat, String icon, String url, String type, int num, String info, String ext, int mask, DefaultConstructorMarker marker) {
        this(key, id, name, cat, icon, url, type, num, (mask & 256) != 0 ? "" : info, (mask & 512) != 0 ? "" : ext);
    }

    /**
     * Every string argument is checked before any field is assigned, so a null anywhere throws
     * before the item is built.
     */
    public ListItem(String key, String id, String name, String cat, String icon, String url, String type, int num, String info, String ext) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(cat, "cat");
        Intrinsics.checkNotNullParameter(icon, "icon");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(info, "info");
        Intrinsics.checkNotNullParameter(ext, "ext");
        this.key = key;
        this.id = id;
        this.name = name;
        this.cat = cat;
        this.icon = icon;
        this.url = url;
        this.type = type;
        this.num = num;
        this.info = info;
        this.ext = ext;
    }

    /**
     * Items are equal only when all ten fields match. Comparisons run in declaration order and
     * stop at the first difference, with num compared as an int.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ListItem)) {
            return false;
        } else {
            ListItem item = (ListItem)other;
            if (!Intrinsics.areEqual(this.key, item.key)) {
                return false;
            } else if (!Intrinsics.areEqual(this.id, item.id)) {
                return false;
            } else if (!Intrinsics.areEqual(this.name, item.name)) {
                return false;
            } else if (!Intrinsics.areEqual(this.cat, item.cat)) {
                return false;
            } else if (!Intrinsics.areEqual(this.icon, item.icon)) {
                return false;
            } else if (!Intrinsics.areEqual(this.url, item.url)) {
                return false;
            } else if (!Intrinsics.areEqual(this.type, item.type)) {
                return false;
            } else if (this.num != item.num) {
                return false;
            } else if (!Intrinsics.areEqual(this.info, item.info)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.ext, item.ext);
            }
        }
    }

    /**
     * Folds the ten field hashes left to right with multiplier 31, using num directly as its own
     * hash. Overflow wraps around, so the result stays deterministic and consistent with equals.
     */
    public int hashCode() {
        return ((((((((this.key.hashCode() * 31 + this.id.hashCode()) * 31 + this.name.hashCode()) * 31 + this.cat.hashCode()) * 31 + this.icon.hashCode()) * 31 + this.url.hashCode()) * 31 + this.type.hashCode()) * 31 + this.num) * 31 + this.info.hashCode()) * 31 + this.ext.hashCode();
    }

    /**
     * Prints all ten fields in declaration order under the prefix Item.
     */
    public String toString() {
        return "Item(key=" + this.key + ", id=" + this.id + ", name=" + this.name + ", cat=" + this.cat + ", icon=" + this.icon + ", url=" + this.url + ", type=" + this.type + ", num=" + this.num + ", info=" + this.info + ", ext=" + this.ext + ")";
    }
}
