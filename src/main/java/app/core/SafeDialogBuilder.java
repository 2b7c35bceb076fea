/*
 * Each text setter routes its text through tr and then hands it to AlertDialog.Builder, so callers
 * pass English text and the dialog gets the translated text. show() builds the dialog first and
 * only then decides whether to display it, checking the activity kept at construction.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Dialog builder of every screen: dark dialog theme, English texts passed through
 * LanguageManager.translate, and a show() that leaves the dialog unshown when the activity is
 * finishing or gone instead of throwing.
 */
public class SafeDialogBuilder extends AlertDialog.Builder {
    private final Activity activity;

    public SafeDialogBuilder(Activity activity) {
        super(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        this.activity = activity;
    }

    /**
     * Null passes through as null; any other text is looked up by its String form.
     */
    private static CharSequence tr(CharSequence s) {
        return s == null ? null : LanguageManager.translate(s.toString());
    }

    /**
     * Builds a new array in the same order, so the index a click listener receives still matches
     * the caller's position.
     */
    private static CharSequence[] tr(CharSequence[] items) {
        CharSequence[] out = new CharSequence[items.length];
        for (int i = 0; i < items.length; i++) {
            out[i] = tr(items[i]);
        }
        return out;
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        return super.setTitle(tr(title));
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        return super.setMessage(tr(message));
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return super.setPositiveButton(tr(text), listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return super.setNegativeButton(tr(text), listener);
    }

    @Override
    public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        return super.setItems(tr(items), listener);
    }

    @Override
    public AlertDialog.Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        return super.setSingleChoiceItems(tr(items), checkedItem, listener);
    }

    /**
     * checkedItems is passed on unchanged and still lines up with the translated items, because tr
     * keeps their order.
     */
    @Override
    public AlertDialog.Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        return super.setMultiChoiceItems(tr(items), checkedItems, listener);
    }

    /**
     * create() runs before the lifecycle check, so the caller gets a dialog object back in both
     * cases; when the check fails, that dialog is never displayed.
     */
    @Override
    public AlertDialog show() {
        AlertDialog dialog = create();
        if (activity.isFinishing() || activity.isDestroyed() || activity.getWindow() == null) {
            return dialog;
        }
        dialog.show();
        return dialog;
    }
}
