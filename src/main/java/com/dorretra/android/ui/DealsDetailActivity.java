/*
 * Shows a deal's photo in a full-window, zoomable image view. The photo address and the link are
 * read from the launching intent, or from the saved bundle after recreation. Tapping the photo
 * opens the link in a viewer activity, and the cancel icon goes back. onSaveInstanceState copies
 * the launching extras into the saved bundle, so a recreated activity finds the same keys.
 */
package com.dorretra.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ortiz.touch.TouchImageView;
import com.dorretra.android.R;
import com.dorretra.android.util.Util;

public class DealsDetailActivity extends BaseActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_advert);
        
        Bundle extras;
        // A saved bundle holds the same keys as the intent extras, because onSaveInstanceState
        // copies them in.
        if (savedInstanceState == null) { extras = getIntent().getExtras(); } 
        else { extras = savedInstanceState; }
        
        String photo = extras.getString(Util.getIntentName("photo"));
		final String link = extras.getString(Util.getIntentName("link"));
        
        final TouchImageView photoIv = (TouchImageView) findViewById(R.id.iv_ads);
		
        // Stretches the window in both directions so the image can fill the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
        findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				back();
			}
		});
        
        photoIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(link.contains("http") ? link : "http://" + link));
				startActivity(i);
			}
		});
		
		// An empty photo string skips loading, so the image view keeps whatever the layout gives
		// it.
		if(!photo.equals("")) {
			// Glide decodes to a Bitmap and hands it to the SimpleTarget, which sets it directly
			// on the TouchImageView.
			Glide.with(this)
				.load(photo)
				.asBitmap()
				.into(new SimpleTarget<Bitmap>() {
			         @Override
			         public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
			             photoIv.setImageBitmap(resource);
			         }
				});
		}
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(getIntent().getExtras());
    }
}
