/*
 * Gives the connected-device view its layout and binds the layout's child views into the fields it
 * inherits from ConnectedDeviceView. Each constructor registers this view as a listener on its own
 * notifier. The first time onFinishInflate runs, it inflates view_group_connected_device_section
 * into this view and fires that notifier, which calls onViewChanged to look up the children and
 * then hide the view. Because all of this happens before super.onFinishInflate, the parent's
 * onFinishInflate sees the fields already filled.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarinia.audio.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConnectedDeviceViewGroup_
    extends ConnectedDeviceView
    implements HasViews, OnViewChangedListener
{

    /**
     * Set on the first onFinishInflate so the layout is inflated and the views bound only once;
     * without it a second call would add another copy of the children.
     */
    private boolean initialized = false;
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    public ConnectedDeviceViewGroup_(Context context) {
        super(context);
        init();
    }

    public ConnectedDeviceViewGroup_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConnectedDeviceViewGroup_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void onFinishInflate() {
        if (!initialized) {
            initialized = true;
            inflate(getContext(), R.layout.view_group_connected_device_section, this);
            notifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init() {
        // Makes this view's notifier the current one so the registration below goes to it, then
        // puts back the notifier that was displaced so views built later are not registered here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        contentView = hasViews.internalFindViewById(R.id.device_connected_view);
        iconView = (ImageView) hasViews.internalFindViewById(R.id.headphones_imageview);
        nameView = (TextView) hasViews.internalFindViewById(R.id.text_device_name);
        batteryView = (TextView) hasViews.internalFindViewById(R.id.text_battery_level);
        batteryIndicator = (BatteryView) hasViews.internalFindViewById(R.id.image_battery);

        // Runs only after every field above has been assigned; a missing id leaves its field null.
        hide();
    }
}
