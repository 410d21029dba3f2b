package com.belsarel.crewbob.weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A forecast answer: the place and its 3-hourly entries, entry 0 for now and entry 2 for six hours
 * on. An answer with fewer than three entries is refused, so both always exist.
 */
public class WeatherReport {

    private final WeatherLocation location;
    private final Forecast[] forecasts;

    WeatherReport(JSONObject json) throws JSONException {
        JSONObject city = json.getJSONObject("city");
        // Positions at sea may come without a country, which then shows empty.
        location = new WeatherLocation(city.optString("name"), city.optString("country"));

        JSONArray list = json.getJSONArray("list");
        if (list.length() < 3) {
            throw new JSONException("Fewer than 3 forecast entries");
        }
        forecasts = new Forecast[list.length()];
        for (int i = 0; i < forecasts.length; i++) {
            JSONObject entry = list.getJSONObject(i);
            forecasts[i] = new Forecast(entry.getJSONObject("main").getDouble("temp"),
                    entry.getJSONObject("wind").getDouble("speed"));
        }
    }

    public Forecast getForecast(int i) {
        return forecasts[i];
    }

    public WeatherLocation getLocation() {
        return location;
    }

    public static class Forecast {
        public final Temperature temperature;
        public final Wind wind;

        Forecast(double kelvin, double speed) {
            temperature = new Temperature(kelvin);
            wind = new Wind(speed);
        }
    }

    public static class Temperature {
        private final double kelvin;

        Temperature(double kelvin) {
            this.kelvin = kelvin;
        }

        // In kelvin
        public double getValue() {
            return kelvin;
        }
    }

    public static class Wind {
        private final double speed;

        Wind(double speed) {
            this.speed = speed;
        }

        // In m/s
        public double getSpeed() {
            return speed;
        }
    }
}
