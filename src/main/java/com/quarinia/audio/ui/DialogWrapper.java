/*
 * Wraps an AlertDialog.Builder so that callers set the title, message, buttons and cancelability
 * first, then call show to build and display the dialog. The dialog exists only after show, so
 * anything that touches its buttons, such as setNegativeButtonColor, has to come after that call.
 * The two static factories run the whole sequence in one call. They differ only in the negative
 * label: createYesNoDialog uses yes/no and createDialog uses the default yes/cancel.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.quarinia.audio.R;

public class DialogWrapper {

    private Context context;

    /**
     * The builder collects settings until show. The dialog field stays null until then, and both
     * dismiss and setNegativeButtonColor check for that.
     */
    protected AlertDialog.Builder builder = null;
    protected AlertDialog dialog = null;


    /**
     * AlertDialog buttons can only be fetched once the dialog has been shown, so this call does
     * nothing before show.
     */
    public void setNegativeButtonColor(int colorResId) {

        if (dialog != null) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).
                    setTextColor(context.getResources().getColor(colorResId));
        }
    }

    public DialogWrapper(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
    }

    public void setMessage(String message) {
        builder.setMessage(message);
    }

    public void setTitle(String title) {
        builder.setTitle(title);
    }

    public void setPositiveButton(final DialogInterface.OnClickListener onClickListener) {
        setPositiveButton(context.getString(R.string.dialog_button_yes), onClickListener);
    }

    public void setPositiveButton(String title, final DialogInterface.OnClickListener onClickListener) {
        builder.setPositiveButton(title, onClickListener);
    }

    public void setNegativeButton(final DialogInterface.OnClickListener onClickListener) {
        setNegativeButton(context.getString(R.string.dialog_button_cancel), onClickListener);
    }

    public void setNegativeButton(String title, final DialogInterface.OnClickListener onClickListener) {
        builder.setNegativeButton(title, onClickListener);
    }

    public void setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    /**
     * Each call builds a fresh dialog from the builder's current settings and replaces the
     * reference, so dismiss reaches only the latest one.
     */
    public void show() {
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Does nothing before show, or when the dialog is already hidden.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    public static DialogWrapper createYesNoDialog(Context context, boolean cancelable, String title, String message,
                                                  DialogInterface.OnClickListener positiveClick,
                                                  DialogInterface.OnClickListener negativeClick) {

        DialogWrapper wrapper = new DialogWrapper(context);
        wrapper.setTitle(title);
        wrapper.setMessage(message);
        wrapper.setCancelable(cancelable);
        wrapper.setPositiveButton(context.getString(R.string.dialog_button_yes), positiveClick);
        wrapper.setNegativeButton(context.getString(R.string.dialog_button_no), negativeClick);
        wrapper.show();
        // The color has to be set after show, because the negative button does not exist before
        // the dialog is created and shown.
        wrapper.setNegativeButtonColor(R.color.ue_white);
        return wrapper;
    }

    public static DialogWrapper createDialog(Context context, boolean cancelable, String title, String message,
                                             DialogInterface.OnClickListener positiveClick,
                                             DialogInterface.OnClickListener negativeClick) {

        DialogWrapper wrapper = new DialogWrapper(context);
        wrapper.setTitle(title);
        wrapper.setMessage(message);
        wrapper.setCancelable(cancelable);
        wrapper.setPositiveButton(positiveClick);
        wrapper.setNegativeButton(negativeClick);
        wrapper.show();
        wrapper.setNegativeButtonColor(R.color.ue_white);
        return wrapper;
    }
}
