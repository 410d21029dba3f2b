/*
 * Builds the FAQ screen: a back arrow that returns to the main screen's back stack entry, and a
 * list of expandable question-and-answer items. Each entry is added in code through addFaqItem,
 * which creates one item view and appends it to the container in call order.
 */
package com.belsarel.crewbob.faq;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belsarel.crewbob.MainActivity;
import com.belsarel.crewbob.R;

public class FaqFragment extends Fragment {

    MainActivity mainActivity;
    LinearLayout faqContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the FAQ layout
        View view = inflater.inflate(R.layout.faq, container, false);

        // Kept for the back button and as the context for each item view that addFaqItem creates.
        mainActivity = (MainActivity)getActivity();
        ImageView ivBack = (ImageView) view.findViewById(R.id.ivBack);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops entries above the one named "mainFragment". Because the flags are 0, that
                // entry itself stays on the stack.
                mainActivity.getFragmentManager().popBackStack("mainFragment", 0);
            }
        });

        // Must be looked up before the addFaqItem calls below, which append to it.
        faqContainer = (LinearLayout) view.findViewById(R.id.llFAQ);

        // Entries appear in this order, each starting collapsed with only its header visible until
        // tapped.
        addFaqItem("How to set up Belsarel", "To connect devices, swipe left on the start screen.\n\n" +
                "You will then see a list of BLE (Bluetooth LE) devices available. Select your device/the devices of your crew members to add them to your crew. Swipe right, and you are ready to go.\n\n" +
                "When adding more than one third-party device, please ensure that you have purchased a corresponding time package (see Purchase).");
        addFaqItem("How to edit values", "To have your crew list up to date and know which member has which device, you can edit names and distances within the app.\n\n" +
                "Simply click on the underlined text to change it. This also works with the distance shown in the Anchor Watcher screen.\n\n" +
                "Note, that if the text is not underlined, your are not able to edit. If you want to change the name, swipe left again to edit your crew and rename devices.");
        // This answer describes the alarm activity's two swipe pages and its silence and dismiss
        // buttons, so its text depends on how that screen behaves.
        addFaqItem("How to deal with the alarm screen" , "In case of a POB incident, an automatic alarm will be triggered.\n\n" +
                "First of all: stay calm.\n\n" +
                "The information shown will guide you to the exact GPS position where the POB incident was recorded. Swipe left to see a visualisation of the data, swipe right back to the alarm screen to see the data.\n\n" +
                "Follow standard POB rescue procedure to ensure the safety of your missing crew member (see POB manoeuvres). You may silence the audio alarm to keep the navigational information visible.\n\n" +
                "Once you have saved your crew member and your crew is complete, you may dismiss the alarm.");
        addFaqItem("How to add more devices", "One connection to a third-party device is for free.\n\n" +
                "To add more devices, go to ‘Packages’ and choose the length of your trip. Once you have purchased a package, you can activate it any time.\n\n" +
                "You can see how much time is left in the package once activated. If you stop the app, the time also stops. Once you start the app again, the countdown continues.\n\n" +
                "This allows you to buy bigger packages and only use them, if you need them.\n\n");
        addFaqItem("How to use Anchor Watcher", "Click on the anchor symbol once you have dropped anchor. This will enter your GPS location as reference point.\n\n" +
                "Enter the length of the chain used to ensure Anchor Watcher alerts you as soon as you leave the perimeter set.\n\n" +
                "When pulling anchor, click on the anchor symbol to disable Anchor Watcher.\n\n" +
                "You can choose to stop the app but maintain the Anchor Watcher. Swipe down from the top of your screen to see your notification panel. There you will find two entries for Belsarel – one for the crew monitoring function, one for Anchor Watcher.");
        // The notification panel entries described here come from the app's background services,
        // not from this screen.
        addFaqItem("How to stop Belsarel", "The app is designed to ensure safety. For this reason, it will continue to run in the background until stopped.\n\n" +
                "Swipe down from the top of your screen to see your notification panel and select “Stop.”\n\n" +
                "If Anchor Watcher is active, you will see two entries for Belsarel and can stop it separately. Go to your notification panel, where you will find two entries for Belsarel – one for the crew monitoring function, one for Anchor Watcher.");
        // The returned view already holds every item, since they are added synchronously above.
        return view;

    }

    void addFaqItem(String header, String text) {
        // Adds one expandable FAQ entry to the list
        FaqItemView itemView = new FaqItemView(mainActivity);
        // headerView and bodyView are package-private fields of the item, set when the item
        // inflates its layout in the constructor.
        itemView.headerView.setText(header);
        itemView.bodyView.setText(text);

        faqContainer.addView(itemView);
    }
}
