/*
 * Shared UI helpers build the app's views and drawables in code, scaling every size in dp through
 * dpToPx and passing every visible string through LanguageManager.translate first. Buttons and
 * tiles get focus listeners that enlarge the focused view, so D-pad users on a TV can see where
 * focus is. applyImmersiveMode sets up the window and then posts requestContentFocus, so
 * navigation has a view to start from. The remaining helpers cover app state: one-time server
 * messages, the PIN check, network checks, the expiry check and the renewal request.
 */
@file:JvmName("UiHelpersKt")

package com.valrafen.app

import app.core.CounterState
import app.core.CryptoKeys
import app.core.DeviceIds
import app.core.LanguageManager
import app.core.Prefs
import app.core.SafeDialogBuilder
import app.core.UiScaleHelper
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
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
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

val highlightColor: Int = -865972
val dividerColor: Int = -5655354
val shadowColor: Int = -869648816
val borderColor: Int = -12626824
val gradientStartColor: Int = -3910323
val scrimColor: Int = -11837566

val patternNames: Array<String> = arrayOf(
    "Light arcs",
    "Soft glow",
    "Play pattern",
    "Aurora",
    "Sunset",
    "Ocean",
    "Dots",
    "Diagonal lines",
    "None"
)

fun applyImmersiveMode(activity: Activity) {
    // Sticky immersive mode hides both system bars; a swipe brings them back only for a moment.
    // The flags apply to every activity, including PlayerActivity.
    activity.window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    if (activity !is PlayerActivity) {
        // On TV, use a solid dark background and pad the content away from the screen edges
        if (UiScaleHelper.isTvMode(activity)) {
            // The window background and the content padding are set only on TV, and never for
            // PlayerActivity.
            activity.window.setBackgroundDrawable(ColorDrawable(-15920355))
            val findViewById = activity.findViewById<View>(android.R.id.content)
            if (findViewById != null) {
                findViewById.setPadding(dpToPx(activity, 24), dpToPx(activity, 14), dpToPx(activity, 24), dpToPx(activity, 14))
            }
        }
        // Posting puts the focus request after the current work on the UI thread, so it runs once
        // the caller has finished setting up its content.
        activity.window.decorView.post(Runnable { requestContentFocus(activity) })
    }
}

// Gives the content view focus so D-pad navigation has a starting point
private fun requestContentFocus(activity: Activity) {
    try {
        // The runnable can run after the activity has begun to close, so it checks isFinishing. It
        // also leaves any focus a view already took alone.
        if (!activity.isFinishing && activity.currentFocus == null) {
            val findViewById = activity.findViewById<View>(android.R.id.content)
            if (findViewById != null) {
                findViewById.requestFocus()
            }
        }
    } catch (unused: Exception) {
    }
}

fun createGradientBackground(activity: Activity): GradientDrawable {
    return GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(-15920355, -15064012, -15590873))
}

fun createRoundedBackground(activity: Activity, color: Int, radius: Int): GradientDrawable {
    val gradientDrawable = GradientDrawable()
    gradientDrawable.setColor(color)
    gradientDrawable.setCornerRadius(dpToPx(activity, radius).toFloat())
    return gradientDrawable
}

fun createTileBackground(activity: Activity, focused: Boolean): GradientDrawable {
    // Focused and unfocused tiles differ in gradient colors and border width: 2 dp when focused, 1
    // dp otherwise.
    val gradientDrawable = GradientDrawable(GradientDrawable.Orientation.TL_BR, if (focused) intArrayOf(-11902840, -13417366) else intArrayOf(-432980132, -434165182))
    gradientDrawable.setCornerRadius(dpToPx(activity, 16).toFloat())
    gradientDrawable.setStroke(if (focused) dpToPx(activity, 2) else dpToPx(activity, 1), if (focused) -855638017 else 536870911)
    return gradientDrawable
}

fun createWeightedParams(width: Int, height: Int, weight: Float = 0.0f): LinearLayout.LayoutParams {
    return LinearLayout.LayoutParams(width, height, weight)
}

