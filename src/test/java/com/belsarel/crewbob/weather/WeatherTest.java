/*
 * Checks the weather block on the crew page against forecasts from ForecastStandIn. launch writes
 * its URL into the weather setting before Host.setUp and the activity start. The looper clock is
 * then run forward to each 30 s ask, and after waits in real time for the answer to change a view.
 * One test follows a forecast through a fix and a switch to Fahrenheit. The other replaces the
 * served file with an answer that lacks a second list entry and checks that the old values stay.
 */
package com.belsarel.crewbob.weather;

import android.widget.TextView;

import com.belsarel.crewbob.AppSettings;
import com.belsarel.crewbob.Host;
import com.belsarel.crewbob.MainActivity;
import com.belsarel.crewbob.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * The forecast file both tests start from; the second test copies it to a temp file it can
     * overwrite.
     */
    static final File STORED = new File("stubs/com/belsarel/crewbob/weather/forecast.json");

    ForecastStandIn standIn;
    MainActivity main;

    @After
    public void tearDown() {
        // Stops the ForecastStandIn after each test, whether it passed or failed.
        standIn.stop();
    }

    // Points the weather setting at the stand-in serving that file, then launches the app on the
    // crew page.
    void launch(File forecast) throws Exception {
        standIn = new ForecastStandIn(forecast);
        Host.app().getSharedPreferences("settings", 0).edit()
                .putString(AppSettings.KEY_WEATHER_URL, standIn.start()).commit();
        Host.setUp();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runServices();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    // Runs the app's clock on by millis, then gives an answer up to 10 s to change the view.
    String after(long millis, int id, String before) throws InterruptedException {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        // The answer does not follow the looper clock, so the wait is in wall-clock time, idling
        // the looper every 20 ms to run what has been posted.
        long end = System.currentTimeMillis() + 10000;
        while (text(id).equals(before) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // After 10 s the unchanged text is returned, and the caller's assertion reports it.
        return text(id);
    }

    @Test
    public void crewPageShowsForecastForTheFixEvery30s() throws Exception {
        launch(STORED);
        // Tracking is on but no location is known: the first ask, 1 s after start, asks nothing.
        assertEquals("", after(1000, R.id.tv_temp_now, ""));
        assertEquals("", text(R.id.tv_location));

        Host.fix(54.3233, 10.1228);
        // The first ask after the fix, within 30 s, fills the views from the served file.
        assertEquals("20 °C", after(30000, R.id.tv_temp_now, ""));
        assertEquals("15 °C", text(R.id.tv_temp_6h));
        assertEquals("19.4 kts", text(R.id.tv_wind_now));
        assertEquals("9.7 kts", text(R.id.tv_wind_6h));
        assertEquals("Kiel, DE", text(R.id.tv_location));

        AppSettings.getInstance().setUseFahrenheit(true);
        // 20 °C is 68 °F and 15 °C is 59 °F; the new unit shows from the next ask.
        assertEquals("68 °F", after(30000, R.id.tv_temp_now, "20 °C"));
        assertEquals("59 °F", text(R.id.tv_temp_6h));
    }

    @Test
    public void unreadableAnswerLeavesTheViews() throws Exception {
        File forecast = File.createTempFile("forecast", ".json");
        forecast.deleteOnExit();
        // REPLACE_EXISTING is needed because createTempFile has already made the file.
        Files.copy(STORED.toPath(), forecast.toPath(), StandardCopyOption.REPLACE_EXISTING);
        launch(forecast);
        Host.fix(54.3233, 10.1228);
        assertEquals("20 °C", after(30000, R.id.tv_temp_now, ""));

        // Entry 2 is missing, so nothing of this answer may show.
        Files.write(forecast.toPath(), ("{\"city\":{\"name\":\"Oslo\",\"country\":\"NO\"},"
                + "\"list\":[{\"main\":{\"temp\":300},\"wind\":{\"speed\":1}}]}").getBytes("UTF-8"));
        // This waits the full 10 s, since the text must stay 20 °C.
        assertEquals("20 °C", after(30000, R.id.tv_temp_now, "20 °C"));
        assertEquals("Kiel, DE", text(R.id.tv_location));
        assertEquals("19.4 kts", text(R.id.tv_wind_now));
    }
}
