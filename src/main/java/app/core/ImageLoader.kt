/*
 * Shows remote images in ImageViews, serving repeats from an in-memory LRU cache and downloading
 * misses on a four-thread pool. load stores the requested URL in the view's tag, and applyBitmap
 * checks that tag again on the main thread, so a reused view is not given an image it no longer
 * asks for. Images are downscaled while decoding to limit memory.
 */
package app.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// ============================================================
// IMAGE LOADER — caricamento immagini
// con cache in memoria (non ricaricate se già viste)
// ============================================================
object ImageLoader {

    // Cache HARD — 20 MB
    private val cache = object : LruCache<String, Bitmap>(20 * 1024 * 1024) {
        // The 20 MB limit is in bytes, so each entry counts its bitmap's byte size instead of 1.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    private val executor: ExecutorService = Executors.newFixedThreadPool(4)
    private val handler = Handler(Looper.getMainLooper())

    private fun download(url: String, iv: ImageView) {
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout    = 8000

            val raw = conn.inputStream.use { it.readBytes() }

            // Decodifica con scaling per ridurre memoria
            val opts = BitmapFactory.Options().also { it.inJustDecodeBounds = true }
            // This first pass only reads the dimensions into opts and returns no pixels.
            BitmapFactory.decodeByteArray(raw, 0, raw.size, opts)
            var scale = 1
            // Doubles the scale while both halved sides stay at least 300 px: 1600x1200 gives 2,
            // then 4 (400x300), and stops there because 1200/8 is 150.
            while (opts.outWidth / (scale * 2) >= 300 &&
                opts.outHeight / (scale * 2) >= 300) scale *= 2

            val finalOpts = BitmapFactory.Options().also { it.inSampleSize = scale }
            val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size, finalOpts)
                ?: return

            cache.put(url, bmp)
            // Posted to the main thread because views may only be changed there.
            handler.post { applyBitmap(iv, url, bmp) }

        } catch (_: Exception) {}
    }

    private fun applyBitmap(iv: ImageView, url: String, bmp: Bitmap) {
        if (iv.tag == url) iv.setImageBitmap(bmp)
    }

    fun load(url: String?, iv: ImageView) {
        iv.tag = url
        val safeUrl = url ?: ""
        // A null or non-http URL clears the view, and its tag still changes, so a pending download
        // for an older URL is ignored.
        if (!safeUrl.startsWith("http")) { iv.setImageDrawable(null); return }

        // Controlla cache hard
        val hit = cache[safeUrl]
        if (hit != null) { iv.setImageBitmap(hit); return }

        // Download in background
        iv.setImageDrawable(null)
        // The view was just cleared, so a reused view shows no stale image while this download
        // runs.
        executor.execute { download(safeUrl, iv) }
    }
}
