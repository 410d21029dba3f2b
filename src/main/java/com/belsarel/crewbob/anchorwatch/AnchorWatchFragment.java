/*
 * Reads the watch state from AnchorWatchService's static anchor and distance, which that service
 * writes, and starts or stops the service itself. The service does not notify this page, so a
 * one-second ticker polls those fields while the fragment is started. The radius is stored in
 * metres and converted only for entry and display. A settings broadcast forces an immediate redraw
 * between ticks.
 */
package com.belsarel.crewbob.anchorwatch;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsarel.crewbob.AppSettings;
import com.belsarel.crewbob.MainActivity;
import com.belsarel.crewbob.R;

/**
 * Page 0: the anchor, tapped to drop or lift it, the radius (chain length), tapped to edit it, and
 * while watching, the distance from the anchor. While started, it redraws every second.
 */
public class AnchorWatchFragment extends Fragment {

    /**
     * Set in onCreateView, which runs before onStart, where the receiver is registered with it.
     */
    MainActivity activity;
    TextView radiusText;
    TextView distanceText;
    /**
     * Bound to the thread creating the fragment, so the ticker runs there and may touch views.
     */
    Handler handler = new Handler();

    // Set by MainFragment at any time, also before the view exists.
    boolean gpsFix;

    /**
     * Only stores the flag; the anchor tap reads it later.
     */
    public void setGpsFix(boolean gpsFix) {
        this.gpsFix = gpsFix;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.anchor_watch, container, false);
        activity = (MainActivity) getActivity();

        radiusText = (TextView) view.findViewById(R.id.tv_radius);
        // The underline marks the radius as tappable.
        radiusText.setPaintFlags(radiusText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        distanceText = (TextView) view.findViewById(R.id.tv_anchor_distance);

        view.findViewById(R.id.iv_anchor).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, AnchorWatchService.class);
                // Without a fix the tracker may still hold an old location, so it is ignored to
                // avoid dropping the anchor at a stale position.
                Location location = gpsFix ? activity.gpsTracker.getLocation() : null;
                // A non-null anchor means a watch runs, so the tap lifts it; the service's
                // onDestroy clears the field.
                if (AnchorWatchService.anchor != null) {
                    activity.stopService(intent);
                } else if (location == null) {
                    Toast.makeText(activity, "No GPS fix: the anchor cannot be dropped", Toast.LENGTH_SHORT).show();
                } else {
                    // Location is Parcelable, so it travels as the extra the service reads back.
                    activity.startService(intent.putExtra("anchor", location));
                }
            }
        });

        radiusText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final EditText input = new EditText(activity);
                // The keyboard offers digits only.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                final boolean feet = AppSettings.getInstance().isUseFeet();
                new AlertDialog.Builder(activity)
                        .setTitle(feet ? "Chain length in feet" : "Chain length in metres")
                        .setView(input)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // An empty entry keeps the radius. Math.round of a float caps
                                // too long entries instead of failing.
                                String text = input.getText().toString();
                                if (!text.isEmpty()) {
                                    // Feet are converted to metres: 164 ft / 3.28084 is 49.99,
                                    // stored as 50.
                                    float factor = feet ? AnchorWatchService.FEET_PER_METRE : 1f;
                                    AppSettings.getInstance().setRadius(Math.round(Float.parseFloat(text) / factor));
                                    // Redraws at once rather than at the next tick.
                                    show();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // post runs the first redraw right away; the ticker then reschedules itself.
        handler.post(ticker);
        activity.registerReceiver(settingsReceiver, new IntentFilter("com.belsarel.crewbob.settings"));
    }

    @Override
    public void onStop() {
        // The ticker and receiver are paired with onStart, so neither runs while the page is
        // stopped.
        handler.removeCallbacks(ticker);
        activity.unregisterReceiver(settingsReceiver);
        super.onStop();
    }

    void show() {
        radiusText.setText(AnchorWatchService.formatDistance(AppSettings.getInstance().getRadius()));
        // The distance is hidden without an anchor, though its text is still set.
        distanceText.setVisibility(AnchorWatchService.anchor == null ? View.GONE : View.VISIBLE);
        // Right after a drop this shows 0, since the service resets the distance until the first
        // fix arrives.
        distanceText.setText(getString(R.string.anchor_distance) + ": "
                + AnchorWatchService.formatDistance(AnchorWatchService.distance));
    }

    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            show();
            // Keeps looping until onStop removes it.
            handler.postDelayed(ticker, 1000);
        }
    };

    // A units change redraws the radius and distance at once.
    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only cmd 1 redraws; other commands on this action are ignored.
            if (intent.getIntExtra("cmd", -1) == 1) {
                show();
            }
        }
    };
}
