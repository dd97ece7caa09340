/*
 * Shows a colored message bar that hides itself after a delay or on tap, and reports each change
 * to a VisibilityListener. Setters only store the message, type and timing; show applies them
 * through updateView, makes the bar visible and posts hideRunnable, while hide collapses the bar
 * to GONE. messageView is not assigned here and must be set before show.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

public class ErrorBarView extends RelativeLayout implements View.OnClickListener {

    public interface VisibilityListener {

        void onVisibilityChanged(boolean visible);
    }

    /**
     * Each type holds the color resource that updateView sets as the bar background.
     */
    public enum ErrorType {
        INFO(R.color.error_type_info),
        WARNING(R.color.error_type_warning),
        ERROR(R.color.error_type_error);

        int colorRes;

        ErrorType(int res) {
            colorRes = res;
        }

        public int getColorRes() {
            return colorRes;
        }
    }

    TextView messageView;

    private VisibilityListener visibilityListener;
    private long autoDismissDelay = 2500;
    private boolean autoDismiss = true;
    private boolean dismissOnClick = true;
    private ErrorType errorType = ErrorType.ERROR;
    private String errorMessage;
    /**
     * Created with the constructing thread's looper, so hideRunnable runs on that thread.
     */
    private Handler handler = new Handler();

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public ErrorBarView(Context context) {
        super(context);
        registerClick();
    }

    public ErrorBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerClick();
    }

    public ErrorBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        registerClick();
    }

    public void setOnVisibilityChangedListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    /**
     * Only affects later show calls; a hide that is already posted still runs.
     */
    public void setAutoDismissEnabled(boolean enabled) {
        autoDismiss = enabled;
    }

    public boolean isDismissOnClickEnabled() {
        return dismissOnClick;
    }

    public void setDismissOnClickEnabled(boolean dismissOnClick) {
        this.dismissOnClick = dismissOnClick;
    }

    public long getAutoDismissDelay() {
        return autoDismissDelay;
    }

    public void setAutoDismissDelay(long delay) {
        autoDismissDelay = delay;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * Like the other setters, this takes effect only at the next show.
     */
    public void setErrorType(ErrorType type) {
        errorType = type;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    private void registerClick() {
        setOnClickListener(this);
    }

    protected void updateView() {
        setBackgroundColor(ContextCompat.getColor(getContext(), getErrorType().getColorRes()));
        messageView.setText(errorMessage);
    }

    public void showMessage(String message) {
        setErrorMessage(message);
        show();
    }

    public void show() {
        updateView();
        setVisibility(View.VISIBLE);

        if (visibilityListener != null) {
            // Called on every show, even when the bar was already visible.
            visibilityListener.onVisibilityChanged(true);
        }

        if (autoDismiss) {
            // Removing before posting restarts the timer: with the default 2500 ms, shows at 0 and
            // 2000 ms hide the bar at 4500 ms.
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, autoDismissDelay);
        }
    }

    @Override
    public void onClick(View view) {
        // The bar is its own click listener, so only taps on it count; the pending hide is
        // cancelled first.
        if (view == this && isDismissOnClickEnabled()) {
            handler.removeCallbacks(hideRunnable);
            hide();
        }
    }

    public void hide() {
        try {
            // Only a real change to GONE notifies the listener, so a timed hide after a tap hide
            // does not report twice.
            if (getVisibility() != View.GONE) {
                setVisibility(View.GONE);

                if (visibilityListener != null) {
                    visibilityListener.onVisibilityChanged(false);
                }
            }
        } catch (Exception ex) {
            // Any exception from hiding or from the listener ends here and is only logged.
            Logger.warn("ErrorBarView", ex);
        }
    }
}
