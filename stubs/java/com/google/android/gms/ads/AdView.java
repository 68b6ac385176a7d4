/*
 * Stand-in for Google Mobile Ads' AdView (Play services, not served here): no ad network is
 * reached; loadAd shows a plain placeholder banner.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		setBackgroundColor(0xFFFFD54F);
		setTextColor(0xFF000000);
		setGravity(Gravity.CENTER);
		setText("Ad");
	}
}
