package com.valrafen.app;

import B0.o_2;

import M0.a_2;

import n.w_2;

import N0.e_2;

/**
 * Last row of the track dialog. It applies K(3, true), the counterpart of SubtitleTrackAction's
 * K(3, false).
 */
final class SubtitlesOffAction extends e_2 implements a_2 {
    final w_2 player;

    SubtitlesOffAction(w_2 player) {
        super(0);
        this.player = player;
    }

    @Override
    public Object b() {
        disableSubtitles();
        return o_2.a;
    }

    public final void disableSubtitles() {
        this.player.L(this.player.N().a().K(3, true).C());
    }
}
