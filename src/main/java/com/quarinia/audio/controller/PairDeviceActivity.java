/*
 * Drives the headphone pairing flow by swapping one screen at a time into a single content frame.
 * A ScanForDeviceManager built in onCreate reports scan events through a listener, and each event
 * switches the frame to the how-to-pair, scanning, device-not-found or multiple-devices screen; a
 * successful pairing finishes with RESULT_OK and opens the dashboard. Each screen also sets which
 * bottom button label is shown and whether back or cancel is visible, and cancel's visibility
 * decides what the back key does. Screen views are created lazily and reused, and setupViews must
 * run before any screen switch because it creates the button controller.
 */
package com.quarinia.audio.controller;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quarinia.audio.UECustomApplicationBase;
import com.quarinia.audio.bluetooth.ScanEventListener;
import com.quarinia.audio.bluetooth.ScanForDeviceManager;
import com.quarinia.audio.controller.event.NotificationCenter;
import com.quarinia.audio.ui.ButtonLabel;
import com.quarinia.audio.ui.ConnectionErrorView;
import com.quarinia.audio.ui.DeviceStatusView;
import com.quarinia.audio.ui.DismissibleView;
import com.quarinia.audio.ui.PairDeviceBaseView;
import com.quarinia.audio.ui.PairDeviceView;
import com.quarinia.audio.ui.ScanningBaseLayout;
import com.quarinia.audio.ui.ScanningView;
import com.quarinia.audio.util.ButtonSectionHandler;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.PermissionHelper;
import com.quarinia.audio.analytics.AnalyticsTracker;
import com.quarinia.audio.analytics.HeadphonesAnalytics;
import com.quarinia.audio.R;

public class PairDeviceActivity extends AppCompatActivity {

  private static final String DEBUG_TAG = "PairActivity";
  int backgroundResId = R.drawable.slide_blur_1_android;

  /**
   * Read once in onCreate and passed by value to the scan manager, so changing it after onCreate
   * does not affect scanning.
   */
  boolean pairNewDevice = false;

  ImageView headphoneImage;
  FrameLayout contentFrame;
  Button primaryButton;
  Button secondaryButton;
  View backButton;
  View cancelButton;
  DismissibleView helpDialog;

  private ScanForDeviceManager scanController;
  private PermissionHelper permissionHelper;
  private ButtonSectionHandler buttonStateController;

  private PairDeviceBaseView howToPairView;
  private ScanningBaseLayout scanningView;
  private DeviceStatusView multipleDevicesView;

