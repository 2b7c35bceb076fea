/*
 * Process-wide holder for the current ExoPlayer, the playlist item list and the index of the
 * playing item. All fields are static and shared by every caller. Only the player reference is
 * volatile, so writes to it are seen across threads, while the index and the list carry no such
 * guarantee.
 */
package app.core;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class PlayerState {
    private static volatile ExoPlayer player;
    private static int currentIndex;
    public static final PlayerState INSTANCE = new PlayerState();
    /**
     * Starts as an empty list, so reads before the first setPlaylistItems call do not return null.
     */
    private static List playlistItems = CollectionsKt.emptyList();

    private PlayerState() {
    }

    public static final ExoPlayer getPlayer() {
        return player;
    }

    public static final int getCurrentIndex() {
        return currentIndex;
    }

    public static final List getPlaylistItems() {
        return playlistItems;
    }

    public static final void setPlayer(ExoPlayer value) {
        player = value;
    }

    public static final void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public static final void setPlaylistItems(List list) {
        playlistItems = list;
    }
}
