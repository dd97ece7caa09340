/*
 * Application object that sets up logging, crash reporting, fonts and leak detection at process
 * start and tracks whether the app has gone to the background. startBackgroundTimer and
 * stopBackgroundTimer share one scheduled executor and two pending futures. After 2 seconds one
 * task marks the app as backgrounded and clears the last connect-attempt address. After 60 seconds
 * a second task disconnects the headset if the app is still marked backgrounded. Calling
 * stopBackgroundTimer before then cancels both and clears the flag, and logEvent routes events to
 * a single LogDispatcher.
 */
package com.quarinia.audio;

import android.content.Context;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.quarinia.audio.controller.event.DeviceConnectionBroadcastHandler;
import com.quarinia.audio.logging.CrashlyticsLogger;
import com.quarinia.audio.logging.LogDispatcher;
import com.quarinia.audio.logging.LogLevel;
import com.quarinia.audio.logging.LogglyLogger;
import com.quarinia.audio.service.HeadsetService;
import com.quarinia.audio.service.HeadsetServiceManager;
import com.quarinia.audio.util.AndroidUtils;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.SharedPreferenceAccessor;
import com.quarinia.audio.R;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class UECustomApplicationBase
		extends android.support.multidex.MultiDexApplication {

	/**
	 * Set by UECustomApplication_ before this class's onCreate runs; onTerminate calls destroy on
	 * it, so it must be non-null by then.
	 */
	DeviceConnectionBroadcastHandler appController;

	private LogDispatcher eventLogger;

	/**
	 * Volatile because the timer tasks write it from executor threads while other code reads it
	 * through isInBackground.
	 */
	public volatile boolean inBackground = false;
	public boolean headsetDisconnected = false;

	private ScheduledExecutorService executor;
	private ScheduledFuture backgroundMarkFuture;
	private ScheduledFuture disconnectFuture;

	/**
	 * Delays in seconds for the two tasks scheduled in startBackgroundTimer.
	 */
	private final long backgroundMarkDelay = 2;
	private final long disconnectDelay = 60;

	class BackgroundMarkTask implements Runnable {
		final HeadsetService service;

		public BackgroundMarkTask(HeadsetService service) {
			this.service = service;
		}

		@Override
		public void run() {
			Logger.info("UECustomApplication", "App is in background - clear LastConnectAttemptAddress");
			inBackground = true;

			SharedPreferenceAccessor.clearLastConnectAttemptAddress(getApplicationContext());
		}
	}

	class DisconnectTask implements Runnable {
		final HeadsetService service;

		public DisconnectTask(HeadsetService service) {
			this.service = service;
		}

		@Override
		public void run() {
			// Acts only if the 2-second mark task has already set inBackground and neither timer
			// method has cleared it since, which means the app stayed in the background for the
			// full 60 seconds.
			if (inBackground && service != null) {
				Logger.info("UECustomApplication", "App is in background - disconnect device");
				service.disconnect();
				headsetDisconnected = true;
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		com.c.a.RemoteLog.init(this, "YOUR_APP_KEY")
				.appName("UECustom")
				.enabled(true)
				.uploadIntervalSeconds(900)
				.maxBytes(500000)
				.field("lang", getResources().getConfiguration().locale.toString())
				.field("androidVersion", Build.VERSION.RELEASE)
				.field("buildFlavor", "prod")
				.start();

		eventLogger = new LogDispatcher();
		if ("prod".equalsIgnoreCase("qa") || "prod".equalsIgnoreCase("prod")) {
			eventLogger.addSink(new LogglyLogger());
			eventLogger.addSink(new CrashlyticsLogger());
		}

		// LeakCanary runs its heap analysis in a separate process of this same application;
		// returning here keeps that process from doing the rest of the setup.
		if (com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess(this)) {
			return;
		}

		com.squareup.leakcanary.LeakCanary.install(this);

		// initialize the default custom font
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath(getString(R.string.font_roboto_regular))
				.setFontAttrId(R.attr.fontPath)
				.build());

		Crashlytics crashlyticsKit = new Crashlytics.Builder()
				.core(new CrashlyticsCore.Builder().disabled(false).build())
				.build();

		io.fabric.sdk.android.Fabric.with(getApplicationContext(), crashlyticsKit);

		Crashlytics.setString("VersionName", "1.2");
		Crashlytics.setInt("VersionCode", 10);
		Crashlytics.setString("BuildFlavor", "prod");
		Crashlytics.setString("Language", getResources().getConfiguration().locale.toString());
		Crashlytics.setString("ScreenSize", AndroidUtils.getScreenSize(getApplicationContext()));
		Crashlytics.setString("DeviceDensity", AndroidUtils.getDeviceDensity(getApplicationContext()));
		Crashlytics.setString("HeapSize", AndroidUtils.getHeapSize());

		Logger.info("UECustomApplication", "onCreate() - bind headsetService without start");

		SharedPreferenceAccessor.setControllingHeadsetService(getApplicationContext(), false);
		HeadsetServiceManager serviceManager = new HeadsetServiceManager();
		serviceManager.initialize(this);
	}

	public boolean isInBackground() {
		Logger.info("UECustomApplication", "wasInBackground: " + inBackground);
		return inBackground;
	}


	public void startBackgroundTimer(HeadsetService service) {
		// Pending tasks from an earlier call are cancelled first, so only one pair is ever
		// scheduled and each call restarts both deadlines: a call at 0 s and another at 30 s move
		// the disconnect to 90 s.
		stopBackgroundTimer();

		inBackground = false;
		headsetDisconnected = false;

		Logger.debug("UECustomApplication", "startActivityTransitionTimer");
		// Created lazily on first use and kept for all later calls.
		if (executor == null) {
			executor = Executors.newScheduledThreadPool(2);
		}

		backgroundMarkFuture = executor.schedule(new BackgroundMarkTask(service), backgroundMarkDelay, TimeUnit.SECONDS);
		disconnectFuture = executor.schedule(new DisconnectTask(service), disconnectDelay, TimeUnit.SECONDS);
	}


	public void stopBackgroundTimer() {
		Logger.debug("UECustomApplication", "stopActivityTransitionTimer");

		if (disconnectFuture != null) {
			// cancel(true) also interrupts a task that has already started running.
			disconnectFuture.cancel(true);
			disconnectFuture = null;
		}

		if (backgroundMarkFuture != null) {
			backgroundMarkFuture.cancel(true);
			backgroundMarkFuture = null;
		}

		inBackground = false;
	}

	/**
	 * contextInfo may be null, as the shorter overload shows by passing null.
	 */
	public void logEvent(LogLevel level, String tag, String message,
	                     HashMap<String, String> contextInfo, Throwable throwable) {
		eventLogger.log(level, tag, message, contextInfo, throwable);
	}

	public void logEvent(LogLevel level, String tag, String message, Throwable throwable) {
		eventLogger.log(level, tag, message, null, throwable);
	}

	public void setLogUserId(long userId) {
		eventLogger.setUserId(userId);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		appController.destroy();
	}
}
