/*
 * Shows a ready-to-read mayday call built from the saved vessel name, call sign and MMSI plus the
 * public location field. The text is built once in onCreateView, so location must be assigned
 * before the view is created, and the time stamp is the moment of creation. If any of the three
 * settings is empty a warning view is revealed, but the message is still built with the blanks in
 * place.
 */
package com.belsarel.crewbob;

import android.app.Fragment;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DistressCallFragment extends Fragment {

    MainActivity activity;
    public Location location;

    String vesselName;
    String callSign;
    String mmsi;
    String position;
    String time;

    TextView callTextView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.distress_call, container, false);
        activity = (MainActivity) getActivity();

        ImageView backImage = (ImageView) view.findViewById(R.id.ivBack);
        backImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Pops back to the entry named mainFragment; flag 0 keeps that entry itself on the
                // stack.
                activity.getFragmentManager().popBackStack("mainFragment", 0);
            };
        });

        vesselName = AppSettings.getInstance().getPreference(AppSettings.KEY_VESSEL_NAME);
        callSign = AppSettings.getInstance().getPreference(AppSettings.KEY_CALL_SIGN);
        mmsi = AppSettings.getInstance().getPreference(AppSettings.KEY_MMSI);

        if ("".equals(vesselName) || "".equals(callSign) || "".equals(mmsi)) {
            TextView textView = (TextView) view.findViewById(R.id.tv_missing_settings);
            textView.setVisibility(View.VISIBLE);
        }

        callTextView = (TextView) view.findViewById(R.id.tvCallText);

        populateMessage(callTextView);

        return view;
    }

    private void populateMessage(TextView textView) {

        // Formats the current wall-clock time as 24-hour HH:mm:ss in the device's default time
        // zone, for example 14:05:09.
        TimeZone tz = Calendar.getInstance().getTimeZone();

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(tz);
        time = sdf.format(System.currentTimeMillis());

        // Without a location the position reads Unknown Position; otherwise latitude and longitude
        // are formatted by GPSTracker and joined with a comma.
        if (location != null) {
            position = GPSTracker.formatLatitude(location.getLatitude()) + ", " + GPSTracker.formatLongitude(location.getLongitude());
        } else {
            position = "Unknown Position";
        }

        // setText clears any earlier content and every later line is appended, so this call must
        // come first.
        textView.setText("MAYDAY, MAYDAY, MAYDAY\n\nThis is " + vesselName + ", " + vesselName + ", " + vesselName + "." + "\n");
        textView.append(callSign + "\n");
        textView.append(mmsi + "\n\n");

        textView.append("MAYDAY\n\n");

        textView.append(vesselName + ", " + callSign + ", " + mmsi + "\n\n");
        textView.append("POSITION " + position + " AT " + time + ". ");
        textView.append("Person overboard and we have lost sight of them\n\n");

        textView.append("IMMEDIATE ASSISTANCE REQUIRED\n\n");

        SpannableString spannable = new SpannableString("Number of persons overboard, other information such as weather conditions, activated EPIRB, POIs nearby etc.\n");
        // The italic span covers the entire guidance text, from index 0 to its length, and the
        // styling is kept when it is appended.
        spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannable.length(), 0);

        textView.append(spannable);
        textView.append("\nOVER");
    }

    }
