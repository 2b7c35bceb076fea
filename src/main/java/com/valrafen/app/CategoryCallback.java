/*
 * Turns each map passed to invoke into a Category, built from the "category_id" and
 * "category_name" entries, and appends it to the list given at construction.
 */
package com.valrafen.app;

import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Map;

import app.core.Category;

import kotlin.Unit;

final class CategoryCallback extends kotlin.jvm.internal.Lambda implements Function1 {
    final ArrayList<Category> categories;

    @Override
    public Object invoke(Object obj) {
        add((Map<String, String>) obj);
        return Unit.INSTANCE;
    }

    public final void add(Map<String, String> map) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(map, "o");
        String str = map.get("category_id");
        // The empty string is the fallback for a missing id, and also the name unless a name entry
        // is present, so no null reaches Category.
        String str2 = "";
        if (str == null) {
            str = str2;
        }
        String str3 = map.get("category_name");
        if (str3 != null) {
            str2 = str3;
        }
        this.categories.add(new Category(str, str2));
    }

    CategoryCallback(ArrayList<Category> categories) {
        super(1);
        this.categories = categories;
    }
}
