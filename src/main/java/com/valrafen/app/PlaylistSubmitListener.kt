/*
 * Acts as the add/save button's click action: it validates the form for the current tabMode and
 * passes a Playlist to AddPlaylistActivity.savePlaylist. An M3U entry is saved at once. An Xtream
 * entry is first checked with XtreamClient.getUserInfo on a worker thread, and the result is
 * posted back to the UI thread before saving or showing an error.
 */
package com.valrafen.app

import android.widget.EditText
import app.core.AppUtils

internal class PlaylistSubmitListener(
    private val nameField: EditText,
    private val activity: AddPlaylistActivity,
    private val urlField: EditText,
    private val serverField: EditText,
    private val usernameField: EditText,
    private val passwordField: EditText
) : () -> Unit {

    override fun invoke() = submitForm()

    fun submitForm() {
        val playlistName = nameField.text.toString().trim()
        if (activity.tabMode == 0) {
            val url = urlField.text.toString().trim()
            // The "http" prefix check accepts https as well; anything else, including an empty
            // field, is rejected.
            if (!url.startsWith("http")) {
                activity.showToast("Enter a valid URL (http...)")
                return
            }
            activity.savePlaylist(Playlist.create(if (playlistName.isEmpty()) "Playlist" else playlistName, url))
        } else {
            val server = serverField.text.toString().trim().trimEnd('/')
            val username = usernameField.text.toString().trim()
            val password = passwordField.text.toString().trim()
            // Fields are trimmed first, so whitespace-only input counts as empty.
            if (server.isEmpty() || username.isEmpty() || password.isEmpty()) {
                activity.showToast("Fill server, username and password")
                return
            }
            val serverUrl = if (server.startsWith("http")) server else "http://$server"
            val playlist = Playlist(
                if (playlistName.isEmpty()) "Xtream" else playlistName,
                "xtream", "", serverUrl, username, password
            )
            activity.showToast("Checking login...")
            Thread { checkLoginAsync(playlist, activity) }.start()
        }
    }

    private companion object {
        private fun checkLoginAsync(playlist: Playlist, activity: AddPlaylistActivity) {
            val client = XtreamClient(playlist)
            val info = client.getUserInfo()
            // A null response fails; any "auth" value other than "0" counts as a valid login.
            val ok = info != null && AppUtils.getJsonString(info, "auth") != "0"
            // savePlaylist touches views and starts activities, so the outcome must return to the
            // UI thread.
            activity.runOnUiThread { onLoginResult(ok, activity, playlist) }
        }

        private fun onLoginResult(ok: Boolean, activity: AddPlaylistActivity, playlist: Playlist) {
            if (ok) {
                activity.savePlaylist(playlist)
            } else {
                activity.showToast("Login failed. Check server, username and password")
            }
        }
    }
}
