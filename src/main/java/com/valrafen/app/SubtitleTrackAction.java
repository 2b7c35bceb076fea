/*
 * Selects one subtitle track picked in the track dialog. invoke() copies the player's current
 * selection parameters, clears any disabling of the text type left by the Off row, adds an
 * override for the stored track index of the group, and applies the result in a single call. The
 * dialog creates one instance per listed subtitle track.
 */
package com.valrafen.app;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import androidx.media3.common.C;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;

import androidx.media3.exoplayer.ExoPlayer;

import kotlin.jvm.internal.Lambda;

/**
 * Dialog action for one subtitle row. The C.TRACK_TYPE_TEXT passed to setTrackTypeDisabled matches
 * the subtitle group type used when the rows are listed.
 */
final class SubtitleTrackAction extends Lambda implements Function0 {
    final ExoPlayer player;
    final Tracks.Group group;
    final int index;

    SubtitleTrackAction(ExoPlayer player, Tracks.Group group, int trackIndex) {
        super(0);
        this.player = player;
        this.group = group;
        this.index = trackIndex;
    }

    @Override
    public Object invoke() {
        selectSubtitleTrack();
        return Unit.INSTANCE;
    }

    public final void selectSubtitleTrack() {
        this.player.setTrackSelectionParameters(this.player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).setOverrideForType(new TrackSelectionOverride(this.group.getMediaTrackGroup(), this.index)).build());
    }
}
