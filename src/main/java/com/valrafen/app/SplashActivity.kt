/*
 * Builds an animated splash screen entirely in code, then moves on exactly once, triggered by a
 * tap, D-pad center/Enter, or a 4.5 s timer. All three triggers call proceedOnce, whose navigated
 * flag lets only the first one reach showDisclaimerOrStart. If the disclaimer_ok preference is
 * true, that method launches PlaylistsActivity directly. Otherwise it shows a non-cancelable
 * dialog: accepting stores the flag and launches, and exiting calls finishAffinity.
 */
package com.valrafen.app

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.core.ActivityTransitions
import app.core.DisplayScaler
import app.core.FontCache
import app.core.PrefsStore
import app.core.ResourceIds
import app.core.SafeDialogBuilder
import kotlin.math.max
import kotlin.math.min

class SplashActivity : Activity() {

    /**
     * Written only from main-thread callbacks (click, key and the main-looper Handler), so no
     * locking is used.
     */
    private var navigated = false

    /** Single navigation entry point — safe against delay + tap firing together. */
    private fun proceedOnce() {
        // isFinishing stops a late timer or key press from navigating after the activity is
        // already closing.
        if (navigated || isFinishing) return
        navigated = true
        showDisclaimerOrStart()
    }

    private fun launchPlaylists() {
        // Starting PlaylistsActivity and finishing this one happen inside the exitTransition
        // callback.
        ActivityTransitions.exitTransition(this) {
            val intent = Intent(this, PlaylistsActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping here, before onCreate, means the display metrics read below come from the
        // scaled context.
        super.attachBaseContext(DisplayScaler.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screenWmin = resources.displayMetrics.widthPixels
        val screenHmin = resources.displayMetrics.heightPixels

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(6, 8, 12))
        }

        // Subtle radial red glow (behind everything)
        val glow = View(this).apply {
            background = GradientDrawable().apply {
                gradientType = GradientDrawable.RADIAL_GRADIENT
                setColors(
                    intArrayOf(
                        Color.argb(140, 150, 20, 30),
                        Color.argb(51, 150, 20, 30),
                        Color.argb(0, 6, 8, 12)
                    )
                )
                // Radius follows the longer side, e.g. 1920 × 0.42 = 806.4 px on a 1920×1080
                // screen.
                gradientRadius = max(screenWmin, screenHmin) * 0.42f
            }
            // Raised by the same 8% of height as the logo, so the glow sits behind it.
            translationY = -screenHmin * 0.08f
            alpha = 0f
        }
        root.addView(glow, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Logo — faded on entry, blurred to distance + shrunk.
        val logo = ImageView(this).apply {
            setImageResource(ResourceIds.resourceId)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // Caps the base at 1.6× height for wide screens: on 1920×1080, min(1920, 1728) = 1728, and
        // the logo width is 1728 × 0.26 ≈ 449 px.
        val logoSize = min(screenWmin, (screenHmin * 1.6f).toInt())
        root.addView(logo,
            FrameLayout.LayoutParams((logoSize * 0.26f).toInt(), FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            })
        logo.translationY = -screenHmin * 0.08f
        logo.alpha = 0f
        // Starts enlarged and settles to 1.0 during the entry animation.
        logo.scaleX = 1.35f
        logo.scaleY = 1.35f

        // Tagline
        val tagline = TextView(this).apply {
            textSize = if (DisplayScaler.isTvMode(this@SplashActivity)) 18f else 15f
            FontCache.getMediumTypeface(this@SplashActivity)?.let { typeface = it }
            gravity = Gravity.CENTER
            letterSpacing = 0.35f
            alpha = 0f
            val taglineText = "WELCOME TO VISION 4K MEDIA PLAYER"
            val brandKey = "VISION 4K"
            text = SpannableString(taglineText).apply {
                // Colors and bolds only the brand substring, located by indexOf in the tagline.
                val s = taglineText.indexOf(brandKey)
                val e = s + brandKey.length
                setSpan(ForegroundColorSpan(Color.rgb(0xE5, 0x48, 0x4D)),
                    s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD),
                    s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            setTextColor(Color.rgb(220, 220, 228))
        }
        root.addView(tagline, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })
        // Placed 21% of height below center; the bar sits at 30%.
        tagline.translationY = screenHmin * 0.21f

        // Loading bar
        val barWidth = (screenWmin * 0.24f).toInt()
        val track = View(this).apply { setBackgroundColor(Color.argb(38, 255, 255, 255)) }
        root.addView(track,
            FrameLayout.LayoutParams(barWidth, dpToPx(this, 3)).apply { gravity = Gravity.CENTER })
        track.translationY = screenHmin * 0.3f
        track.alpha = 0f

        val fill = View(this).apply { setBackgroundColor(Color.rgb(0xE5, 0x48, 0x4D)) }
        root.addView(fill,
            FrameLayout.LayoutParams(barWidth, dpToPx(this, 3)).apply { gravity = Gravity.CENTER })
        fill.translationY = screenHmin * 0.3f
        // A left pivot makes the fill grow from the bar's left edge; scaleX 0 hides it until the
        // animation.
        fill.pivotX = 0f
        fill.scaleX = 0f

        // Curtains — letterbox bars that sweep apart on entry.
        // They sit on top of everything and slide vertically to reveal the scene.
        val curtainTop = View(this).apply { setBackgroundColor(Color.BLACK) }
        val curtainBottom = View(this).apply { setBackgroundColor(Color.BLACK) }
        // Each curtain is half the screen tall, so together they cover it at first.
        val curtainHeight = screenHmin / 2
        root.addView(curtainTop,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, curtainHeight).apply {
                gravity = Gravity.TOP
            })
        root.addView(curtainBottom,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, curtainHeight).apply {
                gravity = Gravity.BOTTOM
            })

        setContentView(root)
        applyFullscreen()
        ActivityTransitions.onBackPressed(this)

        val decel = DecelerateInterpolator(2f)
        // Curtains sweep apart on entry, then stay parked.
        val curtainGap = screenHmin * 0.5f - screenHmin * 0.09f
        curtainTop.animate().translationY(-curtainGap).setDuration(1000)
            .setInterpolator(decel).start()
        curtainBottom.animate().translationY(curtainGap).setDuration(1000)
            .setInterpolator(decel).start()

        // Background fade + logo fade / blur / shrink-to-horizon
        glow.animate().alpha(1f).setStartDelay(300).setDuration(1200).start()
        logo.animate().alpha(1f).scaleX(1f).scaleY(1f)
            .setStartDelay(300).setDuration(1200).setInterpolator(decel).start()
        // RenderEffect requires API 31. Below 0.2 the effect is set to null, so the logo ends
        // unblurred. Errors from setRenderEffect are swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ValueAnimator.ofFloat(18f, 0.01f).apply {
                startDelay = 300; duration = 1200; interpolator = decel
                addUpdateListener {
                    val r = it.animatedValue as Float
                    try {
                        logo.setRenderEffect(
                            if (r < 0.2f) null
                            else RenderEffect.createBlurEffect(
                                r, r, Shader.TileMode.DECAL))
                    } catch (_: Throwable) { }
                }
                start()
            }
        }

