/*
 * Turns subtitles off from the track dialog: invoke() copies the player's current selection
 * parameters, marks the text track type disabled and applies them, leaving every other setting as
 * it was. Picking a subtitle row later lifts that flag again.
 */
package com.valrafen.app;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

import kotlin.jvm.internal.Lambda;

/**
 * Last row of the track dialog. It applies setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true), the
 * counterpart of SubtitleTrackAction's setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).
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
        this.player.setTrackSelectionParameters(this.player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
    }
}
