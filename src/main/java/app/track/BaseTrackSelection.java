/*
 * Base for a selection of some tracks from one group. The constructor maps each track index to a
 * format, sorts the formats with the comparator below, and stores in ranks the value trackGroup.b
 * gives for each sorted format. It also keeps an exclusion deadline per sorted position. Every
 * position index here is a sorted position. A subclass supplies selectedIndex(), and
 * getSelectedIndex and getSelectedFormat turn that position into a group index and a format.
 */
package app.track;

import android.os.SystemClock;

import g.Q_2;
import g.x_2;

import j.U_2;
import j.a_2;

import java.util.Arrays;
import java.util.List;

import y.b_2;

public abstract class BaseTrackSelection implements TrackSelection {
    /**
     * Zero means not yet computed, so a hash that is really 0 is recomputed on each call.
     */
    private int cachedHash;
    private final int reason;
    protected final int length;
    protected final Q_2 trackGroup;
    private final x_2[] formats;
    protected final int[] ranks;
    /**
     * Deadlines on the SystemClock.elapsedRealtime scale, one per sorted position, starting at
     * zero.
     */
    private final long[] blacklistUntil;

    /**
     * Uses reason 0.
     */
    public BaseTrackSelection(Q_2 group, int... tracks) {
        this(group, tracks, 0);
    }

    public BaseTrackSelection(Q_2 trackGroup, int[] tracks, int reason) {
        int trackCount = tracks.length;
        int i = 0;
        a_2.g(trackCount > 0);
        this.reason = reason;
        this.trackGroup = (Q_2) a_2.e(trackGroup);
        this.length = tracks.length;
        this.formats = new x_2[this.length];
        for (int i2 = 0; i2 < tracks.length; i2++) {
            this.formats[i2] = trackGroup.a(tracks[i2]);
        }
        // Sorting happens before ranks is filled, so ranks[i] belongs to formats[i] and not to
        // tracks[i].
        Arrays.sort(this.formats, (first, second) -> compareBitrateDescending(first, second));
        this.ranks = new int[this.length];
        while (true) {
            int count = this.length;
            if (i >= count) {
                this.blacklistUntil = new long[count];
                return;
            } else {
                this.ranks[i] = trackGroup.b(this.formats[i]);
                i++;
            }
        }
    }

    // Orders formats from the highest to the lowest bitrate
    private static int compareBitrateDescending(x_2 first, x_2 second) {
        return second.i - first.i;
    }

    @Override
    public int evaluateQueueSize(long playbackPositionUs, List queue) {
        return queue.size();
    }

    @Override
    public void disable() {
        TrackSelectionUtil.onDisable(this);
    }

    @Override
    public final Q_2 getTrackGroup() {
        return this.trackGroup;
    }

    @Override
    public final x_2 getFormat(int index) {
        return this.formats[index];
    }

    @Override
    public final int length() {
        // Equals length, since ranks is sized from it.
        return this.ranks.length;
    }

    @Override
    public final int getTrackGroupIndex(int index) {
        return this.ranks[index];
    }

    @Override
    public final int rankOf(int trackGroupIndex) {
        // Linear search that returns the sorted position of a group index, or -1.
        for (int i = 0; i < this.length; i++) {
            if (this.ranks[i] == trackGroupIndex) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        BaseTrackSelection that = (BaseTrackSelection) other;
        // Compares only the group and ranks; the reason, the formats and the deadlines are
        // ignored, and both objects must have the same class.
        if (this.trackGroup.equals(that.trackGroup) && Arrays.equals(this.ranks, that.ranks)) {
            return true;
        }
        return false;
    }

    public final int indexOf(x_2 format) {
        for (int i = 0; i < this.length; i++) {
            // Matches by reference, so an equal but distinct format gives -1.
            if (this.formats[i] == format) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int hashCode() {
        if (this.cachedHash == 0) {
            // Mixes the group's identity hash with the ranks contents.
            this.cachedHash = (System.identityHashCode(this.trackGroup) * 31) + Arrays.hashCode(this.ranks);
        }
        return this.cachedHash;
    }

    @Override
    public void onReset() {
    }

    @Override
    public final int getSelectedIndex() {
        return this.ranks[selectedIndex()];
    }

    @Override
    public void onPlaybackSpeed(float speed) {
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady) {
        TrackSelectionUtil.onPlayWhenReadyChanged(this, playWhenReady);
    }

    @Override
    public final x_2 getSelectedFormat() {
        return this.formats[selectedIndex()];
    }

    @Override
    public boolean isBlacklisted(int index, long nowMs) {
        // A deadline equal to nowMs counts as expired.
        return this.blacklistUntil[index] > nowMs;
    }

    @Override
    public boolean blacklist(int index, long exclusionDurationMs) {
        long nowMs = SystemClock.elapsedRealtime();
        // If the position is already excluded its deadline may be extended. Otherwise another
        // position must stay available: with three positions where 0 and 1 are excluded,
        // blacklist(2) returns false.
        boolean canBlacklist = isBlacklisted(index, nowMs);
        int i = 0;
        while (true) {
            if (i >= this.length || canBlacklist) {
                break;
            }
            if (i != index && !isBlacklisted(i, nowMs)) {
                canBlacklist = true;
            }
            i++;
        }
        if (!canBlacklist) {
            return false;
        }
        long[] jArr = this.blacklistUntil;
        // Math.max keeps the later deadline, so a shorter duration never shortens an existing
        // exclusion.
        jArr[index] = Math.max(jArr[index], U_2.b(nowMs, exclusionDurationMs, Long.MAX_VALUE));
        return true;
    }

    @Override
    public void onDisabled() {
    }

    @Override
    public boolean shouldCancelChunkLoad(long playbackPositionUs, b_2 loadingChunk, List queue) {
        return TrackSelectionUtil.shouldCancelChunkLoad(this, playbackPositionUs, loadingChunk, queue);
    }

    @Override
    public void enable() {
        TrackSelectionUtil.onEnable(this);
    }
}
