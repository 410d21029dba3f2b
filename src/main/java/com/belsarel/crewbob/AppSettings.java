/*
 * Persists the app's user settings in a private SharedPreferences file named "settings", reached
 * through one shared instance created when the class loads. initialize must run with a Context
 * before any getter or setter, because prefs stays null until then. Each setter opens an editor,
 * writes one key and calls apply, so later reads see the value at once while the disk write
 * happens in the background. Getters fall back to fixed defaults when a key was never written.
 */
package com.belsarel.crewbob;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class AppSettings {

    // Implementation of singleton pattern
    private static volatile AppSettings INSTANCE = new AppSettings();
    /**
     * Keys for getPreference and setPreference; the strings themselves are what is stored, so
     * changing one leaves values saved under the old key unread.
     */
    public static String KEY_VESSEL_NAME = "vessel_name";
    public static String KEY_MMSI = "mssi";
    public static String KEY_CALL_SIGN = "call_sign";
    public static String KEY_WEATHER_URL = "weather_url";

    Context context;
    private SharedPreferences prefs;

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        this.context = context;
    }

    public Set<String> getCrew() {
        // Get Crew or pass in null if there's nothing set
        return prefs.getStringSet("crew", null);
    }

    public void setCrew(Set<String> crew) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("crew", crew);
        editor.apply();
    }

    /**
     * Falls back to 50 when no radius has been saved.
     */
    public int getRadius() {
        return prefs.getInt("radius", 50);
    }

    public void setRadius(int radius) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("radius", radius);
        editor.apply();
    }

    /**
     * Missing keys read as an empty string, which DistressCallFragment checks for to warn about
     * unset vessel details.
     */
    public String getPreference(String key) {
        return prefs.getString(key, "");
    }

    public void setPreference(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void setVolume(int volume) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("volume", volume);
        editor.apply();
    }

    public int getVolume() {
        return prefs.getInt("volume", 100);
    }

    public void setLargeText(boolean largeText) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("large_text", largeText);
        editor.apply();
    }

    public boolean isLargeText() {
        return prefs.getBoolean("large_text", false);
    }

    public void setUseFeet(boolean useFeet) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("use_feet", useFeet);
        editor.apply();
    }

    public boolean isUseFeet() {
        return prefs.getBoolean("use_feet", false);
    }

    public void setUseFahrenheit(boolean useFahrenheit) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("use_fahrenheit", useFahrenheit);
        editor.apply();
    }

    public boolean isUseFahrenheit() {
        return prefs.getBoolean("use_fahrenheit", false);
    }

    /**
     * Maps an RSSI value to one of five bar icons, checking the weakest band first; for example
     * -85 is not below -90 but is below -80, so it gets one bar, while -60 and above get four
     * bars.
     */
    public static int getSignalIcon(int rssi) {
        int signalDrawable;

        if (rssi < -90) {
            signalDrawable = R.drawable.ic_signal_0_bar_24dp;
        } else if (rssi < -80) {
            signalDrawable = R.drawable.ic_signal_1_bar_24dp;
        } else if (rssi < -70) {
            signalDrawable = R.drawable.ic_signal_2_bar_24dp;
        } else if (rssi < -60) {
            signalDrawable = R.drawable.ic_signal_3_bar_24dp;
        } else {
            signalDrawable = R.drawable.ic_signal_4_bar_24dp;
        }

        return signalDrawable;
    }

}
