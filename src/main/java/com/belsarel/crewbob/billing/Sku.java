package com.belsarel.crewbob.billing;

import android.content.SharedPreferences;

import com.android.billingclient.api.j;

import java.util.Locale;

/**
 * One time package, its length in days being the number in its sku id. States: 0 not bought, 1
 * bought, 2 activated before and paused with time left, 3 running. The state, the time left and
 * the purchase time are saved under the sku id in BluetoothState's preferences.
 */
public class Sku {

    private final String skuId;
    private final long length;
    private String title = "";
    private String price = "";
    private SharedPreferences prefs;

    private int state;
    // The time left as last saved; while running, the clock runs to endTime.
    private long timeLeft;
    private long endTime;
    long purchaseTime;

    Sku(String skuId) {
        this.skuId = skuId;
        length = Long.parseLong(skuId.replaceAll("\\D", "")) * 24 * 60 * 60 * 1000;
    }

    // A package saved as running that this process does not run was left by an earlier process
    // without a pause: it comes back paused with the time left as last saved.
    void load(SharedPreferences prefs) {
        boolean running = state == 3;
        this.prefs = prefs;
        state = prefs.getInt(skuId + ".state", 0);
        timeLeft = prefs.getLong(skuId + ".left", 0);
        purchaseTime = prefs.getLong(skuId + ".bought", 0);
        if (state == 3 && !running) {
            state = 2;
        }
    }

    void buy(long time) {
        state = 1;
        timeLeft = length;
        purchaseTime = time;
        save();
    }

    void activate() {
        endTime = System.currentTimeMillis() + timeLeft;
        state = 3;
        save();
    }

    void pause() {
        timeLeft = endTime - System.currentTimeMillis();
        state = 2;
        save();
    }

    private void save() {
        prefs.edit().putInt(skuId + ".state", state).putLong(skuId + ".left", timeLeft)
                .putLong(skuId + ".bought", purchaseTime).apply();
    }

    public int getState() {
        if (state == 3) {
            long left = endTime - System.currentTimeMillis();
            if (left <= 0) {
                // Used up: back to not bought, so it can be bought again.
                state = 0;
                timeLeft = 0;
                save();
            } else if (timeLeft - left >= 60 * 1000) {
                // Saves the time left once a minute, for a process that ends without a pause.
                timeLeft = left;
                save();
            }
        }
        return state;
    }

    // Like "2d 23:59:58 left", in whole seconds rounded up; empty while not bought.
    public String getTimeLeft() {
        if (getState() == 0) {
            return "";
        }
        long s = ((state == 3 ? endTime - System.currentTimeMillis() : timeLeft) + 999) / 1000;
        return String.format(Locale.US, "%dd %02d:%02d:%02d left", s / 86400, s / 3600 % 24, s / 60 % 60, s % 60);
    }

    public void setDetails(j details) {
        title = details.b();
        price = details.c();
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getSkuId() {
        return skuId;
    }
}
