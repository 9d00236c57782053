/*
 * Builds a tutorial screen from two int arrays passed as intent extras. Each drawable resource
 * becomes an image inside a full-width, bottom-aligned frame whose height is the matching entry of
 * the height array, and the frames are stacked in the layout. Any touch closes the screen through
 * onBackPressed.
 */
package com.dorretra.android.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorretra.android.R;

public class TutorialActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        int drawable[] = getIntent().getIntArrayExtra("drawable");
        int height[] = getIntent().getIntArrayExtra("height");

        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_tutorial);
        // Both extras must be present, and height needs at least as many entries as drawable.
        for (int i = 0; i < drawable.length; i++) {
            FrameLayout child = new FrameLayout(this);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height[i]);
            param.gravity = Gravity.BOTTOM;
            child.setLayoutParams(param);

            ImageView ivTutorial = new ImageView(this);
            ivTutorial.setImageResource(drawable[i]);

            child.addView(ivTutorial);
            layout.addView(child);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        onBackPressed();
        return super.onTouchEvent(event);
    }
}
