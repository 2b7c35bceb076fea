/*
 * Plays a shared playlist full-screen with its own ExoPlayer, driven by touch gestures, remote
 * keys and an auto-hiding control overlay. PlayerState holds the playlist and current index;
 * playIndex loads every item, refreshing both info panels, applying any saved resume point,
 * reporting the start and fetching EPG, and switchBy, number entry and last-channel all go through
 * it. A ticker posted every 500 ms on the main handler saves resume positions, sends watch pings,
 * moves the seek bar and enforces the sleep timer. Player callbacks refresh the tech line and
 * retry failed streams, and onStop saves, reports, releases the player and finishes the screen.
 */
package com.valrafen.app;

import app.core.CounterState;
import app.core.EpgItem;
import app.core.EpgLoader;
import app.core.Formats;
import app.core.ImageLoader;
import app.core.LanguageManager;
import app.core.MediaItem;
import app.core.NoOp;
import app.core.PipParamsFactory;
import app.core.Prefs;
import app.core.PlayerState;
import app.core.SafeDialogBuilder;
import app.core.UiScaleHelper;
import app.core.WatchReporter;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.ui.PlayerView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Full-screen player with auto-hiding overlay, channel +/- , number/zap,
 * seek-bar, aspect, audio/sub picker, sleep timer,
 * resume-from-last-position and reconnect on errors.
 */
public final class PlayerActivity extends Activity {
    private PlayerView pv;
    private ExoPlayer player;
    private FrameLayout overlay;
    private ProgressBar spinner;
    /**
     * Info panel inside the controls overlay; zv is a second panel of the same shape in the zap
     * bar, and playIndex, updateTrackInfo and the EPG loaders write the same values into both.
     */
    private OverlayViews ov;
    /**
     * Holds position label, seek bar and duration label; updateControls hides it for live items.
     */
    private LinearLayout seekRow;
    private SeekBar seek;
    private TextView posTv, durTv, aspectBtn, prevBtn, rewBtn, playBtn, fwdBtn, nextBtn;
    /**
     * All delayed UI work (overlay and zap-bar hiding, digit commit, reconnect, the ticker) is
     * posted here, so onStop can cancel it with one removeCallbacksAndMessages call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while the user drags the seek bar; the ticker skips its seek-bar update then so the
     * thumb is not pulled back under the finger.
     */
    private boolean seeking;
    /**
     * Posted with a 5000 ms delay by showOverlay; each new interaction removes and reposts it,
     * restarting the countdown.
     */
    private final Runnable hideOverlay = () -> overlay.setVisibility(View.GONE);
    private FrameLayout zapBar;
    private OverlayViews zv;
    private TextView numTv;
    /**
     * Same pattern for the zap bar, armed by showZapBar.
     */
    private final Runnable hideZap = () -> zapBar.setVisibility(View.GONE);
    /**
     * Channel digits typed on the remote; emptied by commitInput and reset by appendDigit once it
     * holds five characters.
     */
    private final StringBuilder digits = new StringBuilder();
    /**
     * Fires 1800 ms after the last digit so a number commits without pressing Enter.
     */
    private final Runnable commitNum = () -> commitInput();
    /**
     * Index played before the current one, used by the 0 key and LAST_CHANNEL; stays -1 until a
     * second item has been played.
     */
    private int prevIndex = -1;
    private GestureDetector gd;
    /**
     * Reconnect attempts for the current item; reset by playIndex and whenever the player reaches
     * STATE_READY.
     */
    private int retries = 0;
    /**
     * Wall-clock times of the last resume save and last watch ping, letting the 500 ms ticker act
     * only every 5 s and every 60 s.
     */
    private long lastSaveTs = 0;
    private long lastPingTs = 0;

    /**
     * Bundles the views of one info panel (number badge, logo, title, tech line, now and next
     * lines, programme progress) so both panels can be updated in one loop.
     */
    private static final class OverlayViews {
        private final LinearLayout box;
        private final android.widget.ImageView icon;
        private final TextView num, title, info, now, next;
        private final ProgressBar prog;

        public OverlayViews(LinearLayout box, TextView num, android.widget.ImageView icon, TextView title, TextView info, TextView now, TextView next, ProgressBar prog) {
            this.box = box;
            this.num = num;
            this.icon = icon;
            this.title = title;
            this.info = info;
            this.now = now;
            this.next = next;
            this.prog = prog;
        }

        public final LinearLayout getBox() { return this.box; }

        public final android.widget.ImageView getIcon() { return this.icon; }

        public final TextView getInfo() { return this.info; }

        public final TextView getNext() { return this.next; }

        public final TextView getNow() { return this.now; }

        public final TextView getNum() { return this.num; }

        public final ProgressBar getProg() { return this.prog; }

        public final TextView getTitle() { return this.title; }
    }

    /**
     * Passes the new base context through UiScaleHelper.scaleContext before the activity attaches
     * it, so views created later in this activity use the wrapped context.
     */
    @Override protected void attachBaseContext(Context newBase) { super.attachBaseContext(UiScaleHelper.instance.scaleContext(newBase)); }

