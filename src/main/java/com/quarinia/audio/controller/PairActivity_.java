/*
 * Extends PairDeviceActivity with the AndroidAnnotations runtime: it takes a background image id
 * and a pair-new-device flag from the intent, binds the image, content frame, buttons and help
 * view once the layout is set, builds launch intents, and moves five screen-switching methods onto
 * the UI thread. Unlike the other screens it injects no singletons, and onViewChanged ends with
 * setupViews rather than initViews. onCreate registers and reads extras, runs the superclass
 * onCreate, then sets the layout, which triggers the binding.
 */
package com.quarinia.audio.controller;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quarinia.audio.ui.DismissibleView;
import com.quarinia.audio.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PairActivity_
    extends com.quarinia.audio.controller.PairDeviceActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier; setContentView calls notify it, and it calls onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installed as current so the registration in init_ attaches to it, and restored after
        // super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Views are bound only when this runs, after the superclass onCreate has returned.
        setContentView(R.layout.activity_pair);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null for an id that is not in the current layout.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Extras are read before super.onCreate, so backgroundResId and pairNewDevice can be used
        // there.
        readIntentExtras();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PairActivityBuilder builder(Context context) {
        return new PairActivityBuilder(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast must match the widget type in activity_pair, or a ClassCastException is thrown
        // here before setupViews runs.
        headphoneImage = ((ImageView) hasViews.internalFindViewById(R.id.image_background));
        contentFrame = ((FrameLayout) hasViews.internalFindViewById(R.id.view_container));
        primaryButton = ((Button) hasViews.internalFindViewById(R.id.button_left));
        secondaryButton = ((Button) hasViews.internalFindViewById(R.id.button_right));
        backButton = ((View) hasViews.internalFindViewById(R.id.button_up));
        cancelButton = ((View) hasViews.internalFindViewById(R.id.button_cancel));
        helpDialog = ((DismissibleView) hasViews.internalFindViewById(R.id.enable_pair_mode_view));
        // setupViews runs again after any later setContentView call, because each overload
        // notifies the listener.
        setupViews();
    }

    public static class PairActivityBuilder
        extends ActivityIntentBuilder<PairActivityBuilder>
    {

        private android.support.v4.app.Fragment supportFragment;
        private Fragment fragment;

        public PairActivityBuilder(Context context) {
            super(context, PairActivity_.class);
        }

        /**
         * Tries a support fragment, then a framework fragment, then an Activity context; a
         * non-Activity context gets a plain startActivity with no result.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public PairActivityBuilder setBackgroundImageResId(int backgroundImageResId) {
            // The extra key "mBackgroundImageResId" differs from the setter and field names;
            // readIntentExtras must read the same key.
            return super.extra("mBackgroundImageResId", backgroundImageResId);
        }

        public PairActivityBuilder setPairNewDevice(boolean pairNewDevice) {
            // Boolean extra under the same literal key that readIntentExtras checks.
            return super.extra("pairNewDevice", pairNewDevice);
        }

    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Each field changes only when its key is present; a missing key keeps the previous
            // value.
            if (bundle.containsKey("mBackgroundImageResId")) {
                this.backgroundResId = bundle.getInt("mBackgroundImageResId");
            }
            if (bundle.containsKey("pairNewDevice")) {
                this.pairNewDevice = bundle.getBoolean("pairNewDevice");
            }
        }
    }

    @Override
    public void setIntent(Intent intentNew) {
        super.setIntent(intentNew);
        // Refreshes both fields from a replacement intent.
        readIntentExtras();
    }

    @Override
    void displayMainScreen(final BluetoothDevice device) {
        // Queued on the UI thread even when called from it, so the inherited screen switch runs
        // after this call returns and callers on other threads can still trigger view changes.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PairActivity_.super.displayMainScreen(device);
            }

        },0L);
    }

    @Override
    void displayHowToPairView() {
        // Deferred to the UI thread in the same way as displayMainScreen.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PairActivity_.super.displayHowToPairView();
            }

        },0L);
    }

    @Override
    void displayDeviceNotFoundView() {
        // Also queued on the UI thread rather than run inline.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PairActivity_.super.displayDeviceNotFoundView();
            }

        },0L);
    }

    @Override
    void displayScanningView() {
        // The scanning screen switch is likewise posted to the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PairActivity_.super.displayScanningView();
            }

        },0L);
    }

    @Override
    void displayMultipleDevicesView() {
        // Posted to the UI thread like the other four screen switches.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PairActivity_.super.displayMultipleDevicesView();
            }

        },0L);
    }

}
