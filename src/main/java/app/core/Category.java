/*
 * Immutable id and name pair with value equality: two categories are equal only when both id and
 * name match. hashCode combines the two hashes with multiplier 31 so it agrees with equals, and
 * toString prints both.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class Category {

    private final String id;
    private final String name;

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    /**
     * Both arguments must be non-null, and a null throws before any field is set.
     */
    public Category(String id, String name) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        this.id = id;
        this.name = name;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Category)) {
            return false;
        } else {
            Category category = (Category)other;
            if (!Intrinsics.areEqual(this.id, category.id)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.name, category.name);
            }
        }
    }

    public int hashCode() {
        return this.id.hashCode() * 31 + this.name.hashCode();
    }

    public String toString() {
        return "Cat(id=" + this.id + ", name=" + this.name + ")";
    }
}
