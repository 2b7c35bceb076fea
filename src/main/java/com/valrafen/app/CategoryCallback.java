package com.valrafen.app;

import I0.b_2;

import java.util.ArrayList;
import java.util.Map;

import app.core.Category;

import x0.o_2;

final class CategoryCallback extends J0.e_2 implements b_2 {
    final ArrayList<Category> categories;

    @Override
    public Object a(Object obj) {
        // Adapts the untyped callback entry point to add.
        add((Map<String, String>) ((Map<String, String>) obj));
        return o_2.a;
    }

    public final void add(Map<String, String> map) {
        J0.d_2.e(map, "o");
        // A missing id or name becomes "" so the Category never receives null.
        String str = map.get("category_id");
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

    CategoryCallback(ArrayList<Category> arrayList) {
        super(1);
        this.categories = arrayList;
    }
}
