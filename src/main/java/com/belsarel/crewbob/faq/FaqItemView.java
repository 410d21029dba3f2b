/*
 * A single FAQ entry that inflates a header, a hidden body and an arrow, and toggles the body on
 * each tap of the inflated row. Expanding shows the body with a fade-in and turns the arrow to 180
 * degrees. Collapsing fades the body out, hides it when the fade ends, and turns the arrow back to
 * 0. The expanded flag records which of the two the next tap does.
 */
package com.belsarel.crewbob.faq;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsarel.crewbob.R;

public class FaqItemView extends LinearLayout {
    TextView headerView;
    TextView bodyView;
    View arrowView;
    Context context;
    /**
     * Starts false to match the body, which initViews hides.
     */
    boolean expanded = false;

    public FaqItemView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews(){

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and then added by addView below, so the click listener
        // sits on the inflated row and covers both header and body.
        View view = mInflater.inflate(R.layout.faq_item, this, false);
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The flag flips only after the animation has started, so each tap alternates
                // between the two branches.
                if (!expanded) {
                    expand();
                    expanded = true;
                } else {
                    collapse();
                    expanded = false;
                }
            }
        });

        headerView = (TextView) view.findViewById(R.id.tvHeader);
        bodyView = (TextView) view.findViewById(R.id.tvText);

        bodyView.setVisibility(GONE);

        arrowView = view.findViewById(R.id.iv_arrow);

        addView(view);

    }

    void expand() {

        //set Visible
        bodyView.setVisibility(VISIBLE);

        final Animation animViewIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        bodyView.startAnimation(animViewIn);

        // Rotation is absolute, so repeated taps alternate between 180 and 0 degrees instead of
        // adding up.
        arrowView.animate().rotation(180.0F).setDuration(250).start();
    }

    void collapse() {

        // The body stays visible during the fade and is set to GONE only when the animation ends,
        // so the fade-out can be seen.
        final Animation animViewOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        animViewOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //hide text
                bodyView.setVisibility(GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        bodyView.startAnimation(animViewOut);

        arrowView.animate().rotation(0.0F).setDuration(250).start();
    }
}
