/*
 * Unlike Android, which resumes the next activity before stopping the previous one, this driver
 * pauses and stops the current screen first, destroys it only if it is finishing, and then sets up
 * the started intent's class. It polls the main looper every 50 ms and stops after 30 s, or once
 * the screen is settled (Welcome, or the headset saw AT+BTR=) and its texts have stayed unchanged
 * for a second.
 */
package com.quarinia.audio.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarinia.audio.EntryActivity_;
import com.quarinia.audio.controller.WelcomeActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test: Robolectric plays the phone's part. It creates the application
 * from the manifest, adds a paired stand-in headset (none with -Dheadset=none, its name from
 * -Dheadset=NAME), opens the launcher activity and each screen it starts in turn, then prints the
 * settled screen's texts and writes its picture to target/start-app.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothHost.DeviceShadow.class, BluetoothHost.AdapterShadow.class}, qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        BluetoothHost.install();
        String name = System.getProperty("headset", "My Headset");
        StandInHeadset headset = name.equals("none") ? null
                : BluetoothHost.addPairedHeadset(StandInHeadset.ADDRESS, name);

        ActivityController<? extends Activity> screen = Robolectric.buildActivity(EntryActivity_.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        List<String> texts = new ArrayList<>();
        long stableSince = System.currentTimeMillis();
        long end = stableSince + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                screen.pause().stop();
                if (screen.get().isFinishing()) {
                    screen.destroy();
                }
                screen = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                continue;
            }
            List<String> now = texts(screen.get().getWindow().getDecorView(), new ArrayList<>());
            if (!now.equals(texts)) {
                texts = now;
                stableSince = System.currentTimeMillis();
            }
            boolean settled = screen.get() instanceof WelcomeActivity_
                    || headset != null && headset.getCommands().contains("AT+BTR=");
            if (settled && System.currentTimeMillis() - stableSince > 1000) {
                break;
            }
            Thread.sleep(50);
        }

        System.out.println("Screen: " + screen.get().getClass().getName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        File png = new File("target/start-app.png");
        System.out.println("Picture: " + png.getAbsolutePath());
        screenshot(screen.get().getWindow().getDecorView(), png);
    }

    /** The texts of the text views that are on the screen, in layout order. */
    private static List<String> texts(View view, List<String> into) {
        if (!view.isShown()) {
            return into;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            into.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    private static void screenshot(View root, File png) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
