/*
 * Shows one title's poster, name, rating line, description and Play/Back buttons, all built in
 * code from intent extras. Without a url extra the screen closes at once. When the active panel is
 * Xtream-type and a stream id was given, a background thread fetches the title's details and hands
 * them to populateViews on the UI thread. That method replaces the rating line with a compiled
 * meta line, fills the description and may swap the poster. The Play button label depends on a
 * saved position stored under the url's hash.
 */
package com.valrafen.app;

import app.core.Formats;
import app.core.ImageLoader;
import app.core.LanguageManager;
import app.core.Prefs;
import app.core.UiScaleHelper;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.text.StringsKt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class DetailsActivity extends Activity {
    /**
     * Runs on the worker thread started by onCreate. A null result posts nothing, so the
     * placeholder views stay as they are.
     */
    private static final void loadDetails(Playlist playlist, String vodId, DetailsActivity activity, TextView meta, TextView plot, String icon, ImageView poster) {
        JSONObject info = new IptvApiClient(playlist).fetchVodInfo(vodId);
        if (info != null) {
            activity.runOnUiThread(() -> DetailsActivity.populateViews(activity, info, meta, plot, icon, poster));
        }
    }

    private static final void populateViews(DetailsActivity activity, JSONObject info, TextView meta, TextView plot, String icon, ImageView poster) {
        // The fetch can finish after the user has left, so the views of a closing activity are not
        // touched.
        if (activity.isFinishing()) {
            return;
        }
        // Builds the meta line from whichever fields are present, in the order rating, year,
        // genre, duration. For example, rating "7.5", no year, genre "Drama" and duration
        // "01:50:00" give "★ 7.5  •  Drama  •  01:50:00".
        ArrayList parts = new ArrayList();
        String rating = Formats.optString(info, "rating");
        // A rating of "0" is treated as no rating.
        if (rating.length() > 0 && !Intrinsics.areEqual(rating, "0")) {
            parts.add("★ " + rating);
        }
        // Only the first four characters of releasedate are kept, and a value shorter than four
        // adds nothing.
        String year = StringsKt.take(Formats.optString(info, "releasedate"), 4);
        if (year.length() == 4) {
            parts.add(year);
        }
        String genre = Formats.optString(info, "genre");
        if (genre.length() > 0) {
            parts.add(genre);
        }
        String duration = Formats.optString(info, "duration");
        if (duration.length() > 0) {
            parts.add(duration);
        }
        // With no parts, the meta view keeps the rating text passed in through the intent.
        if (!parts.isEmpty()) {
            meta.setText(String.join("  •  ", parts));
        }
        String plotText = Formats.optString(info, "plot");
        if (plotText.length() <= 0) {
            plotText = LanguageManager.instance.translate("No description available for this title.");
        }
        plot.setText(plotText);
        String movieImage = Formats.optString(info, "movie_image");
        // The fetched poster is only used when no icon was passed in.
        if (icon.length() == 0 && movieImage.length() > 0) {
            ImageLoader.INSTANCE.load(movieImage, poster);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(UiScaleHelper.instance.scaleContext(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String titleExtra = getIntent().getStringExtra("title");
        String title = titleExtra == null ? "" : titleExtra;
        String iconExtra = getIntent().getStringExtra("icon");
        String icon = iconExtra == null ? "" : iconExtra;
        String urlExtra = getIntent().getStringExtra("url");
        String url = urlExtra == null ? "" : urlExtra;
        String idExtra = getIntent().getStringExtra("id");
        String streamId = idExtra == null ? "" : idExtra;
        String ratingExtra = getIntent().getStringExtra("rating");
        String rating = ratingExtra == null ? "" : ratingExtra;
        // Nothing can be played without a url, so the screen closes before any views are built.
        if (url.length() == 0) {
            finish();
            return;
        }
        LinearLayout rootLayout = new LinearLayout(this);
        // Orientation 0 is horizontal, putting the poster on the left and the info column on the
        // right; the column below uses 1, vertical.
        rootLayout.setOrientation(0);
        rootLayout.setBackground(UiHelpersKt.createGradientBackground(this));
        rootLayout.setPadding(UiHelpersKt.dpToPx(this, 40), UiHelpersKt.dpToPx(this, 20), UiHelpersKt.dpToPx(this, 40), UiHelpersKt.dpToPx(this, 20));
        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The poster shows the passed-in icon right away, and populateViews loads the fetched
        // image only when this icon is empty.
        ImageLoader.INSTANCE.load(icon, poster);
        LinearLayout.LayoutParams posterParams = UiHelpersKt.createWeightedParams(UiHelpersKt.dpToPx(this, 190), ViewGroup.LayoutParams.MATCH_PARENT, 0.0f);
        posterParams.rightMargin = UiHelpersKt.dpToPx(this, 28);
        rootLayout.addView(poster, posterParams);
        LinearLayout infoLayout = new LinearLayout(this);
        infoLayout.setOrientation(1);
        TextView titleView = UiHelpersKt.createTextView(this, title, 26.0f, Color.WHITE, true);
        titleView.setMaxLines(2);
        infoLayout.addView(titleView);
        TextView ratingView = UiHelpersKt.createTextView(this, rating, 14.0f, UiHelpersKt.getDividerColor(), false);
        ratingView.setPadding(0, UiHelpersKt.dpToPx(this, 6), 0, UiHelpersKt.dpToPx(this, 10));
        infoLayout.addView(ratingView);
        Playlist activePanel = PanelStore.INSTANCE.getActivePanel(this);
        // Details are fetched only for Xtream-type panels with a non-empty stream id. Otherwise
        // the description shows the fixed placeholder and no thread starts.
        final boolean hasDetails = activePanel != null && activePanel.isXtream() && streamId.length() > 0;
        final TextView plotView = UiHelpersKt.createTextView(this, hasDetails ? "" : "No description available for this title.", 15.0f, Color.WHITE, false);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(plotView);
        // Width MATCH_PARENT with zero height and weight 1 lets the scrolling description take all
        // the vertical space left between the title and the buttons.
        infoLayout.addView(scrollView, UiHelpersKt.createWeightedParams(-1, 0, 1.0f));
        // The saved position is read from the key "pos_" plus the url's hash code. A missing or
        // non-numeric value parses to null and counts as 0.
        final Long savedPosition = StringsKt.toLongOrNull(Prefs.instance.getString2(this, "pos_" + url.hashCode(), ""));
        long position = savedPosition != null ? savedPosition.longValue() : 0L;
        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(0);
        buttonRow.setPadding(0, UiHelpersKt.dpToPx(this, 12), 0, 0);
        // The label reads Resume only when the saved position is above 10000; both labels run the
        // same PlayAction.
        View playButton = UiHelpersKt.createButton(this, position > 10000L ? "▶ Resume" : "▶ Play", UiHelpersKt.getGradientStartColor(), new PlayAction(title, url, icon, streamId, this));
        LinearLayout.LayoutParams playParams = UiHelpersKt.createWeightedParams(UiHelpersKt.dpToPx(this, 150), UiHelpersKt.dpToPx(this, 42), 0.0f);
        playParams.rightMargin = UiHelpersKt.dpToPx(this, 12);
        buttonRow.addView(playButton, playParams);
        final class BackAction extends Lambda implements Function0 {
            public final void finishActivity() {
                DetailsActivity.this.finish();
            }

            @Override
            public Object invoke() {
                finishActivity();
                return Unit.INSTANCE;
            }

            BackAction() {
                super(0);
            }
        }
        buttonRow.addView(UiHelpersKt.createButton(this, "Back", UiHelpersKt.getScrimColor(), new BackAction()), UiHelpersKt.createWeightedParams(UiHelpersKt.dpToPx(this, 110), UiHelpersKt.dpToPx(this, 42), 0.0f));
        infoLayout.addView(buttonRow, UiHelpersKt.createWeightedParams(-1, -2, 0.0f));
        rootLayout.addView(infoLayout, UiHelpersKt.createWeightedParams(0, -1, 1.0f));
        setContentView(rootLayout);
        // Focus starts on Play, so the first selection acts on it.
        playButton.requestFocus();
        if (!hasDetails || activePanel == null) {
            return;
        }
        final String vodId = streamId;
        final DetailsActivity activity = this;
        final String iconUrl = icon;
        // The network fetch runs off the main thread, and loadDetails posts its results back with
        // runOnUiThread.
        new Thread(() -> DetailsActivity.loadDetails(activePanel, vodId, activity, ratingView, plotView, iconUrl, poster)).start();
    }
}
