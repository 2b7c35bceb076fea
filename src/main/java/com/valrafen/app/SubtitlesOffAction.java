package com.valrafen.app;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import androidx.media3.exoplayer.ExoPlayer;

import kotlin.jvm.internal.Lambda;

/**
 * Last row of the track dialog. It applies setTrackTypeDisabled(3, true), the counterpart of SubtitleTrackAction's
 * setTrackTypeDisabled(3, false).
 */
final class SubtitlesOffAction extends Lambda implements Function0 {
    final ExoPlayer player;

    SubtitlesOffAction(ExoPlayer player) {
        super(0);
        this.player = player;
    }

    @Override
    public Object invoke() {
        disableSubtitles();
        return Unit.INSTANCE;
    }

    public final void disableSubtitles() {
        this.player.setTrackSelectionParameters(this.player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(3, true).build());
    }
}
