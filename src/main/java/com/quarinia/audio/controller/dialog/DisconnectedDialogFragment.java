/*
 * Shows a cancelable full-screen dialog with a pair-new-device button, whose listener the host
 * supplies, and a close icon that records an analytics tap and cancels the dialog. Cancelling, by
 * the close icon or by the back key, saves a shared-preference flag that this screen was
 * dismissed. Every dismissal, whether cancelled or dismissed from code, then notifies the
 * DismissListener if one is set.
 */
package com.quarinia.audio.controller.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarinia.audio.analytics.HeadphonesAnalytics;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.SharedPreferenceAccessor;
import com.quarinia.audio.R;

/**
 * A {@code DialogFragment} displayed when the headphones are disconnected.
 */
public class DisconnectedDialogFragment extends DialogFragment {

    /**
     * Read only in onCreateDialog, so it must be set before the dialog is created.
     */
    private View.OnClickListener pairListener;
    private DismissListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_disconnected_dialog, null);

        // Final so the anonymous close listener below can cancel it.
        final Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialogTheme);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), R
                .color.full_dialog_background_light)));
        // Lets the back key cancel the dialog, which routes through onCancel as the close icon
        // does.
        dialog.setCancelable(true);

        root.findViewById(R.id.pair_new_device).setOnClickListener(pairListener);

        root.findViewById(R.id.imageView_disconnected_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeadphonesAnalytics.trackTap("Headphones Not Found Close Button");
                // Cancel rather than dismiss, so onCancel stores the flag first and onDismiss then
                // tells the listener.
                dialog.cancel();
            }
        });

        return dialog;
    }

    /**
     * Set the listener for the pair new device button.
     *
     * @param pairListener {@code View.OnClickListener}
     */
    public void setPairListener(View.OnClickListener pairListener) {
        this.pairListener = pairListener;
    }

    /**
     * Set the listener that will be notified if the dialog is dismissed
     *
     * @param listener {@code DismissListener}
     */
    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Logger.debug(this, "onCancel");

        // Only the cancel path stores this flag; a plain dismiss() from code leaves it unchanged.
        SharedPreferenceAccessor.setCantConnectScreenDismissed(getActivity().getApplicationContext(), true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Logger.debug(this, "onDismiss");

        // The base class does its own dismissal handling before the listener is notified.
        super.onDismiss(dialog);

        // With no listener set, the dismissal is silent.
        if (listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * A listener callback for when the {@code DialogFragment} is dismissed
     */
    public interface DismissListener {
        void onDismissed();
    }
}
