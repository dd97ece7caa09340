/*
 * Shows a full-screen dialog whose turn-on button and close icon run listeners supplied by the
 * host, and which dismisses itself whenever it resumes while Bluetooth is already enabled. The
 * listeners are read only once, when onCreateDialog wires the views, so they must be set before
 * the dialog is created.
 */
package com.quarinia.audio.controller.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.quarinia.audio.bluetooth.BluetoothManager;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

/**
 * Fragment shown when bluetooth is off. The dialog provides the user the option to turn on bluetooth
 * or to close the dialog without turning bluetooth on.
 */
public class BluetoothOffDialogFragment extends DialogFragment {
    /**
     * Kept until onCreateDialog hands them to the views; a null listener means a tap does nothing.
     */
    private View.OnClickListener turnOnListener;
    private View.OnClickListener closeListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the Dialog hosts the layout through setContentView.
        ViewGroup root = (ViewGroup) LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_bluetooth_off_dialog, null);

        Button turnOnBluetooth = (Button) root.findViewById(R.id.turn_on_bluetooth);
        ImageView imageViewClose = (ImageView) root.findViewById(R.id.imageView_bluetooth_off_dialog_close);

        Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialogTheme);
        dialog.setContentView(root);
        // Replaces the window background with a colour so that colour shows behind the full-screen
        // layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(), R
                .color.full_dialog_background_light)));

        turnOnBluetooth.setOnClickListener(turnOnListener);
        imageViewClose.setOnClickListener(closeListener);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // close dialog if bluetooth is turned on
        BluetoothManager manager = new BluetoothManager(getActivity());
        // A fresh BluetoothManager is built on every resume, so the state is rechecked each time
        // the fragment returns to the foreground.
        if (manager.isBluetoothEnabled()) {
            Logger.debug("BluetoothOffDialogFragm", "Bluetooth is on - dismissing dialog");
            dismiss();
        }
    }

    public void setTurnOnListener(View.OnClickListener turnOnListener) {
        this.turnOnListener = turnOnListener;
    }

    public void setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
    }
}
