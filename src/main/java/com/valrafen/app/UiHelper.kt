/*
 * Shared UI and device helpers for the app's activities, written as top-level functions and
 * Activity extensions. The widget builders (menu tiles, text views, edit fields, buttons) pass
 * their text through LanguageManager, take fonts from FontCache when one is available, and size
 * padding and radii through dpToPx, so screen density drives every dimension. accentColor keeps
 * its default until loadAccentColor has run. Other helpers end an expired session, check a PIN,
 * show a server message once per id, and build the player's renderers factory.
 */
@file:JvmName("UiHelper")

package com.valrafen.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.media3.exoplayer.DefaultRenderersFactory

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory

import app.core.DeviceIdentity
import app.core.DisplayScaler
import app.core.FontCache
import app.core.LanguageManager
import app.core.PrefsStore
import app.core.SafeDialogBuilder
import app.core.CounterState
import app.core.StringVault
import app.core.ThemeSettings

// Reports a connection when the check itself fails.
fun isNetworkAvailable(c: Context): Boolean = try {
    // activeNetworkInfo may be null when there is no network, so the safe call plus == true turns
    // that case into false.
    val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    cm.activeNetworkInfo?.isConnected == true
} catch (e: Exception) { true }

/**
 * Fallback for loadAccentColor when the stored value is missing or malformed.
 */
private val defaultAccent = 0xFFC4554D.toInt()
/**
 * Readable everywhere but written only by loadAccentColor.
 */
var accentColor = 0xFFC4554D.toInt()
    private set

fun loadAccentColor(c: Context) {
    // Only a full #RRGGBB string is accepted, because matches() must cover the whole string.
    // "#3A7BD5" is parsed, while "#FFF", "3A7BD5" or "#3A7BD5FF" all fall back to defaultAccent.
    val hex = PrefsStore.getString2(c, "remote_accent", "")
    accentColor = try {
        if (hex.matches(Regex("#[0-9A-Fa-f]{6}"))) Color.parseColor(hex) else defaultAccent
    } catch (e: Exception) { defaultAccent }
}

val colorAmber = 0xFFF2C94C.toInt()
val colorSlate = 0xFFA9B4C6.toInt()
val colorTeal = 0xCC2A3650.toInt()
val colorNavy = 0xFF3F5478.toInt()
val colorDeepBlue = 0xFF4B5F82.toInt()
val backgroundPatterns = arrayOf("Light arcs", "Soft glow", "Play pattern", "Aurora", "Sunset", "Ocean", "Dots",
    "Diagonal lines", "None")

/**
 * The immersive-sticky flags are applied on every activity, including PlayerActivity. Only the TV
 * background, the padding and the focus request are skipped for the player.
 */
@Suppress("DEPRECATION")
fun Activity.applyFullscreen() {
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    if (this !is PlayerActivity) {
        // On TV, match the window background to the theme and inset the content.
        if (DisplayScaler.isTvMode(this)) {
            // HomeActivity with a custom theme gets one of two backgrounds, depending on whether
            // the theme index is 2. Every other case gets the dark default.
            val bg = if (this is HomeActivity && ThemeSettings.isCustomTheme(this))
                (if (ThemeSettings.getThemeIndex(this) == 2) 0xFFDFF5FD.toInt() else 0xFFFDEEDD.toInt())
            else 0xFF0D131D.toInt()
            window.setBackgroundDrawable(ColorDrawable(bg))
            findViewById<View>(android.R.id.content)?.setPadding(
                dpToPx(24), dpToPx(14), dpToPx(24), dpToPx(14))
        }
        // Posting defers the focus request until the decor view has been laid out, so the content
        // view exists when it runs.
        window.decorView.post { requestContentFocus(this) }
    }
}

/**
 * This does nothing if the activity is finishing or something already holds focus, so a focus set
 * by the screen itself is never stolen.
 */
private fun requestContentFocus(activity: Activity) {
    try {
        if (activity.isFinishing) return
        if (activity.currentFocus != null) return
        activity.findViewById<View?>(android.R.id.content)?.requestFocus()
    } catch (e: Exception) {}
}

/**
 * The result is truncated, not rounded. At density 1.5, dpToPx(1) gives 1 and dpToPx(3) gives 4.
 */
