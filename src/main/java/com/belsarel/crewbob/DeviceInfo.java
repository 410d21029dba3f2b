package com.belsarel.crewbob;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Shows the device for the MAC in the "mac" extra. A changed name is stored as its custom name when
 * the screen is left; for a crew member, POB Info opens the alarm screen in silent mode.
 */
public class DeviceInfo extends Activity {

    BleDevice device;
    EditText nameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_info);

        final String mac = getIntent().getStringExtra("mac");
        device = ConnectionManager.getInstance().getDevice(mac);

        nameEdit = (EditText) findViewById(R.id.et_device_name);
        nameEdit.setText(device.getDisplayName());
        ((TextView) findViewById(R.id.tv_device_address)).setText(mac);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button pobInfo = (Button) findViewById(R.id.bt_pob_info);
        if (device.isCrewMember()) {
            pobInfo.setVisibility(View.VISIBLE);
            pobInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConnectionManager.getInstance().startAlarm(mac, true);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        String name = nameEdit.getText().toString().trim();
        if (!name.isEmpty() && !name.equals(device.getDisplayName())) {
            device.setCustomName(name);
            ConnectionManager.getInstance().broadcastUpdate();
        }
        super.onPause();
    }
}
