/*
 * Drives a label button and a secondary button. setListener registers one click listener per
 * ButtonLabel, and show sets the label's text, shows or removes the secondary button and binds the
 * listener registered for that label. hide removes both buttons from the layout.
 */
package com.quarinia.audio.util;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.quarinia.audio.ui.ButtonLabel;

import java.util.HashMap;
import java.util.Map;

/**
 * Handler to update button contents and click behaviour
 */
public class ButtonSectionHandler {
    private final Context context;
    private final Button secondaryButton;
    private final Button labelButton;

    /**
     * Register a label's listener before calling show for it; a later registration only takes
     * effect on the next show.
     */
    private Map<ButtonLabel, View.OnClickListener> listeners = new HashMap<>();

    public ButtonSectionHandler(Context context, Button secondaryButton, Button labelButton) {
        this.context = context;
        this.secondaryButton = secondaryButton;
        this.labelButton = labelButton;
    }

    public void show(ButtonLabel label, boolean includeHelp) {
        labelButton.setText(context.getResources().getString(label.getLabelResId()));
        labelButton.setVisibility(View.VISIBLE);

        if (includeHelp) {
            secondaryButton.setVisibility(View.VISIBLE);
        } else {
            secondaryButton.setVisibility(View.GONE);
        }

        bindListener(labelButton, label);
    }

    public void hide () {
        labelButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
    }

    public void setListener(ButtonLabel label, View.OnClickListener listener) {
        listeners.put(label, listener);
    }

    private void bindListener(Button button, ButtonLabel label) {
        final View.OnClickListener listener = listeners.get(label);
        if (listener != null) {
            button.setOnClickListener(listener);
        } else {
            // With no registered listener, the button keeps whatever click listener an earlier
            // show bound to it.
            Logger.debug("ButtonSectionHandler", "Listener is null for mode " + label);
        }
    }
}
