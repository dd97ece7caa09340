/*
 * Concrete application class that exposes the running instance statically and creates the device
 * connection controller before the base onCreate, so both are available while the base setup runs.
 */
package com.quarinia.audio;

import com.quarinia.audio.controller.event.DeviceConnectionMediator;

public final class UECustomApplication_
		extends UECustomApplicationBase {
	private static UECustomApplicationBase instance;

	public static UECustomApplicationBase getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		instance = this;
		initController();
		super.onCreate();
	}

	private void initController() {
		appController = DeviceConnectionMediator.getInstance(this);
	}

}