fun Activity.dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

fun createLayoutParams(width: Int, height: Int, weight: Float = 0f): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(width, height, weight)

/**
 * A timestamp of 0 means no expiry is set. Callers must stop their own setup when this returns
 * true, because finishAffinity only schedules the activities to close.
 */
fun Activity.enforceExpiry(): Boolean {
    val exp = CounterState.instance.timestamp
    if (exp > 0 && System.currentTimeMillis() >= exp) {
        // Timestamp and count are cleared together before closing the task.
        CounterState.instance.timestamp = 0; CounterState.instance.count = 0
        finishAffinity(); return true
    }
    return false
}

fun Activity.createTileBackground(focused: Boolean): GradientDrawable {
    // Focused: blue gradient with a bright ring; idle: dark translucent gradient with a faint ring.
    val grad = if (focused)
        intArrayOf(0xFF4A6088.toInt(), 0xFF33446A.toInt())
    else
        intArrayOf(0xE6313F5C.toInt(), 0xE61F2A42.toInt())
    val bg = GradientDrawable(GradientDrawable.Orientation.TL_BR, grad)
    // The 16 dp corners match every tile whatever its focus state.
    bg.cornerRadius = dpToPx(16).toFloat()
    bg.setStroke(if (focused) dpToPx(2) else dpToPx(1),
        if (focused) 0xCCFFFFFF.toInt() else 0x1FFFFFFF)
    return bg
}

fun Activity.createMenuItem(icon: String, label: String, textSize: Float = 34f, labelSize: Float = 16f, alignLeft: Boolean = false, onClick: () -> Unit): LinearLayout {
    val item = LinearLayout(this).apply {
        // With alignLeft the icon sits beside the label and the label is limited to two lines.
        // Otherwise the icon stacks above a centred label.
        orientation = if (alignLeft) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8))
        // Subtle white ripple.
        background = RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), createTileBackground(false), null)
        elevation = dpToPx(3).toFloat()
        isFocusable = true
        isClickable = true
        // A new ripple is built on each focus change because createTileBackground returns a fixed
        // drawable for one state. scaleY copies scaleX so the tile grows evenly by 4% while
        // focused.
        onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            v.background = RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), createTileBackground(hasFocus), null)
            v.scaleX = if (hasFocus) 1.04f else 1.0f
            v.scaleY = v.scaleX
        }
        setOnClickListener { onClick() }
    }
    item.addView(createTextView(icon, textSize).apply { gravity = Gravity.CENTER; if (alignLeft) setPadding(0,0,dpToPx(10),0) })
    val tv = createTextView(label, labelSize)
    if (alignLeft) {
        tv.maxLines = 2
        // Width 0 with weight 1 lets the label take whatever row width the icon leaves.
        item.addView(tv, createLayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    } else {
        tv.gravity = Gravity.CENTER
        item.addView(tv)
    }
    return item
}

fun Activity.createTextView(t: String, size: Float = 16f, color: Int = Color.WHITE, bold: Boolean = false): TextView {
    val v = TextView(this)
    v.text = LanguageManager.translate(t)   // كل النصوص تمر بالترجمة المحفوظة
    v.textSize = size
    v.setTextColor(color)
    val tf = if (bold) FontCache.getBoldTypeface(this) else FontCache.getRegularTypeface(this)
    // If FontCache has no typeface, bold falls back to a synthetic bold of the current typeface,
    // and regular text keeps the default.
    if (tf != null) v.typeface = tf else if (bold) v.setTypeface(v.typeface, Typeface.BOLD)
    return v
}

fun Activity.createEditText(hint: String, isPassword: Boolean = false): EditText = EditText(this).apply {
    this.hint = LanguageManager.translate(hint)
    setHintTextColor(0xFF9A8A8C.toInt())
    FontCache.getRegularTypeface(this@createEditText)?.let { typeface = it }
    setTextColor(Color.WHITE)
    textSize = 16f
    setSingleLine()
    setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12))
    background = createRoundedBackground(0x55888888, 8)
    // Without isPassword the field keeps EditText's default input type.
    if (isPassword) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
}

