/*
 * Builds one ListItem from each map passed to invoke and appends it to the list given at
 * construction, choosing fields by kind: "live", "movies", or anything else, which is treated as
 * series. A counter shared with the caller supplies positions. For live entries the
 * stream-to-EPG-channel mapping is also written into EpgLoader's shared map before the item is
 * built.
 */
package com.valrafen.app;

import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Map;

import app.core.EpgLoader;
import app.core.LanguageManager;
import app.core.ListItem;

import kotlin.Unit;

final class StreamCallback extends kotlin.jvm.internal.Lambda implements Function1 {
    final kotlin.jvm.internal.Ref.IntRef counter;
    final String kind;
    final ArrayList<ListItem> streams;

    StreamCallback(String kind, ArrayList<ListItem> list, kotlin.jvm.internal.Ref.IntRef counter) {
        super(1);
        this.kind = kind;
        this.streams = list;
        this.counter = counter;
    }

    /**
     * A missing key and a null value both give "", so every field read below is non-null.
     */
    private static final String getOrEmpty(Map<?, ?> map, String str) {
        String value = (String) map.get(str);
        return value == null ? "" : value;
    }

    @Override
    public Object invoke(Object obj) {
        addStream((Map) obj);
        return Unit.INSTANCE;
    }

    public final void addStream(Map<?, ?> map) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(map, "o");
        // The EPG channel is stored in EpgLoader under the stream id, and only when
        // kotlin.text.StringsKt.isBlank(epgChannelId) is false.
        if (kotlin.jvm.internal.Intrinsics.areEqual(this.kind, "live")) {
            String epgChannelId = getOrEmpty(map, "epg_channel_id");
            if (!kotlin.text.StringsKt.isBlank(epgChannelId)) {
                EpgLoader.INSTANCE.getSidToName().put(getOrEmpty(map, "stream_id"), epgChannelId);
            }
        }
        String str = this.kind;
        String description = "";
        if (kotlin.jvm.internal.Intrinsics.areEqual(str, "live")) {
            String streamId = getOrEmpty(map, "stream_id");
            String id = getOrEmpty(map, "stream_id");
            String name = getOrEmpty(map, "name");
            String categoryId = getOrEmpty(map, "category_id");
            String icon = getOrEmpty(map, "stream_icon");
            // The "num" entry is the position when it parses as an int, otherwise counter plus one
            // is used; e.g. counter 4 with num "abc" gives 5, while num "12" gives 12 whatever the
            // counter holds.
            this.streams.add(new ListItem("live:" + streamId, id, name, categoryId, icon, "", "live", kotlin.text.StringsKt.toIntOrNull(getOrEmpty(map, "num")) != null ? kotlin.text.StringsKt.toIntOrNull(getOrEmpty(map, "num")).intValue() : this.counter.element + 1, null, null, 768, null));
        } else if (kotlin.jvm.internal.Intrinsics.areEqual(str, "movies")) {
            String rating = getOrEmpty(map, "rating");
            ArrayList<ListItem> arrayList = this.streams;
            String key = "movies:" + getOrEmpty(map, "stream_id");
            String id = getOrEmpty(map, "stream_id");
            String name = getOrEmpty(map, "name");
            String categoryId = getOrEmpty(map, "category_id");
            String icon = getOrEmpty(map, "stream_icon");
            int number = this.counter.element + 1;
            // A rating goes into the description only when non-empty and not "0"; e.g. "7.5" fills
            // the localized "Rating: %s" text with 7.5, while "" or "0" leave the description
            // empty.
            if (!(rating.length() <= 0 || kotlin.jvm.internal.Intrinsics.areEqual(rating, "0"))) {
                description = LanguageManager.instance.format("Rating: %s", rating);
            }
            arrayList.add(new ListItem(key, id, name, categoryId, icon, "", "movies", number, description, getOrEmpty(map, "container_extension")));
        } else {
            // The plot is cut to its first 400 characters to form the description, and the cover
            // serves as the icon.
            this.streams.add(new ListItem("series:" + getOrEmpty(map, "series_id"), getOrEmpty(map, "series_id"), getOrEmpty(map, "name"), getOrEmpty(map, "category_id"), getOrEmpty(map, "cover"), "", "series", this.counter.element + 1, kotlin.text.StringsKt.take(getOrEmpty(map, "plot"), 400), ""));
        }
        // Incremented once per object, whatever its kind, so counter.element always equals the number of
        // items added so far.
        this.counter.element = this.counter.element + 1;
    }
}
