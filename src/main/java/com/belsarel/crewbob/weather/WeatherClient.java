package com.belsarel.crewbob.weather;

import android.os.Handler;
import android.os.Looper;

import com.belsarel.crewbob.AppSettings;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks a 5-day/3-hour forecast service for a position. The request runs on its own thread and the
 * listener is called on the main thread. A failed request or an unreadable answer calls nothing.
 */
public class WeatherClient {

    // Used while the weather_url setting is unset. An address holding a query, such as one with
    // an API key, gets lat and lon appended to it.
    static final String PUBLIC_FORECAST_URL = "https://api.openweathermap.org/data/2.5/forecast";

    public interface WeatherListener {
        void onWeatherUpdate(WeatherReport report);
    }

    private final WeatherListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WeatherClient(WeatherListener listener) {
        this.listener = listener;
    }

    public void fetchWeather(double longitude, double latitude) {
        String base = AppSettings.getInstance().getPreference(AppSettings.KEY_WEATHER_URL);
        if (base.isEmpty()) {
            base = PUBLIC_FORECAST_URL;
        }
        // Plain decimals in any locale: Double.toString would write 0.0001 as 1.0E-4.
        final String address = base + (base.contains("?") ? "&" : "?")
                + String.format(Locale.US, "lat=%.6f&lon=%.6f", latitude, longitude);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final WeatherReport report;
                try {
                    report = new WeatherReport(new JSONObject(read(address)));
                } catch (Exception e) {
                    // Anything thrown here would end the app, so every failure just skips this update.
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onWeatherUpdate(report);
                    }
                });
            }
        }).start();
    }

    // Returns the body of a 200 answer as UTF-8; any other status throws.
    private static String read(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