  /**
   * Attached to the how-to-pair view only when that view is first created; opens the help dialog
   * and logs a screen hit and a tap.
   */
  private final OnClickListener helpClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      helpDialog.show();
      AnalyticsTracker.sendScreenHit("How To Pair More Info");
      HeadphonesAnalytics.trackTap("Headphones Pairing Help Button");
    }
  };

  private final OnClickListener backClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      finishWithCancel();
    }
  };

  private final OnClickListener cancelClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      onCancel();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Apart from button taps and the permission result, the scan manager's listener is the only
    // source of screen changes in this activity.
    this.scanController = new ScanForDeviceManager(this, pairNewDevice, createScanListener());
    this.permissionHelper = new PermissionHelper(this);
    // Keeps the screen on for the whole pairing flow; onDestroy clears the same flag.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    markAppNotInBackground();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    setIntent(intent);
  }

  private void markAppNotInBackground() {
    ((UECustomApplicationBase) this.getApplication()).stopBackgroundTimer();
  }

  /**
   * Must run after the view fields are assigned and before any display method, since those use
   * buttonStateController and contentFrame. The handler receives the secondary button before the
   * primary. Only SCAN, RETRY_PAIRING and PAIR_NEW_DEVICE get listeners, and the flow opens on the
   * how-to-pair screen.
   */
  void setupViews() {
    headphoneImage.setImageResource(backgroundResId);

    buttonStateController = new ButtonSectionHandler(this, secondaryButton, primaryButton);
    // pass button state and Behavior
    buttonStateController.setListener(ButtonLabel.SCAN, createButtonListener(ButtonLabel.SCAN));
    buttonStateController.setListener(ButtonLabel.RETRY_PAIRING, createButtonListener(ButtonLabel.RETRY_PAIRING));
    buttonStateController.setListener(ButtonLabel.PAIR_NEW_DEVICE, createButtonListener(ButtonLabel.PAIR_NEW_DEVICE));

    backButton.setOnClickListener(backClickListener);
    cancelButton.setOnClickListener(cancelClickListener);

    displayHowToPairView();
  }

  @Override
  protected void onResume() {
    Logger.info(DEBUG_TAG, "onResume");
    super.onResume();
  }

  @Override
  protected void onPause() {
    Logger.info(DEBUG_TAG, "onPause");
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Tells the scan manager whether the activity is really finishing rather than being torn down
    // to be recreated.
    this.scanController.destroy(isFinishing());
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onDestroy();
  }

  /**
   * Maps each scan outcome to a screen. Discovery start shows scanning, and a declined enable
   * request or a failure returns to how-to-pair. Multiple or zero results show their error
   * screens, and a successful pairing posts a notification and leaves for the dashboard.
   */
  private ScanEventListener createScanListener() {
    return new ScanEventListener() {
      @Override
      public void onDiscoveryStarted() {
        Logger.debug(DEBUG_TAG, "ScanListener - onScanStart");
        displayScanningView();
      }

      @Override
      public void onEnableDeclined() {
        Logger.debug(DEBUG_TAG, "ScanListener - onBluetoothRequestDenied");
        displayHowToPairView();
      }

      @Override
      public void onMultipleDevicesFound() {
        Logger.debug(DEBUG_TAG, "ScanListener - onMultipleDevicesFound");
        displayMultipleDevicesView();
      }

      @Override
      public void onNoDevicesFound() {
        Logger.debug(DEBUG_TAG, "ScanListener - onNoDevicesFound: displayDeviceNotFoundPairDeviceView");
        displayDeviceNotFoundView();
      }

      @Override
      public void onPairingSuccessful(BluetoothDevice device) {
        Log.i(DEBUG_TAG, "onPairingSuccessful: " + device.getName() + " " + device.getAddress());
        // The notification is posted with the paired-successfully text and 1500L before this
        // activity finishes.
        NotificationCenter.displayNotification(getString(
                R.string.main_activity_paired_successfully), 1500L);
        displayMainScreen(device);
      }

      @Override
      public void onScanFailed() {
        Logger.error(DEBUG_TAG, "Scan onFailure");
        displayHowToPairView();
      }
    };
  }

  private void showBackButton() {
    this.backButton.setVisibility(View.VISIBLE);
  }

  private void hideBackButton() {
    this.backButton.setVisibility(View.INVISIBLE);
  }

  private void showCancelButton() {
    this.cancelButton.setVisibility(View.VISIBLE);
  }

  private void hideCancelButton() {
    this.cancelButton.setVisibility(View.INVISIBLE);
  }

  /**
   * Cancel is visible on the scanning, not-found and multiple-devices screens and hidden on
   * how-to-pair, so onBackPressed uses this to tell how-to-pair apart from every other screen.
   */
  private boolean isCancelButtonVisible() {
    return this.cancelButton.getVisibility() == View.VISIBLE;
  }

  void displayMainScreen(BluetoothDevice device) {
    Logger.debug(DEBUG_TAG, "displayMainScreen");
    // Sets RESULT_OK and finishes before the dashboard starts, so the caller receives success even
    // though a new activity follows.
    finishWithSuccess();
    DashboardActivity_.builder(this).setAlreadyConnected(true).start();
  }

  /**
   * Reached from a declined or failed scan, from cancel when no scan is running and from
   * PAIR_NEW_DEVICE. It shows SCAN and back but hides cancel, so the back key then leaves the
   * activity.
   */
  void displayHowToPairView() {
    Logger.debug(DEBUG_TAG, "displayHowToPairDeviceView");
    final PairDeviceBaseView helpView = getHowToPairView();
    helpView.showPairing();
    showHowToPairView(helpView);
    AnalyticsTracker.sendScreenHit("How To Pair");
  }

  private void showHowToPairView(PairDeviceBaseView helpView) {
    this.buttonStateController.show(ButtonLabel.SCAN, false);
    showBackButton();
    hideCancelButton();
    showContentView(helpView);
  }

  /**
   * Reuses the how-to-pair view switched to its no-device state, with RETRY_PAIRING and cancel in
   * place of back. Because the view instance is shared, displayHowToPairView calls showPairing to
   * restore it.
   */
  void displayDeviceNotFoundView() {
    Logger.debug(DEBUG_TAG, "displayDeviceNotFoundPairDeviceView");
    getHowToPairView().showNoDevice();
    this.buttonStateController.show(ButtonLabel.RETRY_PAIRING, false);
    hideBackButton();
    showCancelButton();
    showContentView(getHowToPairView());
    AnalyticsTracker.sendScreenHit("No Headphones Found");
  }

  /**
   * With the button section hidden, cancel and the back key are the only controls left on this
   * screen.
   */
  void displayScanningView() {
    Logger.debug(DEBUG_TAG, "displayScanningView");
    showContentView(getScanningView());
    buttonStateController.hide();
    hideBackButton();
    showCancelButton();
    AnalyticsTracker.sendScreenHit("Scanning");
  }

  void displayMultipleDevicesView() {
    showContentView(getMultipleDevicesView(true));
    this.buttonStateController.show(ButtonLabel.RETRY_PAIRING, false);
    hideBackButton();
    showCancelButton();
  }

  /**
   * Created once and then reused, so the help listener is attached only on creation.
   */
  private PairDeviceBaseView getHowToPairView() {
    if (this.howToPairView == null) {
      this.howToPairView = PairDeviceView.create(this);
      this.howToPairView.setOnClickHelpButtonListener(this.helpClickListener);
    }
    return this.howToPairView;
  }

  private ViewGroup getScanningView() {
    if (this.scanningView == null) {
      this.scanningView = ScanningView.create(this);
    }
    return this.scanningView;
  }

  /**
   * Lazily created like the other screens; the flag picks which state the shared error view shows
   * each time it is fetched.
   */
  private ViewGroup getMultipleDevicesView(Boolean showMultiple) {
    if (this.multipleDevicesView == null) {
      this.multipleDevicesView = ConnectionErrorView.create(this);
    }
    if (showMultiple) {
      this.multipleDevicesView.showMultipleDevices();
    } else {
      this.multipleDevicesView.showNoDevice();
    }
    return this.multipleDevicesView;
  }

  // Replaces the single child of the content frame
  private void showContentView(ViewGroup v) {
    // Only index 0 is removed, so this relies on the frame never holding more than one child;
    // every display method goes through here, which keeps that true.
    if (this.contentFrame.getChildCount() > 0) {
      this.contentFrame.removeViewAt(0);
    }
    this.contentFrame.addView(v);
  }

  // --------------------------Actions ----------------------------*/

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // On SDK levels above 5, the first down event of the back key (repeat count 0) is routed to
    // onBackPressed and consumed; held-key repeats and older levels fall through to the default
    // handling.
    if ((Integer.parseInt(Build.VERSION.SDK) > 5) && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
      onBackPressed();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    Logger.debug(DEBUG_TAG, "onBackPressed");
    // Example: on the scanning screen cancel is visible, so back calls onCancel and stops the
    // scan; on how-to-pair it is hidden, so back finishes with RESULT_CANCELED.
    if (isCancelButtonVisible()) {
      onCancel();
    } else {
      finishWithCancel();
    }
  }

  private void onCancel() {
    // A scan is stopped only if it is running and was not already cancelled; the not-found screen
    // then offers a retry. In every other case, such as back on the not-found screen, the flow
    // returns to how-to-pair.
    if ((!scanController.isDiscoveryCancelled()) && scanController.isScanInProgress()) {
      Logger.debug(DEBUG_TAG, "onCancel - not cancelling and is scanning");
      scanController.cancelScan();
      displayDeviceNotFoundView();
      HeadphonesAnalytics.trackTap("Headphones Scanning Cancel Button");
    } else {
      Logger.debug(DEBUG_TAG, "onCancel - displayHowToPairDeviceView");
      displayHowToPairView();
    }
  }

  private void finishWithSuccess() {
    setResult(Activity.RESULT_OK);
    finish();
  }

  private void finishWithCancel() {
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  private OnClickListener createButtonListener(final ButtonLabel label) {
    return new OnClickListener() {
      @Override
      public void onClick(View v) {
        // SCAN logs its own tap and then falls into the RETRY_PAIRING branch. Example: SCAN with
        // the permission check passing logs the scan tap and starts a scan, while RETRY_PAIRING
        // logs the retry tap only after starting one. If the check fails, no scan starts here; the
        // only other startScan call in this class is the granted branch of
        // onRequestPermissionsResult.
        switch (label) {
          case SCAN:
            HeadphonesAnalytics.trackTap("Headphones Pairing Scan Button");
            // falls through to start the scan
          case RETRY_PAIRING:
            if (permissionHelper.checkCoarseLocationPermission()) {
              scanController.startScan();
              if (label == ButtonLabel.RETRY_PAIRING) {
                HeadphonesAnalytics.trackTap("Headphones Retry Button");
              }
            }
            break;
          case PAIR_NEW_DEVICE:
            displayHowToPairView();
            break;
          default:
            Logger.error(DEBUG_TAG, "Unhandled ButtonMode. What is wrong here?");
            break;
        }
      }
    };
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 1 is handled, and results with any other code are ignored. A grant starts
    // the scan directly, while a null, empty or denied result shows the rejection dialog instead.
    if (requestCode == 1) {
      if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        Logger.debug(DEBUG_TAG, "onRequestPermissionsResult: Coarse location permission granted");
        scanController.startScan();
      } else {
        Logger.error(DEBUG_TAG, "onRequestPermissionsResult: Coarse location permission DENIED");
        permissionHelper.createCoarseLocationRejectedDialog().show();
      }
    }
  }

}
