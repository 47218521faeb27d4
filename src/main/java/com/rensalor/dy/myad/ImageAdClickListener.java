/*
 * Click handler for one fullscreen carousel image. When bannerItems is set and a network is
 * connected, it passes the ad id, "fullscreen" and the version of the entry at its index to
 * doLogic; otherwise it shows a toast.
 */
package com.rensalor.dy.myad;

import android.view.View;
import android.widget.Toast;

import com.rensalor.dy.ad.AdUtils;

final class ImageAdClickListener implements View.OnClickListener {
	/**
	 * Index fixed by the loading loop; bannerItems must still hold that entry at click time.
	 */
	private final int index;
	private final String adId;
	private FullScreenLoadTask owner;

	ImageAdClickListener(FullScreenLoadTask outerThis, String adId, int i) {
		this.owner = outerThis;
		this.adId = adId;
		this.index = i;
	}

	public final void onClick(View v) {
		if (null != owner.ad.bannerItems && AdUtils.isNetworkConnected(owner.ad.activity)) {
			owner.ad.doLogic(adId, "fullscreen", owner.ad.bannerItems.get(index).getAdVersion());
		} else {
			Toast.makeText(owner.ad.activity, "连接网络!", Toast.LENGTH_SHORT).show();
		}
	}
}
