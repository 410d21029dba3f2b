/*
 * Shows a disclaimer screen whose OK button opens the main activity, and publishes itself through
 * a static field so the main activity can finish it once open. It exits when the device lacks
 * Bluetooth LE, and it starts the main activity at once when the launching intent asks to skip the
 * splash screen.
 */
package com.belsarel.crewbob;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class SplashActivity extends AppCompatActivity {

    /**
     * Holds the most recent splash instance, which MainActivity.onCreate finishes. This class
     * never clears it.
     */
    public static Activity splashInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        splashInstance = this;

        // Open the main screen directly when the splash screen should be skipped.
        if (getIntent().getBooleanExtra("no_splash_screen", false)) {

            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
        }

        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "Bluetooth LE is not supported on this device. " +
                            "Seamark is being closed", Toast.LENGTH_SHORT).show();
            finish();
        }
        setContentView(R.layout.disclaimer);

        Button bt_OK = (Button) findViewById(R.id.bt_OKDisclaimer);

        bt_OK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                // This screen is not finished here; MainActivity closes it through splashInstance.
                startActivity(mainIntent);

            }
        });
    }

}
