package com.valrafen.app;

import B0.o_2;

import M0.a_2;

import g.S_2;
import g.U_2;

import n.w_2;

import N0.e_2;

/**
 * Dialog action for one audio row; it keeps the group and the index within that group that the
 * row's label was built from.
 */
final class AudioTrackAction extends e_2 implements a_2 {
    final w_2 player;
    final U_2.a_2 track;
    final int index;

    AudioTrackAction(w_2 player, U_2.a_2 track, int trackIndex) {
        super(0);
        this.player = player;
        this.track = track;
        this.index = trackIndex;
    }

    @Override
    public Object b() {
        selectAudioTrack();
        return o_2.a;
    }

    public final void selectAudioTrack() {
        this.player.L(this.player.N().a().H(new S_2(this.track.a(), this.index)).C());
    }
}