        // Tagline fade, then tracking recedes gradually down to body text
        tagline.animate().alpha(1f).setStartDelay(1600).setDuration(1000).start()
        ValueAnimator.ofFloat(0.35f, 0.08f).apply {
            startDelay = 1600; duration = 1400; interpolator = decel
            addUpdateListener { tagline.letterSpacing = it.animatedValue as Float }
            start()
        }

        // Loading bar
        track.animate().alpha(1f).setStartDelay(1900).setDuration(600).start()
        fill.animate().scaleX(1f).setStartDelay(2100).setDuration(2200)
            .setInterpolator(decel).start()

        // ── Click-to-enter ──────────────────────────────────────────────────
        // Tap anywhere or press the remote's D-pad center / Enter to continue.
        root.isClickable = true
        // Focusable so the root can take D-pad focus on TV.
        root.isFocusable = true
        root.setOnClickListener { proceedOnce() }

        // Safety net: proceed after 4.5s if they step away.
        Handler(Looper.getMainLooper()).postDelayed({ proceedOnce() }, 4500)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Center and Enter are consumed; all other keys keep default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
            || keyCode == KeyEvent.KEYCODE_ENTER) {
            proceedOnce()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun showDisclaimerOrStart() {
        // Once accepted, the dialog is skipped on every later launch.
        val accepted = PrefsStore.getBoolean2(this, "disclaimer_ok", false)
        if (accepted) { launchPlaylists(); return }
        SafeDialogBuilder(this)
            .setTitle("Vision 4K Pro")
            .setMessage(getDisclaimer())
            .setCancelable(false)
            .setPositiveButton("I understand") { _, _ ->
                PrefsStore.putBoolean2(this, "disclaimer_ok", true)
                launchPlaylists()
            }
            .setNegativeButton("Exit") { _, _ -> finishAffinity() }
            .show()
    }
}
