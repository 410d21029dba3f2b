/*
 * Renders the crew edit list for CrewEditFragment. The "section" marker becomes a mirrored section
 * header, saved crew addresses become crew rows with a remove button and connection state, and
 * other scanned addresses become device rows with an add button and a signal icon. Add and remove
 * call ConnectionManager.addCrew and removeCrew, whose update broadcast makes the fragment rebuild
 * the list, moving the address between the two groups. Tapping any device row opens DeviceInfo for
 * that address.
 */
package com.belsarel.crewbob;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsarel.crewbob.billing.BluetoothState;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> addresses;
    private LayoutInflater inflater;

    public DeviceAdapter(Context context, ArrayList<String> addresses) {
        this.context = context;
        this.addresses = addresses;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int i) {
        return addresses.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        final String address = addresses.get(i);

        if(address != null) {
            // Reference comparison that works because the fragment adds the same interned
            // "section" literal; returning here also skips the click listener that device rows
            // get.
            if("section" == address) {
                return inflater.inflate(R.layout.listview_section_mirrored, null);
            } else {
                BleDevice device = ConnectionManager.getInstance().getDevice(address);

                if(device.isCrewMember()) {
                    convertView = inflater.inflate(R.layout.listview_detail_crew, null);
                    bindCrewView(convertView, device);
                } else {
                    convertView = inflater.inflate(R.layout.listview_detail_device, null);
                    bindDeviceView(convertView, device);
                }

                // Set paint flag for name underlined
                TextView nameView = (TextView) convertView.findViewById(R.id.tv_deviceName);
                // OR-ing keeps the existing paint flags and only adds the underline.
                nameView.setPaintFlags(nameView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                nameView.setText(device.getDisplayName());

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.setClass(context, DeviceInfo.class);
                        // Needed because starting an activity from a Context that is not an
                        // Activity requires a new task; the address travels as the "mac" extra.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("mac",address);
                        context.startActivity(i);
                    }
                });
            }
        }
        return convertView;
    }

    // Place all scanned device related stuff here
    void bindDeviceView(View convertView, final CrewDevice device) {
        ImageView addButton = (ImageView) convertView.findViewById(R.id.v_add);
        // Example: with no saved crew the button shows; with one saved crew it shows only if
        // BluetoothState reports enabled, so without that state only a first crew member can be
        // added.
        if(BluetoothState.getInstance().isEnabled() || ConnectionManager.getInstance().getSavedAddresses().size() == 0) {
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConnectionManager.getInstance().addCrew(device);
                }
            });
        } else{
            addButton.setVisibility(View.GONE);
        }

        ImageView signal = (ImageView) convertView.findViewById(R.id.v_signalStrength);
        signal.setImageDrawable(context.getResources().getDrawable(AppSettings.getSignalIcon(device.getRssi())));
        // SRC_IN keeps the icon's shape from its alpha and paints it entirely in grey_dark.
        signal.setColorFilter(context.getResources().getColor(R.color.grey_dark), PorterDuff.Mode.SRC_IN);

    }

    // Place all saved device related stuff here
    void bindCrewView(View convertView, final CrewDevice device) {
        ImageView removeButton = (ImageView) convertView.findViewById(R.id.v_remove);
        // removeCrew leaves the device in ConnectionManager's map, so after the refresh it
        // reappears in the scanned group.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectionManager.getInstance().removeCrew(device);
            }
        });

        View connectingView = convertView.findViewById(R.id.v_connecting);
        View connectedView = convertView.findViewById(R.id.v_connected);
        TextView info = (TextView) convertView.findViewById(R.id.tv_stateInfo);
        // INVISIBLE keeps each status icon's space so the row does not shift; the info text uses
        // GONE and takes no space while connected.
        if(device.isConnected()) {
            connectedView.setVisibility(View.VISIBLE);
            connectingView.setVisibility(View.INVISIBLE);
            info.setVisibility(View.GONE);
        } else {
            connectedView.setVisibility(View.INVISIBLE);
            connectingView.setVisibility(View.VISIBLE);
            info.setVisibility(View.VISIBLE);
        }
    }
}
