package com.valrafen.app;

import I0.b_2;

import java.util.ArrayList;
import java.util.Map;

import app.core.AppStore;
import app.core.LanguageManager;
import app.core.ListItem;

import x0.o_2;

final class StreamCallback extends J0.e_2 implements b_2 {
    final J0.f_2 counter;
    final String kind;
    final ArrayList<ListItem> streams;

    StreamCallback(String kind, ArrayList<ListItem> list, J0.f_2 counter) {
        super(1);
        this.kind = kind;
        this.streams = list;
        this.counter = counter;
    }

    private static final String getOrEmpty(Map<?, ?> map, String str) {
        String value = (String) map.get(str);
        return value == null ? "" : value;
    }

    @Override
    public Object a(Object obj) {
        addStream((Map) obj);
        return o_2.a;
    }

    public final void addStream(Map<?, ?> map) {
        J0.d_2.e(map, "o");
        // The EPG channel is stored in AppStore under the stream id, and only when
        // O0.k_2.i(epgChannelId) is false.
        if (J0.d_2.a(this.kind, "live")) {
            String epgChannelId = getOrEmpty(map, "epg_channel_id");
            if (!O0.k_2.i(epgChannelId)) {
                AppStore.INSTANCE.getEpgChannels().put(getOrEmpty(map, "stream_id"), epgChannelId);
            }
        }
        String str = this.kind;
        String description = "";
        if (J0.d_2.a(str, "live")) {
            String streamId = getOrEmpty(map, "stream_id");
            String id = getOrEmpty(map, "stream_id");
            String name = getOrEmpty(map, "name");
            String categoryId = getOrEmpty(map, "category_id");
            String icon = getOrEmpty(map, "stream_icon");
            // The key prefix keeps keys distinct when live, movie and series ids overlap. A server
            // "num" takes priority; otherwise the number is the item's 1-based position, so the
            // third item gets 3.
            this.streams.add(new ListItem("live:" + streamId, id, name, categoryId, icon, "", "live", O0.k_2.c(getOrEmpty(map, "num")) != null ? O0.k_2.c(getOrEmpty(map, "num")).intValue() : this.counter.b + 1, null, null, 768, null));
        } else if (J0.d_2.a(str, "movies")) {
            String rating = getOrEmpty(map, "rating");
            ArrayList<ListItem> arrayList = this.streams;
            String key = "movies:" + getOrEmpty(map, "stream_id");
            String id = getOrEmpty(map, "stream_id");
            String name = getOrEmpty(map, "name");
            String categoryId = getOrEmpty(map, "category_id");
            String icon = getOrEmpty(map, "stream_icon");
            int number = this.counter.b + 1;
            // The description is set only for a non-empty rating other than "0"; for example,
            // "7.5" gives the translated "Rating: 7.5".
            if (!(rating.length() <= 0 || J0.d_2.a(rating, "0"))) {
                description = LanguageManager.INSTANCE.translateFormat("Rating: %s", rating);
            }
            arrayList.add(new ListItem(key, id, name, categoryId, icon, "", "movies", number, description, getOrEmpty(map, "container_extension")));
        } else {
            this.streams.add(new ListItem("series:" + getOrEmpty(map, "series_id"), getOrEmpty(map, "series_id"), getOrEmpty(map, "name"), getOrEmpty(map, "category_id"), getOrEmpty(map, "cover"), "", "series", this.counter.b + 1, O0.k_2.U(getOrEmpty(map, "plot"), 400), ""));
        }
        J0.f_2 intRef = this.counter;
        // Incremented once per object, whatever its kind, so counter.b always equals the number of
        // items added so far.
        intRef.b = intRef.b + 1;
    }
}
