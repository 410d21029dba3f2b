package com.belsarel.crewbob;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belsarel.crewbob.weather.WeatherClient;
import com.belsarel.crewbob.weather.WeatherLocation;
import com.belsarel.crewbob.weather.WeatherReport;

import java.util.ArrayList;

/**
 * Crew status plus weather for the current location. While started, the list refreshes every
 * second and the weather every 30 s.
 */
public class CrewShowFragment extends Fragment implements WeatherClient.WeatherListener {

    MainActivity activity;

    // Listview for displaying data
    ListView listView;

    // Items to display
    ArrayList<String> items;

    // Adapter for the list view
    CrewShowAdapter adapter;

    WeatherClient weatherClient;


    // The Handler used for updating
    Handler handler;

    Button bluetoothButton;
    View bluetoothDisabledView;
    TextView tempNowView;
    TextView temp6hView;
    TextView windNowView;
    TextView wind6hView;
    TextView locationView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.crew_show_fragment, container, false);
        activity = (MainActivity) getActivity();

        // Setup listview
        listView = (ListView) v.findViewById(R.id.lv_test);
        items = new ArrayList<>();
        // onStart posts a refresh right away, which replaces this placeholder list.
        items.add("section"); // For fixing the header of the list
        adapter = new CrewShowAdapter(activity, items);
        listView.setAdapter(adapter);

        // Setup weather client data
        weatherClient = new WeatherClient(this);

        // Attach actions to buttons and look up text fields
        bluetoothDisabledView = v.findViewById(R.id.rl_bluetooth_disabled);
        bluetoothButton = (Button) v.findViewById(R.id.bt_activate_bluetooth);
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 1; the result goes to the activity, not this fragment.
                activity.startActivityForResult(intent, 1);
            }
        });
        tempNowView = (TextView) v.findViewById(R.id.tv_temp_now);
        windNowView = (TextView) v.findViewById(R.id.tv_wind_now);
        temp6hView = (TextView) v.findViewById(R.id.tv_temp_6h);
        wind6hView = (TextView) v.findViewById(R.id.tv_wind_6h);
        locationView = (TextView) v.findViewById(R.id.tv_location);

        // Start handler for refreshing
        handler = new Handler();
        return v;
    }

    @Override
    public void onStop() {
        // Mirrors onStart: both loops and the receiver are stopped, and these must stay paired.
        handler.removeCallbacks(refreshRunnable);
        handler.removeCallbacks(weatherRunnable);
        activity.unregisterReceiver(commandReceiver);
        super.onStop();
    }

    @Override
    public void onStart() {
        // Refresh every second
        handler.post(refreshRunnable);
        // Weather is first requested 1 s after start, then every 30 s.
        handler.postDelayed(weatherRunnable, 1000);

        // Register the broadcast receiver
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("com.belsarel.crewbob.bandmanager");
        activity.registerReceiver(commandReceiver, ifilter);

        super.onStart();
    }

    // Refresh the list of items with up to date information
    // from the connection manager.
    public void refreshList() {
        // Clear items temporarily
        items.clear();
        items.addAll(ConnectionManager.getInstance().getSavedAddresses());
        items.add("section");
        adapter.notifyDataSetChanged();
    }

    public void requestWeather(){
        // Nothing is requested unless tracking is on and a location exists; the views keep their
        // previous values.
        if(activity.gpsTracker.isTracking()) {
            if(null != activity.location) {
                double longitude = activity.location.getLongitude();
                double latitude = activity.location.getLatitude();

                // Longitude is passed first, then latitude.
                weatherClient.fetchWeather(longitude, latitude);
            }
        }
    }

    @Override
    public void onWeatherUpdate(WeatherReport report) {

        // Temperatures arrive in kelvin: 293.15 K shows as "20 °C", or as "68 °F" when the settings
        // choose Fahrenheit. Forecast entry 0 fills the "now" views, entry 2 the 6 h views.
        // String.format uses the default locale.
        boolean fahrenheit = AppSettings.getInstance().isUseFahrenheit();
        tempNowView.setText(String.format(fahrenheit ? "%.0f °F" : "%.0f °C",(report.getForecast(0).temperature.getValue()-273.15)*(fahrenheit ? 1.8 : 1)+(fahrenheit ? 32 : 0)));
        temp6hView.setText(String.format(fahrenheit ? "%.0f °F" : "%.0f °C",(report.getForecast(2).temperature.getValue()-273.15)*(fahrenheit ? 1.8 : 1)+(fahrenheit ? 32 : 0)));
        // Wind speed is multiplied by 1.94384 to go from m/s to knots: 10 m/s shows as "19.4 kts".
        windNowView.setText(String.format("%.1f kts",(report.getForecast(0).wind.getSpeed()*1.94384f)));
        wind6hView.setText(String.format("%.1f kts",(report.getForecast(2).wind.getSpeed()*1.94384f)));

        WeatherLocation place = report.getLocation();
        locationView.setText(place.getName() + ", " + place.getCountry());

    }

    // The Update Runnable triggers a refresh every second
    private Runnable refreshRunnable = new Runnable(){
        @Override
        public void run() {
            refreshList();
            handler.postDelayed(refreshRunnable, 1000); // refresh every second
        }
    };

    private Runnable weatherRunnable = new Runnable() {

        @Override
        public void run() {

            requestWeather();
            handler.postDelayed(weatherRunnable, 30000); // refresh every 30 seconds
        }
    };

    // The Broadcast receiver to trigger refresh
    private BroadcastReceiver commandReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.belsarel.crewbob.bandmanager")) {
                // Intents without cmd read as -1 and are ignored.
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
