/*
 * Holds the static hooks that BaseTrackSelection forwards enable, disable and play-when-ready
 * changes to; each does nothing, and the chunk-load check always returns false.
 */
package app.track;

import java.util.List;

import y.b_2;

// Default no-op implementations shared by track selections
public abstract class TrackSelectionUtil {
    public static void onEnable(TrackSelection selection) {
    }

    public static void onPlayWhenReadyChanged(TrackSelection selection, boolean playWhenReady) {
    }

    public static void onDisable(TrackSelection selection) {
    }

    public static boolean shouldCancelChunkLoad(TrackSelection selection, long playbackPositionUs, b_2 loadingChunk, List queue) {
        return false;
    }
}
