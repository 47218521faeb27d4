/*
 * Shows exactly one of OutterAD.bannerViews per message and hides the rest. msg.what encodes the
 * index as index + 1 + 2 × count, so with 3 banners a what of 8 shows banner 1.
 */
package com.rensalor.dy.myad;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class BannerCarouselHandler extends Handler {
	private OutterAD owner;

	BannerCarouselHandler(OutterAD outerThis) {
		this.owner = outerThis;
	}

	public final void handleMessage(Message msg) {
		int count = owner.bannerViews.length;
		for (int j = 0; j < count; j++) {
			if ((j + 1) + 2 * count == msg.what) {
				owner.bannerViews[j].setVisibility(View.VISIBLE);
			} else {
				owner.bannerViews[j].setVisibility(View.INVISIBLE);
			}
		}
	}
}
