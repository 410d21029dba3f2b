/*
 * Hosts the main screen: a menu button that opens the activity's drawer, a tab strip over a
 * three-page pager, and a banner shown while there is no GPS fix. Pages are the anchor-watch,
 * crew-show and crew-edit fragments, added in the order that the TAB_ constants index. As a GPS
 * listener it forwards fix changes to the anchor-watch page and toggles the banner; onStop
 * detaches it from the activity's tracker.
 */
package com.belsarel.crewbob;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsarel.crewbob.anchorwatch.AnchorWatchFragment;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment implements GPSTracker.GpsListener {

    /**
     * Page indices into the adapter; they must match the addFragment order in onCreateView and are
     * also used to pick tab icons.
     */
    public static int TAB_ANCHOR = 0;
    public static int TAB_MAIN = 1;
    public static int TAB_CREW = 2;

    /**
     * Read only when the view is created, so changing it afterwards does not move the pager.
     */
    public int currentTab = TAB_MAIN;

    TextView noGpsText;

    MainActivity activity;
    AnchorWatchFragment anchorWatchFragment;
    CrewShowFragment homeFragment;
    CrewEditFragment crewFragment;

    MainPagerAdapter pagerAdapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.main_fragment, container, false);
        activity = (MainActivity) getActivity();

        noGpsText = (TextView) view.findViewById(R.id.tvNoGPS);

        ImageView menuImage = (ImageView) view.findViewById(R.id.ivMenu);
        menuImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activity.drawerLayout.openDrawer(Gravity.START);
            }
        });

        // New child fragments are made on every view creation, and the fix callback targets
        // whichever anchor-watch instance was made last.
        anchorWatchFragment = new AnchorWatchFragment();
        homeFragment = new CrewShowFragment();
        crewFragment = new CrewEditFragment();

        pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
        pagerAdapter.addFragment(anchorWatchFragment);
        pagerAdapter.addFragment(homeFragment);
        pagerAdapter.addFragment(crewFragment);

        // A missing tracker counts the same as having no fix, so the banner starts visible.
        if (activity.gpsTracker == null || !activity.gpsTracker.hasGpsFix()) {
            noGpsText.setVisibility(View.VISIBLE);
        } else {
            noGpsText.setVisibility(View.GONE);
        }

        ViewPager vpPager = (ViewPager) view.findViewById(R.id.vp_main);
        vpPager.setAdapter(pagerAdapter);
        // Opens on currentTab: the middle page, or the anchor page when MainActivity asked for it.
        vpPager.setCurrentItem(currentTab);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(vpPager);

        // setupWithViewPager has just made one tab per page, so these three indices exist.
        tabLayout.getTabAt(TAB_ANCHOR).setIcon(R.drawable.ic_anchor_white);
        tabLayout.getTabAt(TAB_MAIN).setIcon(R.drawable.ic_logo_white);
        tabLayout.getTabAt(TAB_CREW).setIcon(R.drawable.ic_person_add_24dp);

        return view;
    }

    @Override
    public void onStart() {
        // A missing location permission skips both callbacks; otherwise the Bluetooth state
        // decides between onGpsUnavailable and onGpsReady.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        } else if (!activity.isBluetoothEnabled()) {
            onGpsUnavailable();
        } else {
            onGpsReady();
        }

        super.onStart();
    }

    public void onGpsReady() {
    }

    public void onGpsUnavailable() {
    }

    @Override
    public void onStop() {
        activity.gpsTracker.removeListener(this);
        super.onStop();
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Called with the new fix state; the anchor-watch page is updated before the banner is shown
     * or hidden.
     */
    @Override
    public void onGpsFixChanged(boolean fixedGPS) {
        anchorWatchFragment.setGpsFix(fixedGPS);

        if (fixedGPS) {
            noGpsText.setVisibility(View.GONE);
        } else {
            noGpsText.setVisibility(View.VISIBLE);
        }
    }

    class MainPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Fragment shown on the given page
        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance itself, so the pager shows the same fragments that
            // MainFragment keeps references to.
            return fragments.get(position);
        }

        // Number of pages
        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }
    }
}
