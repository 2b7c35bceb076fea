/*
 * Carries a click from any view it is set on to the static AddPlaylistActivity.onM3uTabClick
 * handler. It passes the activity, the nine form views captured at construction, and finally the
 * clicked view. The listener keeps no state beyond those final references, so one instance can
 * serve repeated clicks, and the handler decides what each click changes.
 */
package app.core;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrafen.app.AddPlaylistActivity;

/**
 * Forwards clicks to AddPlaylistActivity together with the form views it captured.
 */
public final class AddPlaylistClickListener implements View.OnClickListener {
    /**
     * Held so the static handler can act on this activity; the reference lives as long as the view
     * keeps this listener.
     */
    public final AddPlaylistActivity activity;
    public final TextView titleView;
    public final TextView messageView;
    public final EditText urlInput;
    public final EditText nameInput;
    public final TextView errorView;
    public final LinearLayout formLayout;
    public final EditText passwordInput;
    public final EditText usernameInput;
    public final EditText portInput;

    /**
     * Arguments are stored in the same order in which onClick passes them on, so a new field must
     * be added here and in the handler call at the matching position.
     */
    public AddPlaylistClickListener(AddPlaylistActivity activity,
                                    TextView titleView,
                                    TextView messageView,
                                    EditText urlInput,
                                    EditText nameInput,
                                    TextView errorView,
                                    LinearLayout formLayout,
                                    EditText passwordInput,
                                    EditText usernameInput,
                                    EditText portInput) {
        this.activity = activity;
        this.titleView = titleView;
        this.messageView = messageView;
        this.urlInput = urlInput;
        this.nameInput = nameInput;
        this.errorView = errorView;
        this.formLayout = formLayout;
        this.passwordInput = passwordInput;
        this.usernameInput = usernameInput;
        this.portInput = portInput;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view goes last, after every captured field, and the handler's parameter
        // order must match this call exactly.
        AddPlaylistActivity.onM3uTabClick(activity, titleView, messageView, urlInput, nameInput, errorView, formLayout, passwordInput, usernameInput, portInput, view);
    }
}
