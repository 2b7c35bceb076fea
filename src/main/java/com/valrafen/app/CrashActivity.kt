/*
 * Displays a crash report passed in the "trace" intent extra, or "No details" when the extra is
 * missing. A header line, a monospace scrollable trace and a Copy button are stacked vertically.
 * The same string shown on screen is the one copied to the clipboard.
 */
package com.valrafen.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import app.core.LanguageManager

/**
 * Schermata di crash: mostra il motivo e permette di copiare
 * lo stack negli appunti per segnalarlo.
 */
class CrashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val trace = intent.getStringExtra("trace") ?: "No details"

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(0x10, 0x18, 0x20))
            // These padding values are raw pixels, not dp, so the margin shrinks visually on dense
            // screens.
            setPadding(32, 32, 32, 32)
        }

        root.addView(TextView(this).apply {
            text =
                LanguageManager.format("%s closed unexpectedly. Please copy this text and send it to support:", "Vision 4K Pro")
            setTextColor(Color.WHITE)
            textSize = 16f
        })

        val scroll = ScrollView(this)
        scroll.addView(TextView(this).apply {
            text = trace
            setTextColor(Color.rgb(0xFF, 0xB4, 0xB4))
            textSize = 11f
            typeface = Typeface.MONOSPACE
            // The trace stays selectable, so parts of it can be copied by hand as well as through
            // the button.
            setTextIsSelectable(true)
        })
        // Height 0 with weight 1 lets the trace fill all the space between the header and the
        // button, so long traces scroll instead of pushing the button off screen.
        root.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        ))

        val copy = Button(this).apply {
            text = LanguageManager.translate("Copy")
            setOnClickListener {
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the full trace string, not just the visible portion of the scroll view.
                cm.setPrimaryClip(ClipData.newPlainText("crash", trace))
                Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
            }
        }
        root.addView(copy, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        setContentView(root)
    }
}
