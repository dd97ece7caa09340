package com.quarinia.audio.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quarinia.audio.R;

/**
 * Custom view that shows the battery level, given as a percentage, as an icon.
 */
public class BatteryView extends ImageView  {

    /**
     * Reference to battery icons having various levels.
     */
    private static final int[] batteryIcons = {R.drawable.ic_batt_0, R.drawable.ic_batt_10,
            R.drawable.ic_batt_20, R.drawable.ic_batt_30, R.drawable.ic_batt_40, R.drawable.ic_batt_50,
            R.drawable.ic_batt_60, R.drawable.ic_batt_70, R.drawable.ic_batt_80, R.drawable.ic_batt_90,
            R.drawable.ic_batt_100};

    /**
     * Current battery level.
     */
    private int batteryLevel = 0;

    /**
     * Instantiates a new battery indicator view.
     *
     * @param context
     *      the context
     */
    public BatteryView(Context context) {
        super(context);
        initView();
    }

    /**
     * Instantiates a new battery indicator view from XML.
     *
     * @param context
     *   The Context the view is running in, through which it can
     *   access the current theme, resources, etc.
     * @param attrs
     *   The attributes of the XML tag that is inflating the view.
     */
    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Instantiates a new battery indicator view from XML.

     * @param context
     *           The Context the view is running in, through which it can
     *           access the current theme, resources, etc.
     * @param attrs
     *           The attributes of the XML tag that is inflating the view.
     * @param defStyle
     *           An attribute in the current theme that contains a
     *           reference to a style resource that supplies default values for
     *           the view. Can be 0 to not look for defaults.
     */
    public BatteryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Gets the current level.
     *
     * @return
     *   The level value, ranging from {@code 0-100}.
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Sets the battery level.
     *
     * @param batteryLevel
     *    The level value, ranging from {@code 0-100}.
     */
    public void setBatteryLevel(int batteryLevel) {
        // Clamping to 0..100 keeps the icon index below within the 11 entries of batteryIcons.
        if (batteryLevel > 100)
            this.batteryLevel = 100;
        else if (batteryLevel < 0)
            this.batteryLevel = 0;
        else
            this.batteryLevel = batteryLevel;

        // Setting the same level again still reloads the icon resource.
        updateIcon();
    }

    /**
     * Initializes the view.
     */
    private void initView() {
        // Shows a generic battery icon until the first level is set.
        final Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_battery);
        setImageDrawable(drawable);
        // FIT_XY stretches every level icon to the view bounds, ignoring aspect ratio.
        setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
    }

    /**
     * Updates the image resource based on the battery level.
     */
    private void updateIcon() {
        // Calculate icon index
        final int index = (int) (batteryLevel * 0.1f);

        // Update icon to reflect new battery level
        setImageResource(batteryIcons[index]);
    }
}
