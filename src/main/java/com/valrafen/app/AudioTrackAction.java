/*
 * Applies one audio track picked in the track dialog: invoke() copies the player's current
 * track-selection parameters, adds an override naming the stored track index of the stored group,
 * and sets them back on the player. The dialog builds one instance per listed audio track.
 */
package com.valrafen.app;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;

import androidx.media3.exoplayer.ExoPlayer;

import kotlin.jvm.internal.Lambda;

final class AudioTrackAction extends Lambda implements Function0 {
    final ExoPlayer player;
    final Tracks.Group group;
    final int index;

    AudioTrackAction(ExoPlayer player, Tracks.Group group, int trackIndex) {
        super(0);
        this.player = player;
        this.group = group;
        this.index = trackIndex;
    }

    @Override
    public Object invoke() {
        selectAudioTrack();
        return Unit.INSTANCE;
    }

    public final void selectAudioTrack() {
        this.player.setTrackSelectionParameters(this.player.getTrackSelectionParameters().buildUpon().setOverrideForType(new TrackSelectionOverride(this.group.getMediaTrackGroup(), this.index)).build());
    }
}
