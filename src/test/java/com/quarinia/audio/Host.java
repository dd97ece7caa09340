package com.quarinia.audio;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the main looper while the app's own threads work, until a condition holds.
 */
public final class Host {

    /**
     * Application of the previous test, kept only so the next reset can stop its background timer.
     */
    private static UECustomApplicationBase lastApplication;

    private Host() {
    }

    /**
     * Alternates idling the main looper with 10 ms sleeps so that both posted callbacks and the
     * app's own threads move on. It gives up after about 10 s of wall-clock time.
     */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after each idle, so a condition that already holds returns without sleeping.
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition met on the last
            // pass still passes.
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test, and the method declares no checked
                // exception.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Robolectric keeps static fields from one test to the next (same sandbox), while each test
     * gets a new Application and data directory. This drops the app's process-wide singletons,
     * the default event bus (subscribers and sticky events) and the database helper, so they are
     * built again for this test's Application.
     */
    public static void resetAppState() {
        // The last test's background timer would drop this test's link a minute later.
        if (lastApplication != null) {
            lastApplication.stopBackgroundTimer();
        }
        // Taken after the previous timer is stopped, so the next reset stops this test's timer.
        lastApplication = (UECustomApplicationBase) RuntimeEnvironment.getApplication();
        String[] singletons = {
                "com.quarinia.audio.controller.event.DeviceConnectionMediator",
                "com.quarinia.audio.controller.event.ActivityPresenter",
                "com.quarinia.audio.controller.event.DisconnectedDialogDisplayMediator",
                "com.quarinia.audio.controller.event.PresetActionBroadcastHandlerFactory",
                "com.quarinia.audio.receiver.AppContextSingleton",
                "com.quarinia.audio.content.preset.AppPresetManager",
                "com.quarinia.audio.content.preset.SecurePresetIdGenerator",
                "com.quarinia.audio.content.SharedUserPresetContentManager",
                "com.quarinia.audio.content.SharedPresetBandContentManager",
                "com.quarinia.audio.imageloading.SingletonPresetImageHandler",
        };
        try {
            for (String name : singletons) {
                // Each listed class must declare a static field named "instance". A missing class
                // or field fails the test instead of being skipped.
                setStatic(Class.forName(name), "instance", null);
            }
            // Cleared so that EventBus.getDefault() builds a new bus.
            setStatic(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
            // A disconnect in an earlier test would leave the ACL auto-reconnect off.
            setStatic(com.a.equalizer.DeviceConnectionCommunicator.class, "autoConnect", true);
            setStatic(com.a.equalizer.DeviceConnectionCommunicator.class, "btAddrPrefix", "");
            // Holds the first test's Application and hands it to local receivers.
            setStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
            // Helper and count are reset together, so the next getHelper opens a helper against
            // this test's database.
            setStatic(com.j256.ormlite.android.apptools.OpenHelperManager.class, "helper", null);
            setStatic(com.j256.ormlite.android.apptools.OpenHelperManager.class, "instanceCount", 0);
            // Otherwise DAOs cached for the previous helper would be handed out again.
            com.j256.ormlite.dao.DaoManager.clearCache();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Works on private fields through setAccessible. Primitive fields take a boxed value, which
     * Field.set unboxes.
     */
    private static void setStatic(Class<?> type, String field, Object value) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