fun createTextView(activity: Activity, t: String, size: Float = 16.0f, color: Int = Color.WHITE, bold: Boolean = false): TextView {
    val textView = TextView(activity)
    // The text is a source string that goes through translation, so callers pass untranslated
    // text.
    textView.setText(LanguageManager.translate(t))
    textView.setTextSize(size)
    textView.setTextColor(color)
    if (bold) {
        // Bold keeps the current typeface family.
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD)
    }
    return textView
}

fun createButton(activity: Activity, label: String, color: Int, onClick: () -> Unit): Button {
    val button = Button(activity)
    button.setText(LanguageManager.translate(label))
    button.setTextColor(Color.WHITE)
    button.setTextSize(15.0f)
    button.setAllCaps(false)
    button.setBackground(createRoundedBackground(activity, color, 10))
    button.setFocusable(true)
    // The listener only fires on a focus change, so until then the button keeps the default alpha
    // of 1 and scale of 1.
    button.setOnFocusChangeListener(View.OnFocusChangeListener { view, z -> applyButtonFocus(view, z) })
    button.setOnClickListener(View.OnClickListener { view ->
        onClick.invoke()
    })
    return button
}

private fun applyButtonFocus(view: View, z: Boolean) {
    // Unfocused buttons are dimmed to 0.85 alpha and focused ones grow by 4 percent. Scaling does
    // not change the layout, so nearby views do not move.
    view.setAlpha(if (z) 1.0f else 0.85f)
    view.setScaleX(if (z) 1.04f else 1.0f)
    view.setScaleY(if (z) 1.04f else 1.0f)
}

fun createInputField(activity: Activity, hint: String, isPassword: Boolean = false): EditText {
    val editText = EditText(activity)
    editText.setHint(LanguageManager.translate(hint))
    editText.setHintTextColor(-6649204)
    editText.setTextColor(Color.WHITE)
    editText.setTextSize(16.0f)
    editText.setSingleLine()
    editText.setPadding(dpToPx(activity, 14), dpToPx(activity, 12), dpToPx(activity, 14), dpToPx(activity, 12))
    editText.setBackground(createRoundedBackground(activity, 1435011208, 8))
    // Password-style input when requested
    if (isPassword) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    }
    return editText
}

fun createTile(activity: Activity, icon: String, label: String, f: Float = 34.0f, f2: Float = 16.0f, z: Boolean = false, onClick: () -> Unit): LinearLayout {
    val linearLayout = LinearLayout(activity)
    // A z of true lays the icon and label side by side; false stacks them.
    linearLayout.setOrientation(if (z) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL)
    linearLayout.setGravity(17)
    linearLayout.setPadding(dpToPx(activity, 10), dpToPx(activity, 8), dpToPx(activity, 10), dpToPx(activity, 8))
    // The ripple has no mask, and its content is the unfocused tile background. applyTileFocus
    // replaces this drawable on each focus change.
    linearLayout.setBackground(RippleDrawable(ColorStateList.valueOf(872415231), createTileBackground(activity, false), null))
    linearLayout.setElevation(dpToPx(activity, 3).toFloat())
    linearLayout.setFocusable(true)
    linearLayout.setClickable(true)
    linearLayout.setOnFocusChangeListener(View.OnFocusChangeListener { view, z2 -> applyTileFocus(activity, view, z2) })
    linearLayout.setOnClickListener(View.OnClickListener { view ->
        onClick.invoke()
    })
    // The icon string also goes through createTextView, so it is translated like any other text.
    val textView = createTextView(activity, icon, f, -1, false)
    textView.setGravity(17)
    if (z) {
        textView.setPadding(0, 0, dpToPx(activity, 10), 0)
    }
    linearLayout.addView(textView)
    val textView2 = createTextView(activity, label, f2, -1, false)
    if (z) {
        textView2.setMaxLines(2)
        // With a width of 0 and a weight of 1, the label takes all the width left after the icon.
        // It wraps to at most two lines.
        linearLayout.addView(textView2, createWeightedParams(0, -2, 1.0f))
    } else {
        textView2.setGravity(17)
        linearLayout.addView(textView2)
    }
    return linearLayout
}

