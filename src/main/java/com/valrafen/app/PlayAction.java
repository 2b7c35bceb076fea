package com.valrafen.app;

import app.core.MediaItem;
import app.core.SessionState;

import B0.o_2;

import C0.j_2;

import M0.a_2;

import N0.e_2;

import android.content.Intent;

/**
 * Button action for the details screen. Invoking it starts playback of this single title.
 */
final class PlayAction extends e_2 implements a_2 {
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
    public Object b() {
        startPlayback();
        return o_2.a;
    }

    public final void startPlayback() {
        SessionState sessionState = SessionState.instance;
        // The session list is replaced by this one item at index 0. Both must be set before
        // PlayerActivity starts.
        sessionState.setList(j_2.a(new MediaItem(title, url, icon, sid, false, 0, 32, null)));
        sessionState.setCount(0);
        activity.startActivity(new Intent(activity, PlayerActivity.class));
    }
}
