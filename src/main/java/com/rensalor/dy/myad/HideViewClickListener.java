/*
 * Close handler that hides bannerContainer with GONE and interrupts bannerThread so
 * TopCarouselThread returns; bannerThread must already be set.
 */
package com.rensalor.dy.myad;

import android.view.View;

final class HideViewClickListener implements View.OnClickListener {
	private ManageAD ad;

	HideViewClickListener(ManageAD outerThis) {
		this.ad = outerThis;
	}

	public final void onClick(View v) {
		ad.bannerContainer.setVisibility(View.GONE);
		ad.bannerThread.interrupt();
	}
}