private fun applyTileFocus(activity: Activity, view: View, z: Boolean) {
    // A new ripple and gradient are built on every focus change, instead of using one state-list
    // drawable.
    view.setBackground(RippleDrawable(ColorStateList.valueOf(872415231), createTileBackground(activity, z), null))
    view.setScaleX(if (z) 1.04f else 1.0f)
    view.setScaleY(if (z) 1.04f else 1.0f)
}

fun showMessageDialog(activity: Activity, activationResult: ActivationApi.Result?) {
    // Nothing is shown or stored for a null result, for blank message text, or while the activity
    // is finishing.
    if (activationResult == null || activationResult.msgText.isBlank() || activity.isFinishing) {
        return
    }
    val prefs = Prefs.instance
    // A message with a non-zero id is shown only once
    if (prefs.getInt2(activity, "msg_seen", 0) != activationResult.msgId || activationResult.msgId == 0) {
        prefs.putInt2(activity, "msg_seen", activationResult.msgId)
        val msgTitle = activationResult.msgTitle
        // A blank title falls back to the app name.
        SafeDialogBuilder(activity).setTitle(if (msgTitle.isBlank()) "Vision 4K Pro" else msgTitle).setMessage(activationResult.msgText).setPositiveButton("OK", null).show()
    }
}

fun isNetworkConnected(c: Context): Boolean {
    return try {
        // This uses the active network from ConnectivityManager, and only its connected state
        // counts.
        val activeNetworkInfo = (c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).getActiveNetworkInfo()
        activeNetworkInfo != null && activeNetworkInfo.isConnected()
    } catch (unused: Exception) {
        // If the check throws, the device is reported as connected, so callers carry on as if
        // online.
        true
    }
}

fun showPinPrompt(activity: Activity, onOk: () -> Unit) {
    val editText = EditText(activity)
    editText.setHint(LanguageManager.translate("PIN"))
    // The password variation masks the digits.
    editText.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
    SafeDialogBuilder(activity).setTitle("Enter PIN").setView(editText).setPositiveButton("OK", DialogInterface.OnClickListener { _, _ ->
        if (editText.getText().toString() == Prefs.instance.getString2(activity, "pin", "")) {
            onOk.invoke()
        } else {
            showToast(activity, "Wrong PIN")
        }
    }).setNegativeButton("Cancel", null).show()
}

fun showToast(activity: Activity, t: String) {
    Toast.makeText(activity, LanguageManager.translate(t), Toast.LENGTH_SHORT).show()
}

fun dpToPx(activity: Activity, dp: Int): Int {
    // The result is truncated, not rounded. For example, 14 dp at a density of 2.75 gives 38.5,
    // which becomes 38 px.
    return (dp * activity.getResources().getDisplayMetrics().density).toInt()
}

// Closes the app once the stored expiry time has passed, resetting the stored state
fun enforceExpiry(activity: Activity): Boolean {
    val counterState = CounterState.instance
    // A timestamp of zero or less means no expiry is set. With a timestamp of 1000, a current time
    // of 999 returns false, while 1000 or later resets the state and closes the app.
    if (counterState.timestamp <= 0 || System.currentTimeMillis() < counterState.timestamp) {
        return false
    }
    counterState.timestamp = 0L
    counterState.count = 0
    // finishAffinity closes this activity and the ones below it in the task. The true return tells
    // the caller to stop its own setup.
    activity.finishAffinity()
    return true
}

val disclaimerText: String
    get() = LanguageManager.format("%s is a media player only. It does not provide, host or sell any channels, movies, series or other content. To watch anything you must add your own playlist (M3U or Xtream Codes) from a provider you are legally allowed to use. You are responsible for the content you play.", "Vision 4K Pro")

fun openRenewalRequest(activity: Activity) {
    // The message holds the MAC address and the device code on separate lines after the greeting.
    val str = "Hello, I want to renew my Vision 4K Pro activation.\nMAC: " + DeviceIds.getMacAddress(activity) + "\nKey: " + DeviceIds.getDeviceCode(activity)
    try {
        // The encoded text is appended to CryptoKeys.secondaryValue as is; Uri.encode turns the newlines
        // and colons into percent escapes. If no app can handle the intent, the exception is
        // swallowed and nothing is shown.
        activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse(CryptoKeys.instance.secondaryValue + Uri.encode(str))))
    } catch (unused: Exception) {
    }
}
