/*
 * Shows the numeric readings on the first alarm page: course over ground, bearing and distance to
 * the recorded position, and device heading. The text views are only set in onCreateView, so the
 * update methods work once the view exists, which the activity checks before calling them.
 */
package com.belsarel.crewbob.alarm;

import android.app.Fragment;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsarel.crewbob.R;

public class PobAlarmDataFragment extends Fragment {

    TextView pobHeadingView;
    TextView headingView;
    TextView distanceView;
    TextView cogView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the alarm data layout
        View view = inflater.inflate(R.layout.pob_alarm_data, container, false);

        pobHeadingView = (TextView) view.findViewById(R.id.tvPOBHeading);
        headingView = (TextView) view.findViewById(R.id.tvHeading);
        distanceView = (TextView) view.findViewById(R.id.tvPOBDistance);
        cogView = (TextView) view.findViewById(R.id.tvPOBCOGog);

        return view;
    }

    public void updateBearingAndDistance(Location location, Location target) {

        // Course over ground from the fix, rounded to whole degrees.
        cogView.setText(Integer.toString(Math.round(location.getBearing())));

        int pobHeading = Math.round(location.bearingTo(target));
        // bearingTo returns -180 to 180; negative results are shifted up by 360, so -90 shows as
        // 270.
        pobHeading = (pobHeading < 0) ? pobHeading + 360 : pobHeading;

        pobHeadingView.setText(Integer.toString(pobHeading));

        // Distance in whole metres, rounded from distanceTo.
        int distance = Math.round(location.distanceTo(target));

        distanceView.setText(Integer.toString(distance));
    }

    public void updateHeading(double azimuth) {

        // Azimuth rounded to whole degrees, as delivered by the activity.
        headingView.setText(Long.toString(Math.round(azimuth)));

    }
}
