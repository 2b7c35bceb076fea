/*
 * Builds the settings screen as a grid of tiles and runs each tile's action. onCreate creates the
 * ActionItem list, drops any label that UpdateMenu lists, and lays the rest out four per row; each
 * tile click goes through ItemAction to the item's callback. Most tiles call showChoice, whose
 * single-choice dialog hands the tapped index to a Function1 class that writes Prefs. Category
 * hiding and update checks load on a new Thread and return through runOnUiThread before touching
 * views. The public static helpers at the end let those callback classes reach the private
 * methods.
 */
package com.valrafen.app;

import app.core.ActionItem;
import app.core.AppConfig;
import app.core.Category;
import app.core.CounterState;
import app.core.DeviceIds;
import app.core.Formats;
import app.core.LanguageManager;
import app.core.Prefs;
import app.core.PlaylistCache;
import app.core.ThemedDialogBuilder;
import app.core.TrialManager;
import app.core.UiScaleHelper;
import app.core.UpdateMenu;

import kotlin.Pair;
import kotlin.Unit;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import kotlin.text.StringsKt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class SettingsActivity extends Activity {

    /**
     * Runs on the worker thread started by loadCategories. Any exception from the cache load is
     * swallowed into an empty list, which showCategoryPicker turns into the "No categories found"
     * toast. The result is posted to the UI thread because the picker builds a dialog.
     */
    private static final void fetchCategories(Playlist playlist, final String kind, final SettingsActivity settingsActivity, final String title) {
        List categories;
        try {
            categories = (List) PlaylistCache.instance.loadItems(playlist, kind).getItems();
        } catch (Exception unused) {
            categories = CollectionsKt.emptyList();
        }
        // Copied into a final local so that the anonymous Runnable can capture it.
        final List list = categories;
        settingsActivity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                SettingsActivity.showCategoryPicker(list, settingsActivity, kind, title);
            }
        });
    }

    /**
     * Shows every category name as a multi-choice row. A row starts checked when its name is
     * already in the saved set "hide_" + kind; for kind "live" the key is "hide_live". The checked
     * array is shared by both listeners, so toggles stay in memory until Save writes them, and
     * Cancel discards them.
     */
    private static final void showCategoryPicker(List list, final SettingsActivity settingsActivity, final String kind, String title) {
        // The list arrives from a background load; a screen already left shows nothing.
        if (settingsActivity.isFinishing()) {
            return;
        }
        if (list.isEmpty()) {
            UiHelpersKt.showToast(settingsActivity, "No categories found");
            return;
        }
        Iterable<Category> iterable = list;
        // Names are collected in list order, so index i of names, of checked and of the dialog
        // rows all refer to the same category.
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        for (Category category : iterable) {
            arrayList.add(category.getName());
        }
        final String[] names = (String[]) arrayList.toArray(new String[0]);
        Set hidden = Prefs.instance.getStringSet2(settingsActivity, "hide_" + kind);
        // Sized to names, so the dialog's row index is also a valid index into this array.
        final boolean[] checked = new boolean[names.length];
        int length = names.length;
        for (int i = 0; i < length; i++) {
            checked[i] = hidden.contains(names[i]);
        }
        new ThemedDialogBuilder(settingsActivity).setTitle(title).setMultiChoiceItems((CharSequence[]) names, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                SettingsActivity.toggleCategory(checked, dialogInterface, which, isChecked);
            }
        }).setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                SettingsActivity.saveHiddenCategories(names, checked, settingsActivity, kind, dialogInterface, which);
            }
        }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Keeps the shared checked array in step with each row the user toggles; which is the row's
     * index in names.
     */
    private static final void toggleCategory(boolean[] checked, DialogInterface dialogInterface, int which, boolean isChecked) {
        checked[which] = isChecked;
    }

    /**
     * Rebuilds the hidden set from the dialog rows alone: only names that are in the current list
     * and checked are saved, so a name hidden earlier that no longer appears in the list is
     * dropped. Example: saved {A, X}, list [A, B], user also checks B, and the saved set becomes
     * {A, B}.
     */
    private static final void saveHiddenCategories(String[] names, boolean[] checked, SettingsActivity settingsActivity, String kind, DialogInterface dialogInterface, int which) {
        HashSet hashSet = new HashSet();
        int length = names.length;
        for (int i = 0; i < length; i++) {
            if (checked[i]) {
                hashSet.add(names[i]);
            }
        }
        Prefs.instance.putStringSet2(settingsActivity, "hide_" + kind, hashSet);
    }

    /**
     * Needs an active playlist; without one it only shows a toast. Otherwise the load runs on a
     * new Thread, and the "Loading categories..." toast is the only feedback until the picker or
     * the empty-list toast appears.
     */
    private final void loadCategories(final String kind, final String title) {
        final Playlist activePanel = PanelStore.instance.getActivePanel(this);
        if (activePanel == null) {
            UiHelpersKt.showToast(this, "Add a playlist first");
        } else {
            UiHelpersKt.showToast(this, "Loading categories...");
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    SettingsActivity.fetchCategories(activePanel, kind, SettingsActivity.this, title);
                }
            }).start();
        }
    }

    /**
     * Builds one read-only message from the device identifiers, app version, activation expiry and
     * active playlist name. When there is no active playlist, or its name is null, the translated
     * "none" is shown instead.
     */
    private final void showDeviceInfo() {
        Playlist activePanel = PanelStore.instance.getActivePanel(this);
        String playlistName = activePanel != null ? activePanel.getName() : null;
        if (playlistName == null) {
            playlistName = LanguageManager.instance.translate("none");
        }
        // Only the labels pass through translate; the MAC and key labels are fixed English text,
        // and the values are shown as returned.
        new ThemedDialogBuilder(this).setTitle("Device info").setMessage("MAC: " + DeviceIds.instance.getMacAddress(this) + "\nKey: " + DeviceIds.instance.getDeviceCode(this) + "\n" + LanguageManager.instance.translate("Version") + ": " + Formats.getAppVersion(this) + "\n" + LanguageManager.instance.translate("Activation until") + ": " + TrialManager.instance.getExpiryDate(this) + "\n" + LanguageManager.instance.translate("Playlist") + ": " + playlistName).setPositiveButton("OK", null).show();
    }

    /**
     * Applies the pick before closing. The Function1 receives the boxed index and runs its Prefs
     * write, plus recreate for some choices; then the dialog is dismissed, so one tap both saves
     * and closes, with no OK button.
     */
    private static final void onChoicePicked(Function1 onPick, DialogInterface dialogInterface, int which) {
        onPick.invoke(Integer.valueOf(which));
        dialogInterface.dismiss();
    }

    /**
     * checked is the row shown as selected when the dialog opens, and -1 selects none, as the
     * Parental Control menu passes. The choice classes store or map the raw index, so the order of
     * items must match how the paired Function1 reads it; reordering labels changes the meaning of
     * stored values.
     */
    private final void showSingleChoice(String title, String[] items, int checked, final Function1<? super Integer, Unit> onPick) {
        new ThemedDialogBuilder(this).setTitle(title).setSingleChoiceItems((CharSequence[]) items, checked, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                SettingsActivity.onChoicePicked(onPick, dialogInterface, which);
            }
        }).show();
    }

    /**
     * Runs on the worker thread from checkForUpdates. It fetches the AppConfig, calls
     * checkActivation, and then reads RemoteConfig's latest version and link. Those win when the
     * version is newer than the installed one and the link is not blank; otherwise the AppConfig's
     * latest and apk fields are used, with null turned into an empty string. Example: RemoteConfig
     * reports a newer version with a blank link, so the AppConfig values are used.
     */
    private static final void fetchUpdateInfo(final SettingsActivity settingsActivity) {
        final AppConfig fetchStatus = RemoteConfig.INSTANCE.fetchStatus();
        RemoteConfig.INSTANCE.checkActivation(settingsActivity);
        // These empty defaults remain when neither source applies; showUpdateResult never offers
        // an update with a blank link.
        String apk = "";
        String version = "";
        // Prefer the activation server's info when it offers a newer build with a download link
        if (Formats.isUpdateAvailable(RemoteConfig.INSTANCE.getLatestVersion(), Formats.getAppVersion(settingsActivity)) && !StringsKt.isBlank(RemoteConfig.INSTANCE.getApkLink())) {
            version = RemoteConfig.INSTANCE.getLatestVersion();
            apk = RemoteConfig.INSTANCE.getApkLink();
        } else if (fetchStatus != null) {
            String latest = fetchStatus.getLatest();
            if (latest == null) {
                latest = "";
            }
            version = latest;
            String link = fetchStatus.getApk();
            if (link != null) {
                apk = link;
            }
        }
        final String apkLink = apk;
        final String latestVersion = version;
        settingsActivity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                SettingsActivity.showUpdateResult(settingsActivity, fetchStatus, apkLink, latestVersion);
            }
        });
    }

    /**
     * Has three outcomes. With neither an AppConfig nor a RemoteConfig latest version, a toast
     * reports that the check failed, worded by whether the network is connected. With a non-blank
     * link and a newer version, a dialog offers to open the link. Every other case, including a
     * newer version with no link, toasts that the installed version is current.
     */
    private static final void showUpdateResult(final SettingsActivity settingsActivity, AppConfig appConfig, final String apk, final String version) {
        // The check ran in the background, so the user may already have left the screen; no toast
        // or dialog is shown then.
        if (settingsActivity.isFinishing()) {
            return;
        }
        if (appConfig == null && RemoteConfig.INSTANCE.getLatestVersion().length() == 0) {
            UiHelpersKt.showToast(settingsActivity, UiHelpersKt.isNetworkConnected(settingsActivity) ? "Could not check for updates" : "No internet connection");
        } else if (!StringsKt.isBlank(apk) && Formats.isUpdateAvailable(version, Formats.getAppVersion(settingsActivity))) {
            new ThemedDialogBuilder(settingsActivity).setTitle("Update available").setMessage("Version " + version + " is available.").setPositiveButton("Update", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    SettingsActivity.openUpdateLink(settingsActivity, apk, dialogInterface, which);
                }
            }).setNegativeButton("Later", null).show();
        } else {
            UiHelpersKt.showToast(settingsActivity, LanguageManager.instance.format("You have the latest version (v%s)", Formats.getAppVersion(settingsActivity)));
        }
    }

    /**
     * Opens the link with a generic VIEW intent and leaves the choice of app to Android. Any
     * exception, such as no installed app being able to handle the URI, is caught and ignored, so
     * the tap then does nothing.
     */
    private static final void openUpdateLink(SettingsActivity settingsActivity, String apk, DialogInterface dialogInterface, int which) {
        try {
            settingsActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(apk)));
        } catch (Exception unused) {
        }
    }

    /**
     * Shows an immediate toast, then moves the check off the UI thread; the result comes back
     * through fetchUpdateInfo and showUpdateResult.
     */
    private final void checkForUpdates() {
        UiHelpersKt.showToast(this, "Checking...");
        new Thread(new Runnable() {
            @Override
            public final void run() {
                SettingsActivity.fetchUpdateInfo(SettingsActivity.this);
            }
        }).start();
    }

    /**
     * Only the length is checked: exactly four characters are saved under "pin". Any other length,
     * including empty, leaves the stored PIN unchanged and only shows a toast. If no PIN was set
     * before, Parental Control keeps opening this dialog until a four-character PIN is saved.
     */
    private static final void savePin(EditText editText, SettingsActivity settingsActivity, DialogInterface dialogInterface, int which) {
        String pin = editText.getText().toString();
        String message;
        if (pin.length() == 4) {
            Prefs.instance.putString2(settingsActivity, "pin", pin);
            message = "PIN saved";
        } else {
            message = "PIN must be 4 digits";
        }
        UiHelpersKt.showToast(settingsActivity, message);
    }

    /**
     * Serves both first-time setup from openParentalControl and "Change PIN" from
     * ParentalPinChoice; a successful save overwrites any existing PIN.
     */
    private final void showPinDialog() {
        final EditText editText = new EditText(this);
        editText.setHint(LanguageManager.instance.translate("New 4-digit PIN"));
        // Input type 18 is the Android number class (2) combined with the number-password
        // variation (16): a digit keypad with the entry masked.
        editText.setInputType(18);
        new ThemedDialogBuilder(this).setTitle("Set PIN").setMessage("Adult categories (xxx, adult, 18+) will ask for this PIN.").setView(editText).setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                SettingsActivity.savePin(editText, SettingsActivity.this, dialogInterface, which);
            }
        }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Wraps the base context before the activity uses it, so this screen's resources are looked up
     * through the context that UiHelper's scaleContext returns. recreate in UiScaleChoice and
     * DeviceModeChoice builds a new instance, which passes through here again.
     */
    @Override
    protected void attachBaseContext(Context b) {
        super.attachBaseContext(UiScaleHelper.INSTANCE.scaleContext(b));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelpersKt.applyImmersiveMode(this);
        LinearLayout linearLayout = new LinearLayout(this);
        // Orientation 1 is LinearLayout.VERTICAL, so the header, the scrollable grid and the MAC
        // footer stack from top to bottom.
        linearLayout.setOrientation(1);
        linearLayout.setBackground(UiHelpersKt.createGradientBackground(this));
        linearLayout.setPadding(UiHelpersKt.dpToPx(this, 24), UiHelpersKt.dpToPx(this, 10), UiHelpersKt.dpToPx(this, 24), UiHelpersKt.dpToPx(this, 10));
        // In this header FrameLayout the back arrow and the title overlap the full width, so the
        // title stays centered no matter how wide the arrow is.
        FrameLayout frameLayout = new FrameLayout(this);
        TextView backButton = UiHelpersKt.createTextViewDefault$default(this, "←", 30.0f, 0, false, 12, null);
        backButton.setPadding(UiHelpersKt.dpToPx(this, 8), 0, UiHelpersKt.dpToPx(this, 16), 0);
        backButton.setClickable(true);
        backButton.setFocusable(true);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SettingsActivity.closeOnClick(SettingsActivity.this, view);
            }
        });
        // -2 is WRAP_CONTENT; the arrow sits at the start edge, centered vertically.
        frameLayout.addView(backButton, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.CENTER));
        // Gravity 17 is Gravity.CENTER, so the title is centered across the whole header.
        frameLayout.addView(UiHelpersKt.createTextViewDefault$default(this, "Settings", 24.0f, 0, false, 12, null), new FrameLayout.LayoutParams(-2, -2, 17));
        linearLayout.addView(frameLayout, UiHelpersKt.createWeightedParamsDefault$default(-1, -2, 0.0f, 4, null));
        // Tiles appear in this list's order. Any label that UpdateMenu lists is removed below, so
        // a label here must match that title exactly to be hidden.
        ActionItem actionItem = new ActionItem("➕", "Add Playlist", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, (Class<?>) AddPlaylistActivity.class));
            }
        });
        ActionItem actionItem2 = new ActionItem("🔒", "Parental Control", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                SettingsActivity.runParentalControl(SettingsActivity.this);
            }
        });
        ActionItem actionItem3 = new ActionItem("📋", "Change Playlist", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, (Class<?>) PlaylistsActivity.class).putExtra("pick", true));
            }
        });
        ActionItem actionItem4 = new ActionItem("🔠", "Change Layout", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                SettingsActivity settingsActivity = SettingsActivity.this;
                // The default of 1 preselects "Medium" when no text size is saved; TextSizeChoice
                // writes the tapped index back under the same "text" key.
                SettingsActivity.showChoice(settingsActivity, "Text size", new String[]{"Small", "Medium", "Large"}, Prefs.instance.getInt2(settingsActivity, "text", 1), new TextSizeChoice(SettingsActivity.this));
            }
        });
        // The kind string goes both to PlaylistCache.loadItems and into the "hide_" + kind key, so
        // "live", "movies" and "series" each keep their own hidden set.
        ActionItem actionItem5 = new ActionItem("🚫", "Hide Live Categories", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                SettingsActivity.hideCategories(SettingsActivity.this, "live", "Hide Live Categories");
            }
        });
        ActionItem actionItem6 = new ActionItem("🚫", "Hide Vod Categories", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                SettingsActivity.hideCategories(SettingsActivity.this, "movies", "Hide Vod Categories");
            }
        });
        ActionItem actionItem7 = new ActionItem("🚫", "Hide Series Categories", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                SettingsActivity.hideCategories(SettingsActivity.this, "series", "Hide Series Categories");
            }
        });
        ActionItem actionItem8 = new ActionItem("🗑", "Clear History Movies", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                // clearRecent uses the same kind strings as the hide tiles, so each history tile
                // clears only its own kind.
                Prefs.instance.clearRecent(SettingsActivity.this, "movies");
                UiHelpersKt.showToast(SettingsActivity.this, "History cleared");
            }
        });
        ActionItem actionItem9 = new ActionItem("🗑", "Clear History Series", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                Prefs.instance.clearRecent(SettingsActivity.this, "series");
                UiHelpersKt.showToast(SettingsActivity.this, "History cleared");
            }
        });
        ActionItem actionItem10 = new ActionItem("🗑", "Clear History Live", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                Prefs.instance.clearRecent(SettingsActivity.this, "live");
                UiHelpersKt.showToast(SettingsActivity.this, "History cleared");
            }
        });
        ActionItem actionItem11 = new ActionItem("⭐", "Clear Favorites", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                // Asks for confirmation first: only Clear overwrites "fav" with an empty set, and
                // Cancel leaves it untouched.
                AlertDialog.Builder builder = new ThemedDialogBuilder(SettingsActivity.this).setTitle("Clear favorites?");
                builder.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Prefs.instance.putStringSet2(SettingsActivity.this, "fav", SetsKt.emptySet());
                        UiHelpersKt.showToast(SettingsActivity.this, "Favorites cleared");
                    }
                }).setNegativeButton("Cancel", null).show();
            }
        });
        // Copied into an ArrayList because the filter below removes entries through the iterator,
        // which needs a mutable list.
        ArrayList<ActionItem> arrayList = new ArrayList<ActionItem>(CollectionsKt.listOf(new ActionItem[]{actionItem, actionItem2, actionItem3, actionItem4, actionItem5, actionItem6, actionItem7, actionItem8, actionItem9, actionItem10, actionItem11, new ActionItem("📡", "Live Stream Format", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                SettingsActivity settingsActivity = SettingsActivity.this;
                // A stored "m3u8" preselects row 1; any other value, including the default "ts",
                // preselects row 0, matching what StreamFormatChoice writes.
                SettingsActivity.showChoice(settingsActivity, "Live stream format", new String[]{"TS", "M3U8"}, Intrinsics.areEqual(Prefs.instance.getString2(settingsActivity, "fmt", "ts"), "m3u8") ? 1 : 0, new StreamFormatChoice(SettingsActivity.this));
            }
        }), new ActionItem("▶", "External players", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                SettingsActivity settingsActivity = SettingsActivity.this;
                // Preselects "External player" only when "ext" is true; a missing value counts as
                // false.
                SettingsActivity.showChoice(settingsActivity, "Player", new String[]{"Built-in player", "External player"}, Prefs.getBoolean2Default(Prefs.instance, settingsActivity, "ext", false, 4, null) ? 1 : 0, new PlayerChoice(SettingsActivity.this));
            }
        }), new ActionItem("✨", "Auto Play", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                SettingsActivity settingsActivity = SettingsActivity.this;
                SettingsActivity.showChoice(settingsActivity, "Auto play last channel", new String[]{"Off", "On"}, Prefs.getBoolean2Default(Prefs.instance, settingsActivity, "auto", false, 4, null) ? 1 : 0, new AutoPlayChoice(SettingsActivity.this));
            }
        }), new ActionItem("🕒", "Time Format", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                SettingsActivity settingsActivity = SettingsActivity.this;
                // A missing "h24" counts as true, so "24 hour" is preselected by default.
                SettingsActivity.showChoice(settingsActivity, "Time format", new String[]{"12 hour", "24 hour"}, Prefs.instance.getBoolean2(settingsActivity, "h24", true) ? 1 : 0, new TimeFormatChoice(SettingsActivity.this));
            }
        }), new ActionItem("🖥", "Aspect Ratio", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                SettingsActivity settingsActivity = SettingsActivity.this;
                // The default of 0 preselects "Fit"; the stored int is the row index itself.
                SettingsActivity.showChoice(settingsActivity, "Aspect ratio", new String[]{"Fit", "Fill", "Zoom"}, Prefs.getInt2Default(Prefs.instance, settingsActivity, "aspect", 0, 4, null), new AspectRatioChoice(SettingsActivity.this));
            }
        }), new ActionItem("📶", "Buffer", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                SettingsActivity settingsActivity = SettingsActivity.this;
                // The default of 1 preselects "Normal"; BufferChoice stores the row index itself.
                SettingsActivity.showChoice(settingsActivity, "Buffer size", new String[]{"Low (fast start)", "Normal", "High (weak internet)"}, Prefs.instance.getInt2(settingsActivity, "buffer", 1), new BufferChoice(SettingsActivity.this));
            }
        }), new ActionItem("📺", "Device Mode", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                SettingsActivity settingsActivity = SettingsActivity.this;
                // The default of 0 preselects "Auto"; choosing any row saves it and recreates this
                // activity.
                SettingsActivity.showChoice(settingsActivity, "Device mode", new String[]{"Auto", "Phone", "Android TV / Box"}, Prefs.getInt2Default(Prefs.instance, settingsActivity, "device_mode", 0, 4, null), new DeviceModeChoice(SettingsActivity.this));
            }
        }), new ActionItem("📐", "Interface size", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                SettingsActivity settingsActivity = SettingsActivity.this;
                // The default of 0 preselects the automatic size; UiScaleChoice saves the row and
                // recreates the activity.
                SettingsActivity.showChoice(settingsActivity, "Interface size", new String[]{"Auto (same on all screens)", "System"}, Prefs.getInt2Default(Prefs.instance, settingsActivity, "ui_scale", 0, 4, null), new UiScaleChoice(SettingsActivity.this));
            }
        }), new ActionItem("🎨", "Background", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                // Row labels come from getPatternNames, so the stored "bg" index refers to that
                // list's order.
                SettingsActivity.showChoice(SettingsActivity.this, "Home background", UiHelpersKt.getPatternNames(), Prefs.instance.getInt2(SettingsActivity.this, "bg", 0), new BackgroundChoice(SettingsActivity.this));
            }
        }), new ActionItem("🔄", "Check for Updates", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                SettingsActivity.runCheckUpdates(SettingsActivity.this);
            }
        }), new ActionItem("🌐", "Language", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                Pair<String, String>[] languages = LanguageManager.instance.getLanguages();
                int i = 0;
                int length = languages.length;
                int index = 0;
                // Find the saved language code, or -1 when it is not in the list
                while (true) {
                    if (index >= length) {
                        index = -1;
                        break;
                    } else if (Intrinsics.areEqual(languages[index].getFirst(), LanguageManager.instance.getSavedCode(SettingsActivity.this))) {
                        break;
                    } else {
                        index++;
                    }
                }
                // A saved code that is not in the list (index -1) falls back to row 0. Example:
                // the list holds codes a and b, the saved code is c, the search gives -1, and the
                // first row is preselected.
                int selected = RangesKt.coerceAtLeast(index, 0);
                int count = LanguageManager.instance.getLanguages().length;
                // Rows show each pair's second element; LanguageChoice maps the tapped row back to
                // the first element at the same index.
                String[] names = new String[count];
                while (i < count) {
                    names[i] = LanguageManager.instance.getLanguages()[i].getSecond();
                    i++;
                }
                SettingsActivity.showChoice(SettingsActivity.this, "Language", names, selected, new LanguageChoice(SettingsActivity.this));
            }
        }), new ActionItem("📱", "Device Info", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                SettingsActivity.runDeviceInfo(SettingsActivity.this);
            }
        }), new ActionItem("ℹ", "About", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                // The title joins the app name with the installed version; the message is the
                // shared disclaimer text.
                new ThemedDialogBuilder(SettingsActivity.this).setTitle("Vision 4K Pro v" + Formats.getAppVersion(SettingsActivity.this)).setMessage(UiHelpersKt.getDisclaimerText()).setPositiveButton("OK", null).show();
            }
        }), new ActionItem("😴", "Sleep Timer", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                // labels and minutes are parallel arrays, so row i means minutes[i]. The same
                // minutes array is handed to SleepTimerChoice, which indexes it with the tapped
                // row.
                String[] labels = {"Off", "15 minutes", "30 minutes", "60 minutes", "90 minutes", "120 minutes"};
                int[] minutes = {0, 15, 30, 60, 90, 120};
                // Preselects the row whose minutes equal the current CounterState count; a count
                // that is not in the array makes indexOf return -1, which falls back to "Off".
                // Example: a count of 45 gives -1 and then row 0.
                int selected = RangesKt.coerceAtLeast(ArraysKt.indexOf(minutes, CounterState.instance.getCount()), 0);
                SettingsActivity settingsActivity = SettingsActivity.this;
                SettingsActivity.showChoice(settingsActivity, "Sleep timer", labels, selected, new SleepTimerChoice(minutes, settingsActivity));
            }
        }), new ActionItem("💬", "Contact / Renew", new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                UiHelpersKt.openRenewalRequest(SettingsActivity.this);
            }
        })}));
        // Leave out the tiles whose label is listed as hidden
        Iterator<ActionItem> it = arrayList.iterator();
        while (it.hasNext()) {
            if (UpdateMenu.instance.getTitles().contains(it.next().getLabel())) {
                it.remove();
            }
        }
        // Example: with no label hidden, the 26 tiles make seven rows, and the last row holds two
        // tiles and two empty spacers.
        List<List<ActionItem>> chunked = CollectionsKt.chunked(arrayList, 4);
        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(1);
        // Four tiles per row; empty views pad out the last row
        for (List<ActionItem> list : chunked) {
            LinearLayout linearLayout3 = new LinearLayout(this);
            linearLayout3.setOrientation(0);
            for (int i2 = 0; i2 < 4; i2++) {
                // Each cell has width 0 and weight 1, so the four cells split the row evenly at 64
                // dp high; a new params object is made for each cell so each view gets its own.
                ViewGroup.MarginLayoutParams createWeightedParams = UiHelpersKt.createWeightedParams(0, UiHelpersKt.dpToPx(this, 64), 1.0f);
                createWeightedParams.setMargins(UiHelpersKt.dpToPx(this, 5), UiHelpersKt.dpToPx(this, 5), UiHelpersKt.dpToPx(this, 5), UiHelpersKt.dpToPx(this, 5));
                if (i2 < list.size()) {
                    ActionItem actionItem12 = list.get(i2);
                    linearLayout3.addView(UiHelpersKt.createTile(this, actionItem12.getIcon(), actionItem12.getLabel(), 22.0f, 15.0f, true, new ItemAction(actionItem12)), createWeightedParams);
                } else {
                    // The empty spacer keeps the last row's tiles the same width as those in full
                    // rows.
                    linearLayout3.addView(new View(this), createWeightedParams);
                }
            }
            linearLayout2.addView(linearLayout3, UiHelpersKt.createWeightedParamsDefault$default(-1, -2, 0.0f, 4, null));
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(linearLayout2);
        // Height 0 with weight 1 makes the scroll view take whatever height the header and the MAC
        // footer leave.
        LinearLayout.LayoutParams scrollParams = UiHelpersKt.createWeightedParams(-1, 0, 1.0f);
        scrollParams.topMargin = UiHelpersKt.dpToPx(this, 8);
        linearLayout.addView(scrollView, scrollParams);
        // The footer repeats the MAC address shown in Device info; -1 is passed with the text size
        // and the bold flag.
        TextView textView = UiHelpersKt.createTextView(this, LanguageManager.instance.translate("Mac Address") + ": " + DeviceIds.instance.getMacAddress(this), 22.0f, -1, true);
        textView.setGravity(17);
        textView.setPadding(0, UiHelpersKt.dpToPx(this, 6), 0, UiHelpersKt.dpToPx(this, 6));
        linearLayout.addView(textView, UiHelpersKt.createWeightedParamsDefault$default(-1, -2, 0.0f, 4, null));
        setContentView(linearLayout);
    }

    /**
     * The back arrow only finishes this activity, returning to the previous screen in the back
     * stack.
     */
    private static final void closeOnClick(SettingsActivity settingsActivity, View view) {
        settingsActivity.finish();
    }

    /**
     * An empty saved "pin" means no PIN is set, so the set-PIN dialog opens directly. Otherwise
     * the Change/Remove menu is passed as showPinPrompt's callback and opens with no row
     * preselected (-1).
     */
    private final void openParentalControl() {
        if (Prefs.getString2Default(Prefs.instance, this, "pin", null, 4, null).length() == 0) {
            showPinDialog();
            return;
        }
        UiHelpersKt.showPinPrompt(this, new Function0() {
            @Override
            public Object invoke() {
                run();
                return Unit.INSTANCE;
            }

            public final void run() {
                SettingsActivity settingsActivity = SettingsActivity.this;
                SettingsActivity.showChoice(settingsActivity, "Parental Control", new String[]{"Change PIN", "Remove PIN"}, -1, new ParentalPinChoice(settingsActivity));
            }
        });
    }

    /**
     * These static entry points let the separate Function0 and Function1 callback classes reach
     * this activity's private methods; each one forwards to the matching instance method.
     */
    public static final void runCheckUpdates(SettingsActivity settingsActivity) {
        settingsActivity.checkForUpdates();
    }

    public static final void showChoice(SettingsActivity settingsActivity, String title, String[] items, int checked, Function1 onPick) {
        settingsActivity.showSingleChoice(title, items, checked, onPick);
    }

    public static final void runDeviceInfo(SettingsActivity settingsActivity) {
        settingsActivity.showDeviceInfo();
    }

    public static final void hideCategories(SettingsActivity settingsActivity, String kind, String title) {
        settingsActivity.loadCategories(kind, title);
    }

    public static final void runSetPin(SettingsActivity settingsActivity) {
        settingsActivity.showPinDialog();
    }

    public static final void runParentalControl(SettingsActivity settingsActivity) {
        settingsActivity.openParentalControl();
    }
}
