/*
 * Only the layout constructor exists, unlike the SDK.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner view, which is an outside ad service not to be had here. It
 * inflates from a layout as an empty view and shows no ads.
 */
public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Asks the ad service for an ad. This stand-in has no service, so nothing is shown. */
	public void loadAd(AdRequest request) {
	}
}
