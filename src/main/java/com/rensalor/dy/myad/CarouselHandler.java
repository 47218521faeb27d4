/*
 * Receives a view index from the carousel threads and shows exactly one view of a group while
 * hiding the rest. The range msg.what falls into picks the group: 1..iconCount toggles
 * bannerViews, the next range up to pendingCount * 2 toggles dialogViews, and anything higher
 * toggles iconViews.
 */
package com.rensalor.dy.myad;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class CarouselHandler extends Handler {
	private ManageAD ad;

	CarouselHandler(ManageAD outerThis) {
		this.ad = outerThis;
	}

	public final void handleMessage(Message msg) {
		int dialogCount = msg.arg1;
		// The bound comes from the sender's arg1, so for arg1 2 only what values 1..6 can match.
		for (int i = 1; i <= dialogCount * 3; i++) {
			if (i <= ad.iconCount) {
				if (msg.what == i) {
					for (int j = 0; j < ad.iconCount; j++) {
						if ((j + 1) == i) {
							ad.bannerViews[j].setVisibility(View.VISIBLE);
						} else {
							ad.bannerViews[j].setVisibility(View.INVISIBLE);
						}
					}
				}
			} else if (i <= ad.pendingCount * 2) {
				if (msg.what == i) {
					int myI = i - ad.pendingCount;
					for (int j = 0; j < ad.pendingCount; j++) {
						if ((j + 1) == myI) {
							ad.dialogViews[j].setVisibility(View.VISIBLE);
						} else {
							ad.dialogViews[j].setVisibility(View.INVISIBLE);
						}
					}
				}
			} else {
				try {
					if (msg.what == i) {
						// For iconCount 2 and what 5, myI is 1, so iconViews[0] is shown.
						int myI = i - ad.iconCount * 2;
						for (int j = 0; j < ad.iconCount; j++) {
							if ((j + 1) == myI) {
								ad.iconViews[j].setVisibility(View.VISIBLE);
							} else {
								ad.iconViews[j].setVisibility(View.INVISIBLE);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
