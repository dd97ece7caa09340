/*
 * Shows the app's version and build, the headset's firmware version, and buttons that open the
 * contact and privacy pages and the libraries screen, plus two debug actions (send logs, export
 * the database) whose buttons updateDebugButtons shows or hides. onResume binds a fresh
 * HeadsetServiceManager and registers a connection listener with connectionMonitor; onPause undoes
 * both, so each resume starts from a new service binding. The firmware text is set when the
 * service connects and again on later firmware callbacks, and it is blanked when the headset
 * disconnects. setupViews routes every button through onClick and must run only after the view
 * fields are assigned.
 */
package com.quarinia.audio.controller;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quarinia.audio.controller.event.ConnectionStateListener;
import com.quarinia.audio.controller.event.DeviceConnectionBroadcastHandler;
import com.quarinia.audio.service.HeadsetService;
import com.quarinia.audio.service.HeadsetServiceManager;
import com.quarinia.audio.util.DatabaseExporter;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.PermissionHelper;
import com.quarinia.audio.analytics.TapAnalytics;
import com.quarinia.audio.R;

public class SupportFragment extends Fragment implements View.OnClickListener {
    TextView appNameText;

    TextView buildText;

    TextView firmwareText;

    TextView sectionTitle;

    TextView contactLabel;

    ViewGroup contactButton;

    TextView privacyLabel;

    ViewGroup privacyButton;

    TextView librariesLabel;

    ViewGroup librariesButton;

    TextView sendLogsLabel;

    ViewGroup sendLogsButton;

    ViewGroup sendDbButton;

    /**
     * Not created in this class; it must be set before onResume, which uses it without a null
     * check.
     */
    DeviceConnectionBroadcastHandler connectionMonitor;
    /**
     * Created in connectToHeadsetService, then destroyed and set to null in onPause; null means no
     * binding is held, which is what lets the next onResume bind again.
     */
    private HeadsetServiceManager headsetService;
    /**
     * Kept in a field so onPause can unregister the same listener instance from the service.
     */
    private HeadsetService.FirmwareVersionListener firmwareListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Dereferences every button field, so it can only run once the views are assigned.
     */
    void setupViews() {
        contactButton.setOnClickListener(this);
        privacyButton.setOnClickListener(this);
        librariesButton.setOnClickListener(this);
        sendLogsButton.setOnClickListener(this);
        sendDbButton.setOnClickListener(this);
        showVersionInfo();
        updateDebugButtons();
    }

    private void connectToHeadsetService() {
        // The null check makes repeated calls harmless while a binding is held; onPause resets the
        // field to null.
        if (headsetService == null) {
            headsetService = new HeadsetServiceManager();
            headsetService.addListener(new HeadsetServiceManager.ServiceListener() {
                @Override
                public void onConnected() {
                    // getService() is dereferenced here without a null check. The version it
                    // returns may be null, and that case is handled below.
                    String firmwareVersion = headsetService.getService().getFirmwareVersion();
                    Logger.debug("SupportFragment", "onServiceConnected - firmwareVersion: " + firmwareVersion);
                    firmwareListener = new HeadsetService.FirmwareVersionListener() {
                        @Override
                        public void onFirmwareVersionSupplied(String firmwareVersion) {
                            Logger.debug("SupportFragment", "onFirmwareReceived : " + firmwareVersion);
                            // Callbacks can arrive after the fragment is detached, and getString
                            // needs an attached fragment, so the update is skipped then.
                            if (isAdded()) {
                                firmwareText.setText(getString(R.string.support_firmware_version, firmwareVersion));
                            }
                        }
                    };
                    headsetService.getService().registerFirmwareVersionListener(firmwareListener);
                    // Asks the service for state and battery once the firmware listener is
                    // registered.
                    headsetService.getService().requestStateAndBattery();
                    if (isAdded()) {
                        // A null version clears the text instead of formatting the string with
                        // null.
                        if (firmwareVersion != null) {
                            firmwareText.setText(getString(R.string.support_firmware_version, firmwareVersion));
                        } else {
                            firmwareText.setText(null);
                        }
                    }
                }

                @Override
                public void onDisconnected() {

                }
            });
            // The listener is added before initialize, so it is in place when the service
            // connects.
            headsetService.initialize(getContext());
        }
    }

