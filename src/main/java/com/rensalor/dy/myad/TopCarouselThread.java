/*
 * Background loop that cycles a private viewMode through 1..count and posts what = viewMode +
 * count, with arg1 = pendingCount, so CarouselHandler toggles dialogViews. It sleeps for the first
 * banner item's check time in seconds, 2 by default, and returns when interrupted.
 */
package com.rensalor.dy.myad;

import android.os.Message;

final class TopCarouselThread extends Thread {
	private int count = 0;
	/**
	 * Starting at 1 means the first pass shows view 2. For count 3 the sequence is 2, 3, 1, and so
	 * on; for count 1 it stays at 1.
	 */
	private int viewMode = 1;
	private ManageAD ad;

	public TopCarouselThread(ManageAD outerThis, int count) {
		this.ad = outerThis;
		this.count = count;
	}

	public final void run() {
		while (true) {
			viewMode++;
			if (viewMode == count + 1) {
				viewMode = 1;
			}
			for (int i = 1; i <= count; i++) {
				if (viewMode == i) {
					Message msg = ad.uiHandler.obtainMessage();
					// Example: count 3 and viewMode 2 give what 5, which CarouselHandler maps to
					// dialogViews[1].
					msg.what = i + count;
					msg.arg1 = ad.pendingCount;
					ad.uiHandler.sendMessage(msg);
				}
			}
			try {
				int sleepTime = 2;
				if (null != ad.bannerItems && ad.bannerItems.size() > 0) {
					try {
						sleepTime = Integer.valueOf(ad.bannerItems.get(0).getCheckTime());
					} catch (NumberFormatException e) {
						// 不是数字时按默认间隔
						e.printStackTrace();
					}
				}
				Thread.sleep(sleepTime * 1000);
			} catch (InterruptedException e) {
				// recyleBitMap 或关闭广告时停止轮播
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
