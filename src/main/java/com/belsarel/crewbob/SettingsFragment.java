/*
 * Edits the settings kept in AppSettings: vessel name, MMSI and call sign in text fields, plus
 * three two-way choices for text size, distance unit and temperature unit, each pair showing the
 * active option by underlining it. Choices are stored the moment they are tapped, while the three
 * text fields are read in onCreateView and written back only in onStop. Unit changes and onStop
 * broadcast the action com.belsarel.crewbob.settings with cmd 1, and a text-size change relaunches
 * the app instead. Long-pressing the title makes a volume slider visible.
 */
package com.belsarel.crewbob;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsFragment extends Fragment {

    /**
     * Made visible by showVolumeControl, which also binds its seek bar.
     */
    LinearLayout volumeLayout;

    MainActivity activity;
    /**
     * Kept as fields so onStop can read what the user typed.
     */
    EditText vesselNameEdit;
    EditText mmsiEdit;
    EditText callSignEdit;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.settings, container, false);
        activity = (MainActivity) getActivity();

        ImageView backImage = (ImageView) view.findViewById(R.id.ivBack);
        backImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activity.getFragmentManager().popBackStack("mainFragment", 0);
            };
        });

        TextView textView = (TextView) view.findViewById(R.id.tv_title);
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showVolumeControl();

                // Returning true consumes the long press, so no ordinary click is delivered as
                // well.
                return true;
            }
        });

        volumeLayout = (LinearLayout) view.findViewById(R.id.ll_volume);

        vesselNameEdit = (EditText) view.findViewById(R.id.et_vessel_name);
        // An unset field shows as empty, since getPreference returns an empty string for missing
        // keys.
        vesselNameEdit.setText(AppSettings.getInstance().getPreference(AppSettings.KEY_VESSEL_NAME));

        mmsiEdit = (EditText) view.findViewById(R.id.et_mssi);
        mmsiEdit.setText(AppSettings.getInstance().getPreference(AppSettings.KEY_MMSI));

        callSignEdit = (EditText) view.findViewById(R.id.et_call_sign);
        callSignEdit.setText(AppSettings.getInstance().getPreference(AppSettings.KEY_CALL_SIGN));

        final TextView sizeTextSmall = (TextView) view.findViewById(R.id.tv_small);
        final TextView sizeTextLarge = (TextView) view.findViewById(R.id.tv_large);

        // Exactly one of each pair is underlined to match the stored value; both branches set both
        // views so no stale underline remains.
        final boolean largeText = AppSettings.getInstance().isLargeText();
        if (largeText) {
            setUnderline(sizeTextLarge, true);
            setUnderline(sizeTextSmall, false);
        } else {
            setUnderline(sizeTextLarge, false);
            setUnderline(sizeTextSmall, true);
        }

        sizeTextSmall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Store setting
                AppSettings.getInstance().setLargeText(false);

                setUnderline(sizeTextSmall, true);
                setUnderline(sizeTextLarge, false);

                // Builds the app's own launch intent; no_splash_screen is set to true, and
                // FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing instance of the
                // target in the task.
                Intent i = activity.getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
                i.putExtra("no_splash_screen", true);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Toast.makeText(activity.getApplication(), "Restarting App to resize text", Toast.LENGTH_SHORT).show();
                // The size is stored before this relaunch; tapping the option that is already
                // chosen still triggers a restart.
                startActivity(i);
            };
        });

        sizeTextLarge.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Store setting
                AppSettings.getInstance().setLargeText(true);

                setUnderline(sizeTextSmall, false);
                setUnderline(sizeTextLarge, true);

                Intent i = activity.getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());

                i.putExtra("no_splash_screen", true);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Toast.makeText(activity.getApplication(), "Restarting App to resize text", Toast.LENGTH_SHORT).show();
                startActivity(i);
            };
        });

        final TextView metricTextMeters = (TextView) view.findViewById(R.id.tv_meters);
        final TextView metricTextFeet = (TextView) view.findViewById(R.id.tv_feet);

        // Meters and Celsius are the defaults, since both unit flags read false until first
        // stored.
        if (AppSettings.getInstance().isUseFeet()) {
            setUnderline(metricTextFeet, true);
            setUnderline(metricTextMeters, false);
        } else {
            setUnderline(metricTextFeet, false);
            setUnderline(metricTextMeters, true);
        }

        metricTextMeters.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Store setting
                AppSettings.getInstance().setUseFeet(false);

                setUnderline(metricTextMeters, true);
                setUnderline(metricTextFeet, false);
                // The new unit is stored first, and apply updates the in-memory value at once, so
                // any receiver of this broadcast that reads AppSettings gets the new choice.
                Intent intent = new Intent("com.belsarel.crewbob.settings");
                intent.putExtra("cmd", 1);
                activity.sendBroadcast(intent);
            };
        });

        metricTextFeet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Store setting
                AppSettings.getInstance().setUseFeet(true);

                setUnderline(metricTextMeters, false);
                setUnderline(metricTextFeet, true);
                Intent intent = new Intent("com.belsarel.crewbob.settings");
                intent.putExtra("cmd", 1);
                activity.sendBroadcast(intent);
            };
        });

        final TextView tempTextCelsius = (TextView) view.findViewById(R.id.tv_celcius);
        final TextView tempTextFahrenheit = (TextView) view.findViewById(R.id.tv_fahrenheit);

        if (AppSettings.getInstance().isUseFahrenheit()) {
            setUnderline(tempTextFahrenheit, true);
            setUnderline(tempTextCelsius, false);
        } else {
            setUnderline(tempTextFahrenheit, false);
            setUnderline(tempTextCelsius, true);
        }

        // Same flow as the distance pair: store, move the underline, broadcast cmd 1, with no
        // restart.
        tempTextCelsius.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Store setting
                AppSettings.getInstance().setUseFahrenheit(false);

                setUnderline(tempTextCelsius, true);
                setUnderline(tempTextFahrenheit, false);
                Intent intent = new Intent("com.belsarel.crewbob.settings");
                intent.putExtra("cmd", 1);
                activity.sendBroadcast(intent);
            };
        });

        tempTextFahrenheit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Store setting
                AppSettings.getInstance().setUseFahrenheit(true);

                setUnderline(tempTextCelsius, false);
                setUnderline(tempTextFahrenheit, true);
                Intent intent = new Intent("com.belsarel.crewbob.settings");
                intent.putExtra("cmd", 1);
                activity.sendBroadcast(intent);
            };
        });

        return view;
    }

    @Override
    public void onStop() {

        // Saves all three fields on every stop, changed or not, so edits survive navigating away;
        // the text is stored as typed, without trimming or validation.
        AppSettings.getInstance().setPreference(AppSettings.KEY_VESSEL_NAME, vesselNameEdit.getText().toString());
        AppSettings.getInstance().setPreference(AppSettings.KEY_MMSI, mmsiEdit.getText().toString());
        AppSettings.getInstance().setPreference(AppSettings.KEY_CALL_SIGN, callSignEdit.getText().toString());

        // Sent after the saves, so a receiver reading AppSettings sees the new identity values.
        Intent intent = new Intent("com.belsarel.crewbob.settings");
        intent.putExtra("cmd", 1);
        activity.sendBroadcast(intent);

        super.onStop();
    }

    /**
     * Turning underline on adds the underline bit to the current flags. Turning it off removes
     * only that bit.
     */
    void setUnderline(TextView textView, boolean underline) {
        if (underline) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    public void showVolumeControl() {
        volumeLayout.setVisibility(View.VISIBLE);

        SeekBar volumeSeek = (SeekBar) volumeLayout.findViewById(R.id.sbVolume);
        // Loads the stored volume (100 if never set) before the listener is attached, so this
        // initial setProgress does not write a value back.
        volumeSeek.setProgress(AppSettings.getInstance().getVolume());

        // Each call replaces any earlier listener on the same seek bar.
        volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes on every progress step, whether from the user or not, so a drag issues
                // many small applies.
                AppSettings.getInstance().setVolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
