package app.core;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Process-wide state held in statics, so it lives as long as the process rather than any one
 * screen.
 */
public final class PlayerState {
    private static volatile ExoPlayer player;
    private static int currentIndex;
    public static final PlayerState INSTANCE = new PlayerState();
    /**
     * Starts as an empty list. setPlaylistItems stores the given reference without copying.
     */
    private static List playlistItems = CollectionsKt.emptyList();

    private PlayerState() {
    }

    public final ExoPlayer getPlayer() {
        return player;
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    public final List getPlaylistItems() {
        return playlistItems;
    }

    public final void setPlayer(ExoPlayer value) {
        player = value;
    }

    public final void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public final void setPlaylistItems(List list) {
        playlistItems = list;
    }
}
