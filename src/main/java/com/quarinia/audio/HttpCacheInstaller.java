/*
 * Installs a process-wide HTTP response cache of 10 MiB (10,485,760 bytes) in an "http" folder
 * under the activity's cache directory, but only when none is installed yet, so repeated calls
 * leave the first cache in place.
 */
package com.quarinia.audio;

import android.app.Activity;
import android.net.http.HttpResponseCache;

import com.quarinia.audio.util.Logger;

import java.io.File;
import java.io.IOException;

public class HttpCacheInstaller {

	public static void installCache(Activity activity) {
		installIfMissing(activity);
	}

	private static void installIfMissing(Activity activity) {
		if (HttpResponseCache.getInstalled() == null) {
			doInstall(activity);
		}
	}

	private static void doInstall(Activity activity) {
		Logger.debug(activity.getClass().getSimpleName(), "installing HttpCache");
		try {
			File httpCacheDir = new File(activity.getCacheDir(), "http");
			long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
			HttpResponseCache.install(httpCacheDir, httpCacheSize);
		} catch (IOException e) {
			Logger.info(activity.getClass().getSimpleName(), "HTTP response cache installation failed:" + e);
		}
	}
}
