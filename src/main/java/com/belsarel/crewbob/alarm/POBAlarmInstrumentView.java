/*
 * Draws a square instrument from a background drawable, a rotating lookout triangle and a small
 * person marker placed on a circle around the centre. onMeasure forces the view square and sets
 * the radius to 80% of half its side. rotateLookout turns the triangle to a heading, and
 * movePerson slides the marker to a relative bearing; both animate over 500 ms.
 */
package com.belsarel.crewbob.alarm;

import com.nineoldandroids.view.ViewPropertyAnimator;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belsarel.crewbob.R;

public class POBAlarmInstrumentView extends RelativeLayout{

    Context context;

    float width;
    float height;
    float radius;
    View personView;
    View lookoutView;

    public POBAlarmInstrumentView(Context context) {
        super(context);

        this.context = context;
            initViews();
        }

    public POBAlarmInstrumentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initViews();
    }

    public POBAlarmInstrumentView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);

        this.context = context;
        initViews();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {

        width = MeasureSpec.getSize(widthSpec);
        height = MeasureSpec.getSize(heightSpec);

        // Both dimensions take the shorter side. A 1080x900 spec becomes 900x900, which gives a
        // radius of 900 * 0.8 / 2 = 360.
        if (width > height + 0.5) {

            width = (int) (height + 0.5);

        } else {

            height = (int) (width + 0.5);

        }

        radius = width * 0.8f / 2;

        // Children are measured against the forced square through EXACTLY specs.
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY));
    }

    void initViews() {

        // One 24 dp unit in pixels. At density 3 it is 72 px; it sets the marker's size, and
        // double it, 144 px, is the margin around the dial and the triangle.
        float sizeDp = 24;
        float scale = context.getResources().getDisplayMetrics().density;
        int size = (int) (sizeDp * scale);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(2 * size, 2 * size, 2 * size, 2 * size);

        View backgroundImage = new View(context);
        backgroundImage.setBackground(getResources().getDrawable(R.drawable.ic_pob_alarm_instrument));
        addView(backgroundImage, params);

        // Added after the background so it draws on top of it; the person marker is added last and
        // draws above both.
        lookoutView = new View(context);
        lookoutView.setBackground(getResources().getDrawable(R.drawable.lookout_triangle));
        addView(lookoutView, params);

        // The marker has no layout rules, so it sits at the top-left corner until movePerson
        // positions it.
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(size, size);
        personView = new View(context);
        personView.setBackground(getResources().getDrawable(R.drawable.ic_person_24dp));
        addView(personView, imageParams);
    }

    void rotateLookout(float heading) {
        ViewPropertyAnimator.animate(lookoutView).setDuration(500).rotation(heading).start();
    }

    void movePerson(float relativeBearing) {

        // Bearing 0 points up and 90 points right. At radius 360 and bearing 90, x is 360 and y is
        // about 0, so the marker lands 360 px right of centre.
        double y_cord = radius * Math.cos(Math.toRadians(relativeBearing));
        double x_cord = radius * Math.sin(Math.toRadians(relativeBearing));

        Point p = new Point((int)width / 2, (int)width / 2); // center of the view; width equals height here

        // Screen y grows downward, so y is negated. Half the marker's size is then subtracted so
        // that its centre, not its corner, lands on the circle.
        p.offset((int)x_cord, (int)-y_cord);
        p.offset(-personView.getWidth()/2, -personView.getHeight() / 2);
        ViewPropertyAnimator.animate(personView).setDuration(500).x(p.x).y(p.y).start();


    }


}
