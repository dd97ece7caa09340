/*
 * Shows one of two device states, multiple devices or none, by setting the title, message and icon
 * visibility; the three view fields must be assigned before either call.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarinia.audio.R;

public class DeviceStatusView extends RelativeLayout {

    ImageView icon;
    TextView titleView;
    TextView messageView;

    public DeviceStatusView(Context context) {
        super(context);
    }

    public void showMultipleDevices() {
        titleView.setText(getResources().getString(R.string.multiple_device_title));
        messageView.setText(getResources().getString(R.string.multiple_device_message));
        icon.setVisibility(View.VISIBLE);
    }

    public void showNoDevice() {
        titleView.setText(getResources().getString(R.string.no_device_title));
        messageView.setText(getResources().getString(R.string.no_device_message));
        // GONE removes the icon from the layout in the no-device state.
        icon.setVisibility(View.GONE);
    }
}
