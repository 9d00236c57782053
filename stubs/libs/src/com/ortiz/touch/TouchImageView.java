// Stand-in for TouchImageView (pinch-zoom image view): a plain ImageView here.
package com.ortiz.touch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
