// Stand-in for the ad service: a plain banner of the given size that fetches nothing.
// loadAd shows the banner's word and keeps the last request it was given.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdRequest lastRequest;

	/**
	 * adUnitId is ignored, unlike the real AdView.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setWidth((int) (adSize.width * density));
		setHeight((int) (adSize.height * density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
	}

	public void loadAd(AdRequest request) {
		lastRequest = request;
		setText("Advertisement");
	}
}