    @Override
    public void onResume() {
        Logger.debug(this, "onResume");
        super.onResume();

        // This must run before the connection listener is registered. registerConnectionListener
        // can call back at once with a pending sticky state, and the CONNECTED branch dereferences
        // headsetService.
        connectToHeadsetService();

        connectionMonitor.registerConnectionListener(this, new ConnectionStateListener() {
            @Override
            public void onConnectionStateChanged(DeviceConnectionState state, BluetoothDevice device) {
                Logger.debug("SupportFragment", "ConnectionStateChangeReceiver: " + state);
                switch (state) {
                    case CONNECTED:
                        Logger.debug("SupportFragment", "onDeviceConnected: " + (device != null ? device.getName() : "null"));

                        // The manager exists at this point, but its service may not be bound yet,
                        // hence the check.
                        if (headsetService.getService() != null) {
                            headsetService.getService().requestStateAndBattery();
                        }
                        break;
                    case DISCONNECTED:
                        Logger.debug("SupportFragment", "onDeviceDisconnected");
                        // The firmware line stays blank until a firmware version is supplied
                        // again.
                        clearFirmwareVersion();
                        break;
                }
            }
        });
    }

    @Override
    public void onPause() {
        Logger.debug(this, "onPause");
        super.onPause();

        // Removal is keyed by this fragment, the same key used when registering in onResume.
        connectionMonitor.unregisterConnectionListener(this);

        // The firmware listener is unregistered before destroy so the service stops calling into
        // this fragment. Nulling the manager lets the next onResume create a fresh one.
        if (headsetService != null) {
            if (firmwareListener != null && headsetService.getService() != null) {
                headsetService.getService().unregisterFirmwareVersionListener(firmwareListener);
            }
            headsetService.destroy(true);
            headsetService = null;
        }
    }

    /**
     * Sets both debug buttons to VISIBLE when the test passes and to GONE otherwise, which also
     * removes them from the layout.
     */
    private void updateDebugButtons() {
        if ("prod".equals("qa")) {
            sendLogsButton.setVisibility(View.VISIBLE);
            sendDbButton.setVisibility(View.VISIBLE);
        } else {
            sendLogsButton.setVisibility(View.GONE);
            sendDbButton.setVisibility(View.GONE);
        }
    }

    private void showVersionInfo() {
        PackageInfo info;
        // These defaults are shown if the package lookup fails.
        String appName = "";
        int build = 0;
        try {
            // Looks up this app's own package; flags 0 asks for no extra data.
            info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            appName = info.versionName;
            build = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("SupportFragment", e);
        }
        appNameText.setText(getString(R.string.support_app_name, appName));
        // The build number is passed as an int format argument; for example, versionCode 42 fills
        // the string's placeholder with 42.
        buildText.setText(getString(R.string.support_build, build));
    }

    @Override
    public void onClick(View view) {
        // Branches on the clicked view's id; an id not listed here is ignored.
        if (view.getId() == R.id.contact_support_button) {
            openContactSupport();
        } else if (view.getId() == R.id.privacy_button) {
            openPrivacyPolicy();
        } else if (view.getId() == R.id.libraries_button) {
            openLibraries();
        } else if (view.getId() == R.id.send_logs_button) {
            Logger.sendLogcatToLoggly();
            // The toast is shown after sendLogcatToLoggly returns, without checking its outcome.
            Toast.makeText(getContext(), R.string.support_sending_logs_text, Toast.LENGTH_LONG).show();
        } else if (view.getId() == R.id.send_db_button) {
            sendDatabase(getActivity());
        }
    }

    private void openContactSupport() {
        // Each open method records the tap before starting its screen.
        TapAnalytics.trackTap("Support Contact");
        String contactUrl = getResources().getString(R.string.support_fragment_support_url);
        String title = getString(R.string.support_category_support);

        // Starts WebViewActivity_ with the localized title and the URL from resources.
        WebViewActivity_.intent(this).title(title).url(contactUrl).start();
    }

    private void openPrivacyPolicy() {
        TapAnalytics.trackTap("Support Privacy Policy");
        String privacyPolicyUrl = getResources().getString(R.string.support_fragment_privacy_url);
        String title = getString(R.string.support_privacy_policy);

        WebViewActivity_.intent(this).title(title).url(privacyPolicyUrl).start();
    }

    private void openLibraries() {
        TapAnalytics.trackTap("Support Open Source Libraries");
        InfoActivity_.builder(this).start();
    }

    private void sendDatabase(Activity context) {
        final PermissionHelper permissionHelper = new PermissionHelper(context);
        // The database is exported only when ensureExternalStoragePermission returns true;
        // otherwise a toast asks the user to enable permissions.
        if (permissionHelper.ensureExternalStoragePermission()) {
            DatabaseExporter.exportDatabase(context);
        } else {
            final String message = getString(R.string.support_enable_permissions_to_send_db);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets an empty string, whereas onConnected passes null when no version is known; either way
     * the line shows blank.
     */
    public void clearFirmwareVersion() {
        firmwareText.setText("");
    }
}
