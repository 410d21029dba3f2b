/*
 * Shows the crew editing list, rebuilt from the ConnectionManager singleton: saved crew addresses,
 * then a "section" marker item, then addresses only seen in scans. These go into a list shared
 * with a DeviceAdapter. refreshList rebuilds it once on start, every second through
 * refreshRunnable on handler, and on each "com.belsarel.crewbob.bandmanager" broadcast with cmd 1,
 * which ConnectionManager.broadcastUpdate sends after crew changes. onStart schedules the timer
 * and registers the receiver, and onStop undoes both, so the two must stay paired.
 */
package com.belsarel.crewbob;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.belsarel.crewbob.billing.BluetoothState;

import java.util.ArrayList;

public class CrewEditFragment extends Fragment {

    /**
     * Set by casting getActivity() in onCreateView, so the hosting activity must be a
     * MainActivity; it also serves as the context for broadcasts and receiver registration.
     */
    MainActivity activity;

    // Listview for displaying data
    ListView listView;

    // Items to display
    ArrayList<String> items;

    // Adapter for the list view
    DeviceAdapter adapter;

    // The Handler used for updating
    Handler handler;

    // The refresh view
    SwipeRefreshLayout swipeRefresh;

    /**
     * Panel that refreshList shows only when at least one crew address is saved and BluetoothState
     * reports not enabled.
     */
    View packageView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.crew_edit_fragment, container, false);
        activity = (MainActivity) getActivity();

        // Setup listview
        listView = (ListView) v.findViewById(R.id.lv_test);
        items = new ArrayList<>();
        // The adapter keeps this same list object, so the screen is updated by clearing and
        // refilling items and then calling notifyDataSetChanged; assigning a new list to items
        // would leave the adapter showing the old one.
        adapter = new DeviceAdapter(activity, items);
        listView.setAdapter(adapter);

        // Setup refresh button
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.belsarel));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Start scanning
                Intent updateIntent=new Intent("com.belsarel.crewbob.backgroundservice");
                updateIntent.putExtra("cmd", 1);
                activity.sendBroadcast(updateIntent);

                // Clear items temporarily
                items.clear();
                // Only saved addresses and the marker are put back here, so scanned devices drop
                // out of the list until the next refreshList, at most about a second later through
                // refreshRunnable.
                items.addAll(ConnectionManager.getInstance().getSavedAddresses());
                items.add("section");
                adapter.notifyDataSetChanged();

                // Stop the refresh indicator after two seconds
                new Handler().postDelayed(new Runnable() {
                                              @Override
                                              public void run() {
                                                  swipeRefresh.setRefreshing(false);
                                              }
                                          }, 2000);

            }
        });

        packageView = v.findViewById(R.id.rl_get_package);

        handler = new Handler();
        return v;
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(refreshRunnable);
        // This must pair with registerReceiver in onStart; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        activity.unregisterReceiver(commandReceiver);
        super.onStop();
    }

    @Override
    public void onStart() {
        // Refresh every second
        handler.postDelayed(refreshRunnable, 1000);

        // Register the broadcast receiver
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("com.belsarel.crewbob.bandmanager");
        activity.registerReceiver(commandReceiver, ifilter);

        // Refresh
        refreshList();

        super.onStart();
    }

    // Refresh the list of items with up to date information
    // from the connection manager.
    public void refreshList() {
        // Clear items temporarily
        items.clear();
        items.addAll(ConnectionManager.getInstance().getSavedAddresses());
        items.add("section");
        items.addAll(ConnectionManager.getInstance().getScannedAddresses());
        adapter.notifyDataSetChanged();

        // Example: one saved crew address with BluetoothState not enabled shows the panel; zero
        // saved addresses hide it whatever the state.
        if(ConnectionManager.getInstance().getSavedAddresses().size() >= 1 && !BluetoothState.getInstance().isEnabled()) {
            packageView.setVisibility(View.VISIBLE);

            Button getPackage = (Button) packageView.findViewById(R.id.bt_get_package);
            // Runs on every refresh, but setOnClickListener replaces the earlier listener, so the
            // button keeps a single handler.
            getPackage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent("com.belsarel.crewbob.deviceinfo");
                    intent.putExtra("cmd", 1);
                    activity.sendBroadcast(intent);
                }
            });
        } else {
            packageView.setVisibility(View.GONE);
        }
    }

    // The Update Runnable triggers a refresh every second
    private Runnable refreshRunnable = new Runnable(){
        @Override
        public void run() {
            refreshList();
            handler.postDelayed(refreshRunnable, 1000); // refresh every second
        }
    };

    // The Broadcast receiver to trigger refresh
    private BroadcastReceiver commandReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.belsarel.crewbob.bandmanager")) {
                // A missing "cmd" extra reads as -1 and falls to the default case, so only cmd 1
                // triggers a refresh.
                switch(intent.getIntExtra("cmd", -1)){
                    // Broadcast intended to update the list
                    case 1:
                        refreshList();
                        break;
                    default:
                        break;
                }
            }
        }
    };
}
