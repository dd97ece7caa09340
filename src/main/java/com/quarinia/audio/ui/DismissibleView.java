/*
 * Hides or shows its content group while the view itself stays; bindDismissButton wires
 * dismissButton to hide and needs dismissButton assigned first.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

public class DismissibleView extends RelativeLayout {

    ViewGroup content;
    Button     dismissButton;

    public DismissibleView(Context context) {
        super(context);
    }

    public DismissibleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DismissibleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void bindDismissButton() {
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void hide() {
        // GONE collapses the content so it takes no layout space; show restores it.
        content.setVisibility(GONE);
    }

    public void show() {
        content.setVisibility(VISIBLE);
    }
}
