/*
 * Builds the about screen by inflating its layout, wiring a back arrow that returns to the main
 * screen, and filling in the app's version and body text.
 */
package com.belsarel.crewbob;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutFragment extends Fragment {

    MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.about, container, false);

        mainActivity = (MainActivity) getActivity();

        ImageView backBtn = (ImageView) v.findViewById(R.id.ivBack);

        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               // Pops every entry above the one named mainFragment but keeps that entry, since the
               // inclusive flag is not passed, so the main screen shows again.
               mainActivity.getFragmentManager().popBackStack("mainFragment", 0);
            }
        });

        // get app version name
        String versionName;

        // If the package manager cannot find this app's own package, the stack trace is printed
        // and the version view keeps the text from its layout.
        try {
            versionName = mainActivity.getPackageManager().
                    getPackageInfo(mainActivity.getPackageName(), 0).versionName;

            TextView version = (TextView) v.findViewById(R.id.tvVersion);
            version.setText("Version " + versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView textView = (TextView) v.findViewById(R.id.tvTextBody);
        textView.setText(R.string.about_text);

        return v;
    }

}
