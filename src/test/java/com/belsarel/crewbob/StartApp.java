/*
 * Runs the whole app under Robolectric as a user would, in this order. First it writes the
 * ForecastStandIn's URL into the weather setting before Host.setUp and before any activity exists.
 * Then it gives a GPS fix, taps through the disclaimer into the main screen and starts the
 * services. Finally it lets app time pass so the weather asks happen, and saves a PNG of the main
 * window.
 */
package com.belsarel.crewbob;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.belsarel.crewbob.weather.ForecastStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command, no test: starts the launcher activity as Android would with the host's part set
 * up, taps OK on the disclaimer and writes a picture of the main screen to target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ForecastStandIn forecast = new ForecastStandIn();
        Host.app().getSharedPreferences("settings", 0).edit()
                .putString(AppSettings.KEY_WEATHER_URL, forecast.start()).commit();
        Host.setUp();
        // Gives a location before any screen exists.
        Host.fix(54.3233, 10.1228);

        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        splash.findViewById(R.id.bt_OKDisclaimer).performClick();

        // The disclaimer's OK starts the next activity, but Robolectric only records that intent,
        // so the main screen is built from it by hand.
        Intent started = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        Host.runServices();
        // A second, slightly moved fix arrives after the services have been started.
        Host.fix(54.3234, 10.1229);
        // The crew page asks for the weather every 30 s.
        for (int i = 0; i < 40; i++) {
            // Forty one-second steps pass 40 s of looper time, more than the 30 s between asks;
            // the real 100 ms sleep each step gives wall-clock time for an answer that the looper
            // clock alone does not bring.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(100);
        }

        // The root view is drawn into an ARGB_8888 bitmap of its own size.
        View screen = main.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/main.png");
        // mkdirs makes target/screenshots if it is missing; FileOutputStream overwrites any
        // earlier main.png.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // Stops the ForecastStandIn started at the top.
        forecast.stop();
    }
}
