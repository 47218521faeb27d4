/*
 * A minimal host Activity that drives the ad SDK only through the ManageADImpl interface. onCreate
 * initialises it and asks for the dialog and full-screen ads, showIcons attaches the icon carousel
 * when called, and onDestroy releases the SDK's bitmaps.
 */
package com.rensalor.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.rensalor.dy.myad.ManageAD;
import com.rensalor.dy.myadimpl.ManageADImpl;

/**
 * The example's host app: an Activity that drives the ad SDK through ManageADImpl.
 */
public class HostActivity extends Activity {
	static final String AD_ID = "1001";
	final ManageADImpl ad = new ManageAD();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ad.init(this);
		ad.showImageDialogAd(AD_ID);
		ad.showFullAd(AD_ID);
	}

	/** The icon carousel, once the ads are loaded. */
	View showIcons() {
		View icons = ad.getView(AD_ID, "icon");
		// The icon view spans the full width and is attached before startAnimation is called, so
		// the carousel animates views that are already on screen.
		addContentView(icons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ad.startAnimation();
		return icons;
	}

	@Override
	protected void onDestroy() {
		ad.recyleBitMap();
		super.onDestroy();
	}
}
