/*
 * Renders the crew list for CrewShowFragment. Each entry is either the "section" marker, shown as
 * a section header, or a saved address, whose device is looked up in ConnectionManager and shown
 * with its display name and connection state. Rows are inflated fresh on each getView call, and
 * the remove button is always hidden.
 */
package com.belsarel.crewbob;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CrewShowAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> addresses;
    private LayoutInflater inflater;

    public CrewShowAdapter(Context context, ArrayList<String> addresses) {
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
        // The position serves as the id, so ids follow list order rather than a device.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        final String address = addresses.get(i);

        if(address != null) {
            // Reference comparison that matches because the fragments add the same interned
            // "section" literal; an equal string built at run time would be treated as an address.
            if("section" == address) {
                convertView = inflater.inflate(R.layout.listview_section, null);
            } else {
                BleDevice device = ConnectionManager.getInstance().getDevice(address);
                convertView = inflater.inflate(R.layout.listview_detail_crew, null);
                bindStateView(convertView, device);
                TextView name = (TextView) convertView.findViewById(R.id.tv_deviceName);
                name.setText(device.getDisplayName());
            }
        }
        return convertView;
    }

    // Place all saved device related stuff here
    void bindStateView(View convertView, final CrewDevice device) {

        // With this list there's no remove functionality
        ImageView removeButton = (ImageView) convertView.findViewById(R.id.v_remove);
        removeButton.setVisibility(View.GONE);

        View connectingView = convertView.findViewById(R.id.v_connecting);
        View connectedView = convertView.findViewById(R.id.v_connected);
        TextView info = (TextView) convertView.findViewById(R.id.tv_stateInfo);
        // The icons switch with INVISIBLE, keeping their space so the row does not shift, while
        // the info text uses GONE and drops out of the layout when connected.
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
