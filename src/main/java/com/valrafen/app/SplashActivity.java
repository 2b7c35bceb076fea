/*
 * Shows a fading logo, waits, then either goes straight to the playlists screen or first asks for
 * a disclaimer to be accepted. onCreate schedules onDelayFinished on the main looper, and
 * showDisclaimer checks a stored flag. Accepting the dialog sets that flag, so later launches skip
 * it. Leaving goes through TransitionHelper.exitScreen, whose callback opens PlaylistsActivity and
 * finishes this screen.
 */
package com.valrafen.app;

import app.core.Prefs;
import app.core.ResIds;
import app.core.ThemedDialogBuilder;
import app.core.TransitionHelper;
import app.core.UiScaleHelper;

import M0.a_2;

import N0.e_2;

import B0.o_2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

public final class SplashActivity extends Activity {
    private final void navigateToPlaylists() {
        // The callback handed to exitScreen starts the playlists screen and finishes the splash,
        // so Back does not return to it.
        final class OpenPlaylistsAction extends e_2 implements a_2 {
            public final void openPlaylists() {
                SplashActivity.this.startActivity(new Intent(SplashActivity.this, PlaylistsActivity.class));
                SplashActivity.this.finish();
            }

            @Override
            public Object b() {
                openPlaylists();
                return o_2.a;
            }

            OpenPlaylistsAction() {
                super(0);
            }
        }
        TransitionHelper.instance.exitScreen(this, new OpenPlaylistsAction());
    }

    private static final void onDelayFinished(SplashActivity splashActivity) {
        // The user may have left during the delay, so no dialog is shown for a finishing activity.
        if (splashActivity.isFinishing()) {
            return;
        }
        splashActivity.showDisclaimer();
    }

    private final void showDisclaimer() {
        if (Prefs.getBoolean2(Prefs.instance, this, "disclaimer_ok", false, 4, null)) {
            navigateToPlaylists();
        } else {
            // The dialog is not cancelable, so its two buttons are the only way out.
            new ThemedDialogBuilder(this).setTitle("Vision 4K Pro").setMessage(UiHelpersKt.getDisclaimerText()).setCancelable(false).setPositiveButton("I understand", (dialog, which) -> onDisclaimerAccepted(this, dialog, which)).setNegativeButton("Exit", (dialog, which) -> onDisclaimerDeclined(this, dialog, which)).show();
        }
    }

    private static final void onDisclaimerAccepted(SplashActivity splashActivity, DialogInterface dialogInterface, int which) {
        Prefs.instance.putBoolean2(splashActivity, "disclaimer_ok", true);
        splashActivity.navigateToPlaylists();
    }

    private static final void onDisclaimerDeclined(SplashActivity splashActivity, DialogInterface dialogInterface, int which) {
        // Declining closes this activity and every activity below it in the task.
        splashActivity.finishAffinity();
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(UiScaleHelper.instance.scaleContext(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackground(UiHelpersKt.createGradientBackground(this));
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(ResIds.themeResId);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The logo is 30% of the screen width with wrap-content height, and gravity 17 is
        // Gravity.CENTER.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (getResources().getDisplayMetrics().widthPixels * 0.3d), -2);
        layoutParams.gravity = 17;
        frameLayout.addView(imageView, layoutParams);
        setContentView(frameLayout);
        TransitionHelper.instance.prepare(this);
        // The logo starts invisible and fades in over 500 ms, well before the 1300 ms delay ends.
        imageView.setAlpha(0.0f);
        imageView.animate().alpha(1.0f).setDuration(500L).start();
        // After 1300 ms the disclaimer check runs on the main thread, where the dialog must be
        // shown.
        new Handler(Looper.getMainLooper()).postDelayed(() -> onDelayFinished(this), 1300L);
    }
}