fun Activity.createButton(label: String, color: Int, onClick: () -> Unit): Button = Button(this).apply {
    this.text = LanguageManager.translate(label)
    setTextColor(Color.WHITE)
    textSize = 15f
    isAllCaps = false
    FontCache.getMediumTypeface(this@createButton)?.let { typeface = it }
    background = createRoundedBackground(color, 10)
    isFocusable = true
    // The 0.85 alpha only appears after the button has gained and then lost focus. Before its
    // first focus change it is drawn fully opaque.
    onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
        v.alpha = if (hasFocus) 1.0f else 0.85f
        v.scaleX = if (hasFocus) 1.04f else 1.0f
        v.scaleY = if (hasFocus) 1.04f else 1.0f
    }
    setOnClickListener { onClick() }
}

fun Activity.createRoundedBackground(color: Int, radius: Int): GradientDrawable =
    GradientDrawable().apply { setColor(color); cornerRadius = dpToPx(radius).toFloat() }

fun Activity.showToast(t: String) = Toast.makeText(this, LanguageManager.translate(t), Toast.LENGTH_SHORT).show()

fun Activity.promptPin(onOk: () -> Unit) {
    val input = EditText(this).apply { hint = LanguageManager.translate("PIN"); inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
    SafeDialogBuilder(this).setTitle("Enter PIN").setView(input)
        .setPositiveButton("OK") { _, _ -> if (input.text.toString() == PrefsStore.getString2(this, "pin", "")) onOk() else showToast("Wrong PIN") }
        .setNegativeButton("Cancel", null).show()
}

// Opens the renewal link with the device MAC and key in the message.
fun Activity.openRenewalRequest() {
    // The MAC address and key are read at call time and embedded in plain text. The message is
    // URI-encoded and appended to the StringVault prefix.
    val msg = "Hello, I want to renew my Vision 4K Pro activation.\nMAC: ${DeviceIdentity.getMacAddress(this)}\nKey: ${DeviceIdentity.getAp4kCode(this)}"
    // Errors, including the case where no app can handle the intent, are silently dropped.
    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(StringVault.getThirdText() + Uri.encode(msg)))) } catch (e: Exception) {}
}

// Prefers NextRenderersFactory (created reflectively), falling back to DefaultRenderersFactory.
fun Context.createRenderersFactory(): DefaultRenderersFactory {
    val factory = try {
        // Reflection plus catching Throwable also covers linkage errors. The cast assumes
        // NextRenderersFactory extends DefaultRenderersFactory.
        NextRenderersFactory::class.java.getConstructor(Context::class.java).newInstance(this) as DefaultRenderersFactory
    } catch (e: Throwable) {
        DefaultRenderersFactory(this)
    }
    // Extension renderers are enabled, and decoder fallback lets playback try another decoder when
    // initialising the first one fails.
    return factory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON).setEnableDecoderFallback(true)
}

/**
 * The app name is substituted for %s through LanguageManager.format.
 */
fun getDisclaimer(): String = LanguageManager.format("%s is a media player only. It does not provide, host or sell any channels, movies, series or other content. To watch anything you must add your own playlist (M3U or Xtream Codes) from a provider you are legally allowed to use. You are responsible for the content you play.", "Vision 4K Pro")

fun Activity.createAccentGradient(): GradientDrawable =
    GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF0D131D.toInt(), 0xFF1A2434.toInt(), 0xFF121A27.toInt()))

// Shows the activation message once per message id.
fun Activity.showMessageOnce(result: ActivationApi.Result?) {
    if (result == null || result.msgText.isBlank() || isFinishing) return
    // A non-zero id equal to the stored one is skipped. For example, with 5 stored, id 5 returns
    // here, while id 6 is saved and shown. Id 0 is never treated as seen, so it is shown on every
    // call.
    if (PrefsStore.getInt2(this, "msg_seen", 0) == result.msgId && result.msgId != 0) return
    PrefsStore.putInt2(this, "msg_seen", result.msgId)
    // A blank title falls back to the app name.
    SafeDialogBuilder(this).setTitle(result.msgTitle.ifBlank { "Vision 4K Pro" }).setMessage(result.msgText).setPositiveButton("OK", null).show()
}
