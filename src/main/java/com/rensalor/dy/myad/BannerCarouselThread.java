/*
 * Background loop that steps a position through 1..count and posts one empty message per pass to
 * the owning OutterAD's handler. After each post it sleeps for the first banner ad's check time in
 * seconds, or 3 seconds by default. It runs until it is interrupted.
 */
package com.rensalor.dy.myad;

final class BannerCarouselThread extends Thread {
	private int count = 0;
	private int position = 0;
	private OutterAD ad;

	public BannerCarouselThread(OutterAD outterAD, int count) {
		this.ad = outterAD;
		this.count = count;
		this.position = 0;
	}

	public final void run() {
		while (true) {
			// The position starts at 0, so the first pass posts for position 1, and the position
			// wraps back to 1 after count.
			position++;
			if (position > count) {
				position = 1;
			}

			for (int i = 1; i <= count; i++) {
				if (position == i) {
					// The message code is i + 2 * count, so for count 3 and position 2 the handler
					// receives 8.
					ad.handler.sendEmptyMessage(i + 2 * count);
				}
			}
			try {
				int sleepTime = 3;
				if (null != ad.bannerAds && ad.bannerAds.size() > 0) {
					try {
						sleepTime = Integer.valueOf(ad.bannerAds.get(0).getCheckTime());
					} catch (NumberFormatException e) {
						// 不是数字时按默认间隔
						e.printStackTrace();
					}
				}
				Thread.sleep(sleepTime * 1000);
			} catch (InterruptedException e) {
				// OutterAD 关闭时停止轮播
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
