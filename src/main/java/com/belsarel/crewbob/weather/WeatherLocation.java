package com.belsarel.crewbob.weather;

/**
 * The place a forecast is for, as the forecast service names it.
 */
public class WeatherLocation {

    private final String name;
    private final String country;

    WeatherLocation(String name, String country) {
        this.name = name;
        this.country = country;
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }
}
