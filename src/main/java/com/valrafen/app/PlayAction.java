/*
 * Starts playback of the one title shown on the details screen. When invoked, it replaces the
 * shared player queue with a single item built from the stored title, url, icon and stream id,
 * points the current index at it, and opens PlayerActivity.
 */
package com.valrafen.app;

import app.core.MediaItem;
import app.core.PlayerState;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import android.content.Intent;

final class PlayAction extends Lambda implements Function0 {
    final String title;
    final String url;
    final String icon;
    final String sid;
    final DetailsActivity activity;

    PlayAction(String title, String url, String icon, String sid, DetailsActivity activity) {
        super(0);
        this.title = title;
        this.url = url;
        this.icon = icon;
        this.sid = sid;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        startPlayback();
        return Unit.INSTANCE;
    }

    public final void startPlayback() {
        PlayerState sessionState = PlayerState.INSTANCE;
        sessionState.setPlaylistItems(CollectionsKt.listOf(new MediaItem(title, url, icon, sid, false, 0)));
        // Set after the list, so index 0 refers to the new one-item queue.
        sessionState.setCurrentIndex(0);
        activity.startActivity(new Intent(activity, PlayerActivity.class));
    }
}
