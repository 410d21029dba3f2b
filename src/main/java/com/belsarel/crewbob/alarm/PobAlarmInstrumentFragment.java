/*
 * Hosts the instrument view on the second alarm page and turns location data into the angles it
 * draws. updateHeading passes the azimuth straight to the lookout rotation. updateBearing turns
 * the bearing to the target into an angle relative to the device's course.
 */
package com.belsarel.crewbob.alarm;

import android.app.Fragment;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belsarel.crewbob.R;

public class PobAlarmInstrumentFragment extends Fragment {

    POBAlarmInstrumentView instrumentView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the alarm instrument layout
        View view = inflater.inflate(R.layout.pob_alarm_instrument, container, false);

        instrumentView = (POBAlarmInstrumentView) view.findViewById(R.id.ivPOBAlarmInstrumentView);


        return view;
    }

    public void updateHeading(double azimuth) {
        //just rotate the lookout here
        instrumentView.rotateLookout((float)azimuth);

    }

    public void updateBearing(Location deviceLocation, Location pobLocation) {

        float bearing = deviceLocation.bearingTo(pobLocation);

        bearing = (bearing < 0) ? bearing + 360 : bearing;

        // Relative to course over ground. With a bearing of 90 and a course of 30, the marker goes
        // to 60, which is right of straight up on the instrument.
        float relativebearing = bearing - deviceLocation.getBearing();

        instrumentView.movePerson(relativebearing);

    }
}