    /**
     * Feeds every touch to the fling detector first and ignores its result, so swipes are seen
     * anywhere on screen while the event still reaches the views, such as the PlayerView click
     * that toggles the overlay.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gd != null) gd.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Keeps the display on during playback for as long as this window exists.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        UiHelpersKt.applyImmersiveMode(this);
        PlayerState session = PlayerState.INSTANCE;
        // This screen builds its own player, so a preview player handed over by the content screen
        // is released and the holder cleared, before any early return, so it never plays unseen.
        if (PlayerState.getPlayer() != null) { PlayerState.getPlayer().release(); PlayerState.setPlayer(null); }
        // Nothing to play, so the screen closes before any view or player is built.
        if (session.getPlaylistItems().isEmpty()) { finish(); return; }

        // Children are stacked in add order: the video at the back, then the buffering spinner,
        // the controls overlay, the zap bar and finally the number box on top.
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        // The built-in controller is off because this class draws its own overlay; a tap on the
        // video toggles that overlay, and the resize mode comes from the saved aspect setting.
        pv = new PlayerView(this); pv.setUseController(false); pv.setResizeMode(resizeMode());
        pv.setOnClickListener(v -> toggleOverlay());
        root.addView(pv, new FrameLayout.LayoutParams(-1, -1));

        spinner = new ProgressBar(this);
        root.addView(spinner, new FrameLayout.LayoutParams(UiHelpersKt.dpToPx(this, 48), UiHelpersKt.dpToPx(this, 48), 17));

        overlay = buildControls(); root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        // The zap-bar copy of the info panel gets its own rounded background and padding because
        // it is shown alone, without the overlay's gradients.
        zv = buildInfoOverlay(); zv.getBox().setBackground(UiHelpersKt.createRoundedBackground(this, 0xE60D131D, 18));
        zv.getBox().setPadding(UiHelpersKt.dpToPx(this, 18), UiHelpersKt.dpToPx(this, 12), UiHelpersKt.dpToPx(this, 18), UiHelpersKt.dpToPx(this, 14));
        zapBar = new FrameLayout(this);
        zapBar.addView(zv.getBox(), new FrameLayout.LayoutParams(-1, -2));
        zapBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams zbp = new FrameLayout.LayoutParams(-1, -2, 80);
        zbp.setMargins(UiHelpersKt.dpToPx(this, 40), 0, UiHelpersKt.dpToPx(this, 40), UiHelpersKt.dpToPx(this, 28));
        root.addView(zapBar, zbp);

        // Large box in the top-right corner echoing digits as they are typed; appendDigit shows it
        // and commitInput hides it.
        numTv = UiHelpersKt.createTextView(this, "", 40f, Color.WHITE, true);
        numTv.setPadding(UiHelpersKt.dpToPx(this, 18), UiHelpersKt.dpToPx(this, 8), UiHelpersKt.dpToPx(this, 18), UiHelpersKt.dpToPx(this, 8));
        numTv.setBackground(UiHelpersKt.createRoundedBackground(this, 0xAA000000, 14));
        numTv.setVisibility(View.GONE);
        FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        nlp.topMargin = UiHelpersKt.dpToPx(this, 24); nlp.rightMargin = UiHelpersKt.dpToPx(this, 32);
        root.addView(numTv, nlp);

        setContentView(root);

        // === Gestures: horizontal swipe = seek, vertical swipe = channel zap ===
        gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Both branches need a move of more than 90 dp along the dominant axis. On a live item
            // a vertical swipe zaps, upward (dy < 0) to the next index and downward to the
            // previous; on a non-live item with the overlay hidden a horizontal swipe seeks 10 s,
            // forward for a rightward swipe. Anything else is left unhandled.
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // The down event can be missing, and then no distance can be measured.
                if (e1 == null) return false;
                float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
                PlayerState st = PlayerState.INSTANCE;
                MediaItem cur = (MediaItem) CollectionsKt.getOrNull(st.getPlaylistItems(), st.getCurrentIndex());
                boolean live = cur != null && cur.getLive();
                int thr = UiHelpersKt.dpToPx(PlayerActivity.this, 90);
                if (Math.abs(dy) > Math.abs(dx) && Math.abs(dy) > thr && live) {
                    switchBy(dy < 0 ? 1 : -1); return true;
                }
                if (!live && overlay.getVisibility() != View.VISIBLE && Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > thr) {
                    // Clamped at 0 so a backward swipe near the start lands on the beginning
                    // instead of a negative position.
                    if (player != null) player.seekTo(Math.max(0, player.getCurrentPosition() + (dx > 0 ? 10000 : -10000)));
                    return true;
                }
                return false;
            }
        });

        ExoPlayer.Builder builder = new ExoPlayer.Builder(this);
        int bufferMode = Prefs.instance.getInt2(this, "buffer", 1);
        // Buffer preset from settings: 0 uses smaller buffers (10 s min, 20 s max, 1.5 s to start,
        // 3 s after a rebuffer), 2 uses larger ones (30 s, 120 s, 5 s, 10 s), and any other value
        // keeps ExoPlayer's default load control.
        if (bufferMode == 0) builder.setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(10000, 20000, 1500, 3000).build());
        else if (bufferMode == 2) builder.setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(30000, 120000, 5000, 10000).build());
        player = builder.build();
        player.addListener(new Player.Listener() {
            // 2 = buffering, 3 = ready
            @Override public void onPlaybackStateChanged(int playbackState) {
                // The spinner shows only while buffering and hides in every other state.
                spinner.setVisibility(playbackState == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                // Reaching READY means the stream recovered, so a later failure gets the full
                // retry allowance again.
                if (playbackState == Player.STATE_READY) retries = 0;
                updateTrackInfo();
            }
            // Live items get up to 4 reconnects and other items 1, each a fresh prepare 2 s after
            // the error with a toast such as "Reconnecting (1/4)...". Once the count reaches the
            // limit, or there is no current item, the next error shows a message chosen by whether
            // the device reports a network connection, and opens the overlay so the user can pick
            // something else.
            @Override public void onPlayerError(PlaybackException error) {
                PlayerState st = PlayerState.INSTANCE;
                MediaItem cur = (MediaItem) CollectionsKt.getOrNull(st.getPlaylistItems(), st.getCurrentIndex());
                int max = cur != null && cur.getLive() ? 4 : 1;
                if (cur != null && retries < max) {
                    retries++;
                    Toast.makeText(PlayerActivity.this, LanguageManager.instance.format("Reconnecting (%s/%s)...", Integer.valueOf(retries), Integer.valueOf(max)), Toast.LENGTH_SHORT).show();
                    // The player is checked again inside the delayed task because it may have been
                    // released by then.
                    handler.postDelayed(() -> { if (player != null) { player.prepare(); player.setPlayWhenReady(true); } }, 2000);
                    return;
                }
                Toast.makeText(PlayerActivity.this, LanguageManager.instance.translate(!UiHelpersKt.isNetworkConnected(PlayerActivity.this) ? "No internet connection" : "Cannot play this stream"), Toast.LENGTH_SHORT).show();
                showOverlay();
            }
            // The button shows pause while playing and play otherwise, so it offers the opposite
            // of the current state.
            @Override public void onIsPlayingChanged(boolean isPlaying) { playBtn.setText(isPlaying ? "\u23F8" : "\u25B6"); }
            // Track and video-size changes both refresh the tech line in the two panels.
            @Override public void onTracksChanged(Tracks tracks) { updateTrackInfo(); }
            @Override public void onVideoSizeChanged(VideoSize videoSize) { updateTrackInfo(); }
        });
        pv.setPlayer(player);

        // The overlay starts visible, a new view's default, so this first playIndex skips the zap
        // bar and showOverlay then arms the 5 s hide timer; the ticker keeps itself going by
        // reposting.
        playIndex(session.getCurrentIndex());
        handler.post(ticker);
        showOverlay();
    }

    /**
     * The current item's live flag gates digit entry and up/down zapping; returning true consumes
     * the key, and anything unmatched goes to super.onKeyDown.
     */
    @Override public boolean onKeyDown(int code, KeyEvent e) {
        PlayerState st = PlayerState.INSTANCE;
        MediaItem cur = (MediaItem) CollectionsKt.getOrNull(st.getPlaylistItems(), st.getCurrentIndex());
        boolean live = cur != null && cur.getLive();
        // number input (only meaningful for live TV)
        if (digits.length() > 0 && (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER)) { handler.removeCallbacks(commitNum); commitInput(); return true; }
        if (live) {
            int digit = -1;
            // Top-row and numpad digit keys both map to 0-9, e.g. KEYCODE_7 or KEYCODE_NUMPAD_7
            // gives 7.
            if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) digit = code - KeyEvent.KEYCODE_0;
            else if (code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9) digit = code - KeyEvent.KEYCODE_NUMPAD_0;
            // A 0 typed with an empty buffer jumps back to the previous channel when one is
            // recorded; otherwise it is appended like any other digit.
            if (digit == 0 && digits.length() == 0 && prevIndex >= 0 && prevIndex < st.getPlaylistItems().size()) { playIndex(prevIndex); return true; }
            if (digit >= 0) { appendDigit(digit); return true; }
        }
        switch (code) {
            case 85:   // MEDIA_PLAY_PAUSE
                togglePlay(); return true;
            case 166:  // CHANNEL_UP
                switchBy(1); return true;
            case 167:  // CHANNEL_DOWN
                switchBy(-1); return true;
            case 19:   // DPAD_UP
                // While the overlay is visible, up and down are not consumed here and are left for
                // the focused controls; with it hidden they zap on live items.
                if (live && overlay.getVisibility() != View.VISIBLE) { switchBy(1); return true; } break;
            case 20:   // DPAD_DOWN
                if (live && overlay.getVisibility() != View.VISIBLE) { switchBy(-1); return true; } break;
            case 229:  // LAST_CHANNEL
                if (live && prevIndex >= 0 && prevIndex < st.getPlaylistItems().size()) { playIndex(prevIndex); return true; } break;
            case 23:   // DPAD_CENTER
            case 66:   // ENTER
                // With the overlay hidden, the first press only reveals it.
                if (overlay.getVisibility() != View.VISIBLE) { showOverlay(); return true; } break;
        }
        return super.onKeyDown(code, e);
    }

    // ---------------- Picture-in-Picture (API 26+) ----------------
    // Enter PiP: user leaves the app (Home/recent) and something is playing.
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Only attempted on API 26 and up while the player is actually playing; the aspect is
        // fixed at 16:9 whatever the video. Any exception while building or entering is swallowed,
        // so leaving proceeds without PiP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && player != null && player.isPlaying()) {
            try {
                NoOp.doNothing();
                PictureInPictureParams.Builder pb = PipParamsFactory.createParamsBuilder();
                pb.setAspectRatio(new Rational(16, 9));
                enterPictureInPictureMode(pb.build());
            } catch (Exception ignored) {}
        }
    }

    @Override public void onPictureInPictureModeChanged(boolean inPiP, android.content.res.Configuration config) {
        super.onPictureInPictureModeChanged(inPiP, config);
        if (inPiP) {
            // in PiP: only the raw video (no controls/overlays)
            handler.removeCallbacks(hideOverlay);
            overlay.setVisibility(View.GONE);
            zapBar.setVisibility(View.GONE);
        } else {
            // Back from PiP the overlay reappears with a fresh 5 s hide timer.
            showOverlay();
        }
    }

    // ---------------- UI builders ----------------

    private FrameLayout buildControls() {
        // Builds a top bar (back, aspect, audio/subtitle menu) over a dark-to-clear gradient and a
        // bottom block with the info panel ov, the seek row and the transport buttons over the
        // opposite gradient. The buttons it creates are kept in fields that updateControls and the
        // listeners change later.
        FrameLayout root = new FrameLayout(this);
        // top bar: back / aspect / track menu
        LinearLayout top = new LinearLayout(this); top.setOrientation(0); top.setGravity(16);
        top.setPadding(UiHelpersKt.dpToPx(this, 16), UiHelpersKt.dpToPx(this, 10), UiHelpersKt.dpToPx(this, 16), UiHelpersKt.dpToPx(this, 26));
        top.setBackground(new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xCC000000, 0x00000000}));
        TextView back = UiHelpersKt.createTextView(this, "\u2190", 28f, Color.WHITE, false);
        back.setPadding(UiHelpersKt.dpToPx(this, 6), 0, UiHelpersKt.dpToPx(this, 14), 0); back.setClickable(true); back.setFocusable(true);
        back.setOnClickListener(v -> finish());
        top.addView(back);
        // A zero-width view with weight 1 takes the free space, pushing the aspect and track
        // buttons to the right edge.
        top.addView(new View(this), UiHelpersKt.createWeightedParams(0, 1, 1.0f));
        // Its text carries the current aspect name and is rewritten by cycleAspect.
        aspectBtn = buildActionButton("\u26F6 " + aspectLabel(), () -> { cycleAspect(); return Unit.INSTANCE; });
        top.addView(aspectBtn);
        top.addView(buildActionButton(LanguageManager.instance.translate("\uD83D\uDD0A Audio / Subs"), () -> { showTrackDialog(); return Unit.INSTANCE; }));
        root.addView(top, new FrameLayout.LayoutParams(-1, -2, 48));

        LinearLayout bottom = new LinearLayout(this); bottom.setOrientation(1);
        bottom.setPadding(UiHelpersKt.dpToPx(this, 24), UiHelpersKt.dpToPx(this, 34), UiHelpersKt.dpToPx(this, 24), UiHelpersKt.dpToPx(this, 14));
        bottom.setBackground(new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xDD000000, 0x00000000}));
        ov = buildInfoOverlay(); bottom.addView(ov.getBox(), UiHelpersKt.createWeightedParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));

        // seek row
        seekRow = new LinearLayout(this); seekRow.setOrientation(0); seekRow.setGravity(16);
        posTv = UiHelpersKt.createTextView(this, "00:00", 13f, Color.WHITE, false);
        durTv = UiHelpersKt.createTextView(this, "00:00", 13f, Color.WHITE, false);
        seek = new SeekBar(this);
        seek.setProgressTintList(ColorStateList.valueOf(UiHelpersKt.getGradientStartColor()));
        seek.setThumbTintList(ColorStateList.valueOf(UiHelpersKt.getGradientStartColor()));
        // The bar works in whole seconds: the ticker sets max and progress from milliseconds
        // divided by 1000, and values are multiplied back by 1000 here. Dragging sets seeking so
        // the ticker leaves the bar alone, and letting go seeks and restarts the overlay timer.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // Only user drags update the position label here; the ticker sets it itself for
                // its own updates.
                if (fromUser) posTv.setText(formatDuration((long) p * 1000));
            }
            @Override public void onStartTrackingTouch(SeekBar sb) { seeking = true; }
            @Override public void onStopTrackingTouch(SeekBar sb) {
                if (player != null) player.seekTo((long) (sb != null ? sb.getProgress() : 0) * 1000);
                seeking = false; showOverlay();
            }
        });
        seekRow.addView(posTv); seekRow.addView(seek, UiHelpersKt.createWeightedParams(0, -2, 1.0f)); seekRow.addView(durTv);
        bottom.addView(seekRow, UiHelpersKt.createWeightedParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));

        // play / prev / next / rewind10 / forward10
        LinearLayout btns = new LinearLayout(this); btns.setOrientation(0); btns.setGravity(17);
        // Each lambda returns Unit because buildControlButton takes a Kotlin Function0; the click
        // wrapper also calls showOverlay so any button press restarts the hide timer.
        prevBtn = buildControlButton("\u23EE", 46, false, () -> { switchBy(-1); return Unit.INSTANCE; });
        // Rewind clamps at 0 like the swipe seek, while forward adds 10 s to the current position.
        rewBtn  = buildControlButton("\u23EA", 46, false, () -> { if (player != null) player.seekTo(Math.max(0, player.getCurrentPosition() - 10000)); return Unit.INSTANCE; });
        playBtn = buildControlButton("\u23F8", 60, true, () -> { togglePlay(); return Unit.INSTANCE; });
        fwdBtn  = buildControlButton("\u23E9", 46, false, () -> { if (player != null) player.seekTo(player.getCurrentPosition() + 10000); return Unit.INSTANCE; });
        nextBtn = buildControlButton("\u23ED", 46, false, () -> { switchBy(1); return Unit.INSTANCE; });
        btns.addView(prevBtn); btns.addView(rewBtn); btns.addView(playBtn); btns.addView(fwdBtn); btns.addView(nextBtn);
        LinearLayout.LayoutParams bp = UiHelpersKt.createWeightedParams(-1, -2, 0.0f);
        bp.topMargin = UiHelpersKt.dpToPx(this, 6);
        bottom.addView(btns, bp);
        root.addView(bottom, new FrameLayout.LayoutParams(-1, -2, 80));
        return root;
    }

    /**
     * Builds one panel row: number badge, logo, and a column of title, tech line, now and next
     * lines and a thin programme progress bar. The badge, now, next and progress views start
     * hidden, and playIndex and the EPG loaders reveal them.
     */
    private OverlayViews buildInfoOverlay() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(0); box.setGravity(16);
        TextView num = UiHelpersKt.createTextView(this, "", 22f, Color.WHITE, true);
        num.setGravity(17); num.setPadding(UiHelpersKt.dpToPx(this, 12), UiHelpersKt.dpToPx(this, 6), UiHelpersKt.dpToPx(this, 12), UiHelpersKt.dpToPx(this, 6));
        num.setBackground(UiHelpersKt.createRoundedBackground(this, UiHelpersKt.getGradientStartColor(), 10));
        num.setVisibility(View.GONE);
        LinearLayout.LayoutParams npr = UiHelpersKt.createWeightedParams(-2, -2, 0.0f);
        npr.rightMargin = UiHelpersKt.dpToPx(this, 14);
        box.addView(num, npr);
        android.widget.ImageView icon = new android.widget.ImageView(this);
        icon.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams ipr = UiHelpersKt.createWeightedParams(UiHelpersKt.dpToPx(this, 64), UiHelpersKt.dpToPx(this, 48), 0.0f);
        ipr.rightMargin = UiHelpersKt.dpToPx(this, 14);
        box.addView(icon, ipr);
        LinearLayout col = new LinearLayout(this); col.setOrientation(1);
        TextView title = UiHelpersKt.createTextView(this, "", 22f, Color.WHITE, true); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END);
        TextView info = UiHelpersKt.createTextView(this, "", 13f, UiHelpersKt.getDividerColor(), false); info.setMaxLines(1);
        TextView now = UiHelpersKt.createTextView(this, "", 15f, UiHelpersKt.getHighlightColor(), false); now.setMaxLines(1); now.setVisibility(View.GONE);
        TextView next = UiHelpersKt.createTextView(this, "", 13f, UiHelpersKt.getDividerColor(), false); next.setMaxLines(1); next.setVisibility(View.GONE);
        ProgressBar prog = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Max 1000 so the EPG loaders can set progress in per-mille.
        prog.setMax(1000);
        prog.setProgressTintList(ColorStateList.valueOf(UiHelpersKt.getGradientStartColor()));
        prog.setProgressBackgroundTintList(ColorStateList.valueOf(0x44FFFFFF));
        prog.setVisibility(View.GONE);
        col.addView(title); col.addView(info); col.addView(now); col.addView(next);
        LinearLayout.LayoutParams prp = UiHelpersKt.createWeightedParams(-1, UiHelpersKt.dpToPx(this, 4), 0.0f);
        prp.topMargin = UiHelpersKt.dpToPx(this, 6);
        col.addView(prog, prp);
        box.addView(col, UiHelpersKt.createWeightedParams(0, -2, 1.0f));
        return new OverlayViews(box, num, icon, title, info, now, next, prog);
    }

    /**
     * Pill-shaped text button for the top bar; focus raises alpha from 0.85 to 1 for D-pad users,
     * and a click runs the action then restarts the overlay timer.
     */
    private TextView buildActionButton(String text, Function0 onClick) {
        TextView t = UiHelpersKt.createTextView(this, text, 14f, Color.WHITE, false);
        t.setPadding(UiHelpersKt.dpToPx(this, 14), UiHelpersKt.dpToPx(this, 8), UiHelpersKt.dpToPx(this, 14), UiHelpersKt.dpToPx(this, 8));
        t.setBackground(UiHelpersKt.createRoundedBackground(this, 0x66303A4C, 18));
        t.setFocusable(true); t.setClickable(true);
        t.setOnClickListener(v -> { onClick.invoke(); showOverlay(); });
        t.setOnFocusChangeListener((v, f) -> v.setAlpha(f ? 1.0f : 0.85f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = UiHelpersKt.dpToPx(this, 8);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Round transport button: the corner radius is half of sizeDp, the emphasized play button is
     * larger and uses the accent color, and focus scales it to 112% so the D-pad position is
     * visible.
     */
    private TextView buildControlButton(String text, int sizeDp, boolean emphasized, Function0 onClick) {
        TextView t = UiHelpersKt.createTextView(this, text, emphasized ? 26f : 20f, -1, false);
        t.setGravity(17);
        t.setBackground(UiHelpersKt.createRoundedBackground(this, emphasized ? UiHelpersKt.getGradientStartColor() : 0x66303A4C, sizeDp / 2));
        t.setFocusable(true); t.setClickable(true);
        t.setOnClickListener(v -> { onClick.invoke(); showOverlay(); });
        t.setOnFocusChangeListener((v, f) -> {
            v.setScaleX(f ? 1.12f : 1.0f);
            v.setScaleY(v.getScaleX());
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UiHelpersKt.dpToPx(this, sizeDp), UiHelpersKt.dpToPx(this, sizeDp));
        lp.leftMargin = UiHelpersKt.dpToPx(this, 8); lp.rightMargin = UiHelpersKt.dpToPx(this, 8);
        t.setLayoutParams(lp);
        return t;
    }

    // ---------------- playback + behaviour ----------------

    private void playIndex(int i) {
        // Ignores out-of-range indices; otherwise records the previous index, resets retries,
        // refreshes both panels, loads the media with any resume point, reports the start, adjusts
        // the controls and starts an EPG fetch.
        PlayerState st = PlayerState.INSTANCE;
        List<MediaItem> list = st.getPlaylistItems();
        if (i < 0 || i >= list.size()) return;
        // prevIndex changes only when moving to a different item from a valid one, so replaying
        // the same index keeps the older previous channel.
        if (st.getCurrentIndex() != i && st.getCurrentIndex() >= 0 && st.getCurrentIndex() < list.size()) prevIndex = st.getCurrentIndex();
        st.setCurrentIndex(i); retries = 0;
        MediaItem item = list.get(i);
        // Items without a positive number show their 1-based position, e.g. index 4 shows 5.
        int num = item.getNum() > 0 ? item.getNum() : i + 1;
        // Both panels are reset together: old tech and EPG lines are cleared here and filled again
        // by updateTrackInfo and loadEpg, and the number badge is shown only for live items.
        for (OverlayViews v : CollectionsKt.listOf(new OverlayViews[]{ov, zv})) {
            v.getTitle().setText(item.getTitle());
            // Clearing first means the previous item's logo is not left in place if no new image
            // is set.
            v.getIcon().setImageDrawable(null);
            ImageLoader.INSTANCE.load(item.getIcon(), v.getIcon());
            v.getInfo().setText("");
            v.getNum().setText(String.valueOf(num));
            v.getNum().setVisibility(item.getLive() ? View.VISIBLE : View.GONE);
            v.getNow().setVisibility(View.GONE);
            v.getNext().setVisibility(View.GONE);
            v.getProg().setVisibility(View.GONE);
        }
        // The zap bar is shown only when the full overlay is hidden, since both show the same
        // panel.
        if (overlay.getVisibility() != View.VISIBLE) showZapBar();
        // Panel updates happen even without a player, but loading stops here.
        ExoPlayer p = player; if (p == null) return;
        long resume = 0;
        if (!item.getLive()) {
            // Resume positions are stored as strings keyed by URL; a missing or non-numeric value
            // leaves resume at 0.
            Long saved = StringsKt.toLongOrNull(Prefs.instance.getString2(this, resumeKey(item), ""));
            if (saved != null) resume = saved;
        }
        // Only positions past 10 s are used, e.g. a saved "125000" starts at 125 s and shows a
        // toast with "02:05".
        if (resume > 10000) {
            p.setMediaItem(androidx.media3.common.MediaItem.fromUri(item.getUrl()), resume);
            Toast.makeText(this, LanguageManager.instance.format("Resuming from %s", formatDuration(resume)), Toast.LENGTH_SHORT).show();
        } else {
            p.setMediaItem(androidx.media3.common.MediaItem.fromUri(item.getUrl()));
        }
        p.prepare(); p.setPlayWhenReady(true);
        // Resetting the ping clock delays the first ticker ping to 60 s after the start report.
        lastPingTs = System.currentTimeMillis();
        WatchReporter.INSTANCE.report(this, "start", item);
        updateControls();
        loadEpg(item);
    }

    /**
     * Moves by delta without wrapping. The outgoing item's position is saved first because
     * saveResume reads the current index, which playIndex is about to change; at either end
     * nothing further happens.
     */
    private final void switchBy(int delta) {
        saveResume();
        PlayerState st = PlayerState.INSTANCE;
        int next = st.getCurrentIndex() + delta;
        if (next < 0 || next >= st.getPlaylistItems().size()) return;
        playIndex(next);
    }

    private final void togglePlay() {
        if (player == null) return;
        if (player.isPlaying()) player.pause(); else player.play();
    }

    private final void appendDigit(int d) {
        // A sixth digit starts a new number, e.g. after "12345" typing 6 leaves "6".
        if (digits.length() >= 5) digits.setLength(0);
        digits.append(d); numTv.setText(digits.toString()); numTv.setVisibility(View.VISIBLE);
        // Each digit restarts the 1.8 s commit delay.
        handler.removeCallbacks(commitNum); handler.postDelayed(commitNum, 1800);
    }

    private final void commitInput() {
        // The buffer is cleared and the box hidden before any early return. The number is matched
        // against each item's num, not its position, and the first match plays, e.g. typing 4 then
        // 2 looks for 42; no match shows a "Channel 42 not found" toast.
        Integer ch = StringsKt.toIntOrNull(digits.toString());
        digits.setLength(0); numTv.setVisibility(View.GONE);
        if (ch == null) return;
        List<MediaItem> list = PlayerState.INSTANCE.getPlaylistItems();
        int idx = -1;
        for (int i = 0; i < list.size(); i++) if (list.get(i).getNum() == ch.intValue()) { idx = i; break; }
        if (idx >= 0) playIndex(idx);
        else Toast.makeText(this, LanguageManager.instance.format("Channel %s not found", ch), Toast.LENGTH_SHORT).show();
    }

    private final void showOverlay() {
        // The full overlay replaces the zap bar, so the bar's timer is cancelled and the bar
        // hidden before the overlay is shown.
        if (zapBar != null) { handler.removeCallbacks(hideZap); zapBar.setVisibility(View.GONE); }
        overlay.setVisibility(View.VISIBLE);
        // Removing before posting keeps a single pending hide, 5 s after the latest call.
        handler.removeCallbacks(hideOverlay); handler.postDelayed(hideOverlay, 5000);
    }

    private final void showZapBar() {
        if (zapBar == null) return;
        zapBar.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideZap); handler.postDelayed(hideZap, 5000);
    }

    private final void updateControls() {
        PlayerState st = PlayerState.INSTANCE;
        // Reads the current index without a bounds check, so it relies on playIndex having just
        // validated and set it. Prev/next are hidden for a one-item playlist, and rewind, forward
        // and the seek row for live items.
        MediaItem item = (MediaItem) st.getPlaylistItems().get(st.getCurrentIndex());
        boolean multi = st.getPlaylistItems().size() > 1;
        prevBtn.setVisibility(multi ? View.VISIBLE : View.GONE);
        nextBtn.setVisibility(multi ? View.VISIBLE : View.GONE);
        rewBtn.setVisibility(item.getLive() ? View.GONE : View.VISIBLE);
        fwdBtn.setVisibility(item.getLive() ? View.GONE : View.VISIBLE);
        seekRow.setVisibility(item.getLive() ? View.GONE : View.VISIBLE);
    }

    private final void toggleOverlay() {
        if (overlay.getVisibility() == View.VISIBLE) { handler.removeCallbacks(hideOverlay); overlay.setVisibility(View.GONE); }
        else showOverlay();
    }

    private final void cycleAspect() {
        Prefs prefs = Prefs.instance;
        // Cycles the saved aspect 0, 1, 2, 0, then reapplies the resize mode and relabels the
        // button.
        prefs.putInt2(this, "aspect", (prefs.getInt2(this, "aspect", 0) + 1) % 3);
        pv.setResizeMode(resizeMode());
        aspectBtn.setText("\u26F6 " + aspectLabel());
    }

    // 0 = fit, 3 = fill, 4 = zoom
    private final int resizeMode() {
        int v = Prefs.instance.getInt2(this, "aspect", 0);
        // Saved value 1 maps to 3 and 2 to 4; 0 and any other value give 0.
        return v != 1 ? v != 2 ? 0 : 4 : 3;
    }

    private final String aspectLabel() {
        // The stored value is clamped to 0..2 before indexing, so an out-of-range value still
        // yields a label.
        return LanguageManager.instance.translate((new String[]{"Fit", "Fill", "Zoom"})[RangesKt.coerceIn(Prefs.instance.getInt2(this, "aspect", 0), 0, 2)]);
    }

    private final void showTrackDialog() {
        // Lists every audio track, then every subtitle track, then an Off row, in two parallel
        // lists so the dialog's row index picks the matching action. Names fall back from the
        // format label to its language to "Track N", and selected tracks get a check mark.
        ExoPlayer p = player; if (p == null) return;
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Function0> actions = new ArrayList<>();
        for (Tracks.Group group : p.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_AUDIO) {
                for (int i = 0; i < group.length; i++) {
                    Format f = group.getTrackFormat(i);
                    String name = f.label;
                    if (name == null) {
                        name = f.language;
                        if (name == null) {
                            // N counts all rows listed so far, audio included, e.g. an unnamed
                            // track after two named ones is "Track 3".
                            name = LanguageManager.instance.format("Track %s", Integer.valueOf(labels.size() + 1));
                        }
                    }
                    labels.add(LanguageManager.instance.translate("Audio") + ": " + name + (group.isTrackSelected(i) ? "  \u2713" : ""));
                    // Each action captures this player together with the group and track index.
                    actions.add(new AudioTrackAction(p, group, i));
                }
            }
        }
        for (Tracks.Group group : p.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT) {
                for (int i = 0; i < group.length; i++) {
                    Format f = group.getTrackFormat(i);
                    String name = f.label;
                    if (name == null) {
                        name = f.language;
                        if (name == null) {
                            name = LanguageManager.instance.format("Track %s", Integer.valueOf(labels.size() + 1));
                        }
                    }
                    labels.add(LanguageManager.instance.translate("Subtitle") + ": " + name + (group.isTrackSelected(i) ? "  \u2713" : ""));
                    actions.add(new SubtitleTrackAction(p, group, i));
                }
            }
        }
        // The Off row is appended last, so it sits at index labels.size() - 1.
        labels.add(LanguageManager.instance.translate("Subtitles: Off"));
        actions.add(new SubtitlesOffAction(p));
        // A picked row runs the action stored at the same index.
        new SafeDialogBuilder(this)
            .setTitle("Audio / Subtitles")
            .setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).invoke())
            .show();
    }

    /**
     * Rebuilds the tech line from the video size and the selected video and audio tracks, joins
     * the parts with a middle dot and writes it to both panels, e.g. "1920x1080 · FHD · 25 fps ·
     * H.264 · 4.5 Mbps · AAC Stereo".
     */
    private final void updateTrackInfo() {
        ExoPlayer p = player; if (p == null) return;
        ArrayList<String> parts = new ArrayList<>();
        VideoSize vs = p.getVideoSize();
        if (vs.height > 0) {
            // Graded by vs.height: 2000 or more is 4K, 1000 or more FHD, 700 or more HD, otherwise SD.
            // So 1920x1080 gives "1920x1080 · FHD".
            String q = vs.height >= 2000 ? "4K" : vs.height >= 1000 ? "FHD" : vs.height >= 700 ? "HD" : "SD";
            parts.add(vs.width + "x" + vs.height); parts.add(q);
        }
        for (Tracks.Group group : p.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_VIDEO) {
                for (int i = 0; i < group.length; i++) if (group.isTrackSelected(i)) {
                    Format f = group.getTrackFormat(i);
                    // Frame rate is rounded, e.g. 29.97 becomes 30.
                    if (f.frameRate > 0) parts.add(Math.round(f.frameRate) + " fps");
                    String codec = resolveCodecName(f.sampleMimeType);
                    if (codec != null) parts.add(codec);
                    // Bitrate in bits per second is shown in Mbps with one decimal, e.g. 4500000
                    // gives 4.5 Mbps; rates that are not positive are skipped.
                    if (f.bitrate > 0) parts.add(String.format("%.1f Mbps", f.bitrate / 1000000.0));
                }
            } else if (group.getType() == C.TRACK_TYPE_AUDIO) {
                for (int i = 0; i < group.length; i++) if (group.isTrackSelected(i)) {
                    Format f = group.getTrackFormat(i);
                    String codec = resolveCodecName(f.sampleMimeType);
                    int ch = f.channelCount;
                    // Channel counts 1, 2, 6 and 8 get names; others give an empty string that
                    // becomes null and is dropped.
                    String chStr = ch != 1 ? ch != 2 ? ch != 6 ? ch != 8 ? "" : "7.1" : "5.1" : "Stereo" : "Mono";
                    if (chStr.length() == 0) chStr = null;
                    // Codec and channel layout share one part, e.g. "AAC Stereo"; when both are
                    // missing nothing is added.
                    String joined = String.join(" ", CollectionsKt.listOfNotNull(new String[]{codec, chStr}));
                    if (joined.length() > 0) parts.add(joined);
                }
            }
        }
        String text = String.join("  \u00B7  ", parts);
        ov.getInfo().setText(text); zv.getInfo().setText(text);
    }

    private static String resolveCodecName(String c) {
        // Matches substrings of a MIME type in a fixed order. Order matters: "eac3" is tested
        // before "ac3", which it contains, and "mpeg2" before the generic "mpeg" that maps to MP3.
        // Null or unmatched types give null, which callers leave out.
        if (c == null) return null;
        if (c.contains("avc")) return "H.264";
        if (c.contains("hevc")) return "H.265";
        if (c.contains("av01")) return "AV1";
        if (c.contains("vp9")) return "VP9";
        if (c.contains("mpeg2")) return "MPEG-2";
        if (c.contains("mp4a")) return "AAC";
        if (c.contains("eac3")) return "E-AC3";
        if (c.contains("ac3")) return "AC3";
        if (c.contains("mpeg")) return "MP3";
        return null;
    }

    // ---------------- EPG ----------------

    private final void loadEpg(MediaItem item) {
        // For live items with a non-empty stream id: non-Xtream panels look the stream up in
        // EpgLoader, and Xtream panels ask the server's short EPG, falling back to the playlist's
        // EPG when that is empty. Other items get no EPG.
        Playlist p = PanelStore.INSTANCE.getActivePanel(this);
        if (item.getLive() && p != null && !p.isXtream() && item.getSid().length() > 0) {
            loadEpgAsync(item);
        } else if (item.getLive() && p != null && p.isXtream() && item.getSid().length() != 0) {
            // The fetch runs on a plain thread and its result is applied on the UI thread.
            new Thread(() -> {
                List<EpgItem> raw = new IptvApiClient(p).loadShortEpg(item.getSid());
                List<EpgItem> parsed = raw.isEmpty() ? EpgLoader.INSTANCE.getProgrammesForPlaylist(p, item.getSid()) : raw;
                runOnUiThread(() -> {
                    PlayerState st = PlayerState.INSTANCE;
                    MediaItem cur = (MediaItem) CollectionsKt.getOrNull(st.getPlaylistItems(), st.getCurrentIndex());
                    // If the user has zapped to another stream meanwhile, the result is discarded
                    // so it cannot overwrite the new channel's panels.
                    if (!Intrinsics.areEqual(cur != null ? cur.getSid() : null, item.getSid())) return;
                    if (!parsed.isEmpty()) {
                        // The first entry is taken as the current programme and the second as the
                        // next one.
                        String nowLine = LanguageManager.instance.translate("NOW") + "  " + Formats.formatTime(PlayerActivity.this, parsed.get(0).getStart()) + " ~ " + Formats.formatTime(PlayerActivity.this, parsed.get(0).getEnd()) + "   " + parsed.get(0).getTitle();
                        long dur = parsed.get(0).getEnd() - parsed.get(0).getStart();
                        // Elapsed share in per-mille, clamped to 0..1000: a 20:00-21:00 programme
                        // at 20:15 gives 15 min × 1000 / 60 min = 250, a quarter of the bar. A
                        // zero or negative duration shows no bar.
                        int perMille = dur > 0 ? RangesKt.coerceIn((int) (((System.currentTimeMillis() - parsed.get(0).getStart()) * 1000) / dur), 0, 1000) : 0;
                        for (OverlayViews v : CollectionsKt.listOf(new OverlayViews[]{ov, zv})) {
                            v.getNow().setText(nowLine); v.getNow().setVisibility(View.VISIBLE);
                            if (dur > 0) { v.getProg().setProgress(perMille); v.getProg().setVisibility(View.VISIBLE); }
                        }
                    }
                    if (parsed.size() > 1) {
                        String nextLine = LanguageManager.instance.translate("NEXT") + "  " + Formats.formatTime(PlayerActivity.this, parsed.get(1).getStart()) + "   " + parsed.get(1).getTitle();
                        for (OverlayViews v : CollectionsKt.listOf(new OverlayViews[]{ov, zv})) { v.getNext().setText(nextLine); v.getNext().setVisibility(View.VISIBLE); }
                    }
                });
            }).start();
        }
    }

    private final void loadEpgAsync(MediaItem item) {
        // Same display logic as the Xtream branch of loadEpg, fed from
        // EpgLoader.getProgrammesByStream; an empty result leaves the panels as playIndex cleared
        // them.
        new Thread(() -> {
            List<EpgItem> raw = EpgLoader.INSTANCE.getProgrammesByStream(item.getSid());
            runOnUiThread(() -> {
                if (raw.isEmpty()) return;
                PlayerState st = PlayerState.INSTANCE;
                MediaItem cur = (MediaItem) CollectionsKt.getOrNull(st.getPlaylistItems(), st.getCurrentIndex());
                if (!Intrinsics.areEqual(cur != null ? cur.getSid() : null, item.getSid())) return;
                String nowLine = LanguageManager.instance.translate("NOW") + "  " + Formats.formatTime(PlayerActivity.this, raw.get(0).getStart()) + " ~ " + Formats.formatTime(PlayerActivity.this, raw.get(0).getEnd()) + "   " + raw.get(0).getTitle();
                long dur = raw.get(0).getEnd() - raw.get(0).getStart();
                int perMille = dur > 0 ? RangesKt.coerceIn((int) (((System.currentTimeMillis() - raw.get(0).getStart()) * 1000) / dur), 0, 1000) : 0;
                for (OverlayViews v : CollectionsKt.listOf(new OverlayViews[]{ov, zv})) {
                    v.getNow().setText(nowLine); v.getNow().setVisibility(View.VISIBLE);
                    if (dur > 0) { v.getProg().setProgress(perMille); v.getProg().setVisibility(View.VISIBLE); }
                }
                if (raw.size() > 1) {
                    String nextLine = LanguageManager.instance.translate("NEXT") + "  " + Formats.formatTime(PlayerActivity.this, raw.get(1).getStart()) + "   " + raw.get(1).getTitle();
                    for (OverlayViews v : CollectionsKt.listOf(new OverlayViews[]{ov, zv})) { v.getNext().setText(nextLine); v.getNext().setVisibility(View.VISIBLE); }
                }
            });
        }).start();
    }

    // ---------------- resume ----------------

    private static String resumeKey(MediaItem item) { return "pos_" + item.getUrl().hashCode(); }

    /**
     * Stores the current non-live item's position under resumeKey. Within 30 s of a known end it
     * stores "0" so the next start is from the beginning; otherwise only positions past 10 s are
     * stored, and earlier ones keep the old value. E.g. duration 3600000 and position 3580000 is
     * past 3570000, so "0" is saved.
     */
    private final void saveResume() {
        ExoPlayer p = player; if (p == null) return;
        PlayerState st = PlayerState.INSTANCE;
        MediaItem item = (MediaItem) CollectionsKt.getOrNull(st.getPlaylistItems(), st.getCurrentIndex());
        if (item == null || item.getLive()) return;
        long dur = p.getDuration(), pos = p.getCurrentPosition();
        // near the end: start from the beginning next time
        if (dur > 0 && dur != C.TIME_UNSET && pos > dur - 30000) {
            Prefs.instance.putString2(this, resumeKey(item), "0");
        } else if (pos > 10000) {
            Prefs.instance.putString2(this, resumeKey(item), String.valueOf(pos));
        }
    }

    // ---------------- seek bar + ticker ----------------

    private final String formatDuration(long ms) {
        // Whole seconds are split into hours, minutes and seconds, with hours shown only when
        // non-zero, e.g. 3725000 ms gives "1:02:05" and 65000 ms gives "01:05".
        long t = ms / 1000;
        long h = t / 3600;
        long m = (t % 3600) / 60;
        long s = t % 60;
        String strFormat;
        if (h > 0) strFormat = String.format("%d:%02d:%02d", Arrays.copyOf(new Object[]{Long.valueOf(h), Long.valueOf(m), Long.valueOf(s)}, 3));
        else strFormat = String.format("%02d:%02d", Arrays.copyOf(new Object[]{Long.valueOf(m), Long.valueOf(s)}, 2));
        return strFormat;
    }

    /**
     * Reposts itself every 500 ms on the main handler from onCreate until onStop clears the
     * handler or the sleep timer ends it.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            CounterState cs = CounterState.instance;
            // A positive CounterState timestamp in the past clears the timer state, pauses and
            // calls finishAffinity; returning before the repost stops the ticker.
            if (cs.getTimestamp() > 0 && System.currentTimeMillis() >= cs.getTimestamp()) {
                cs.setTimestamp(0); cs.setCount(0);
                if (player != null) player.pause();
                Toast.makeText(PlayerActivity.this, LanguageManager.instance.translate("Sleep timer ended"), Toast.LENGTH_LONG).show();
                finishAffinity(); return;
            }
            ExoPlayer p = player;
            PlayerState st = PlayerState.INSTANCE;
            MediaItem item = (MediaItem) CollectionsKt.getOrNull(st.getPlaylistItems(), st.getCurrentIndex());
            long now = System.currentTimeMillis();
            // Resume saves are throttled to one per 5 s although the ticker runs every 500 ms.
            if (now - lastSaveTs > 5000) { lastSaveTs = now; saveResume(); }
            // report a ping every 60s while playing
            if (p != null && item != null && p.isPlaying() && now - lastPingTs > 60000) {
                lastPingTs = now; WatchReporter.INSTANCE.report(PlayerActivity.this, "ping", item);
            }
            // Seek-bar updates are for non-live items only and pause while the user drags.
            if (p != null && item != null && !item.getLive() && !seeking) {
                long dur = p.getDuration();
                // skip unknown durations
                if (dur > 0 && dur != C.TIME_UNSET) {
                    // Max and progress are set in seconds, matching the seek listener's
                    // conversion.
                    seek.setMax((int) (dur / 1000));
                    seek.setProgress((int) (p.getCurrentPosition() / 1000));
                    posTv.setText(formatDuration(p.getCurrentPosition())); durTv.setText(formatDuration(dur));
                }
            }
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Saves the position, reports "stop" for the current item, drops every pending callback
     * (ticker, hide timers, digit commit, reconnect), releases the player and finishes, so any
     * later visit goes through onCreate again.
     */
    @Override protected void onStop() {
        super.onStop();
        saveResume();
        PlayerState st = PlayerState.INSTANCE;
        WatchReporter.INSTANCE.report(this, "stop", (MediaItem) CollectionsKt.getOrNull(st.getPlaylistItems(), st.getCurrentIndex()));
        handler.removeCallbacksAndMessages(null);
        if (player != null) player.release();
        // With the field null, the null-guarded paths in this class do nothing.
        player = null;
        finish();
    }
}
