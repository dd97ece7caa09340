/*
 * Shows a connected device's icon, name and battery level inside contentView, which is assigned
 * from outside along with the other view fields. Name and battery updates reveal the content,
 * while hide and showDisconnectedState collapse it to GONE.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

public class ConnectedDeviceView extends RelativeLayout {

    ImageView iconView;
    TextView  nameView;
    BatteryView batteryIndicator;
    TextView    batteryView;
    View        contentView;

    public ConnectedDeviceView(Context context) {
        this(context, null);
    }

    public ConnectedDeviceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectedDeviceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

    }

    void hide() {
        setContentVisible(false);
    }

    private void setContentVisible(boolean visible) {
        if (contentView != null) {
            contentView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setDeviceName(String name) {
        Logger.debug("ConnectedDeviceViewGroup", "renameDeviceName: " + name);

        // A null or blank name, such as "  ", changes nothing: the old text and visibility stay.
        if (name != null && name.trim().length() > 0) {
            nameView.setText(name);
            setContentVisible(true);
        }
    }

    public void setDeviceIcon(int resourceId) {
        // 0 is never a valid resource id, so it leaves the current icon in place.
        if (resourceId != 0) {
            iconView.setImageResource(resourceId);
        }
    }

    public void showDisconnectedState() {
        Logger.debug("ConnectedDeviceViewGroup", "displayDisconnectedState");
        setContentVisible(false);
    }

    public void setBatteryLevel(int newBatLevel) {
        // batteryIndicator is used without its own check, so it must be set whenever batteryView
        // is.
        if (batteryView != null) {
            Logger.debug("ConnectedDeviceViewGroup", "onBatteryLevelChange to " + newBatLevel);
            batteryView.setText(getResources().getString(R.string.battery_view_level, newBatLevel));
            batteryIndicator.setBatteryLevel(newBatLevel);
        }

        // Content is revealed even when batteryView is unset.
        setContentVisible(true);
    }

    public void setName(String deviceName) {
        setDeviceName(deviceName);
    }
}
