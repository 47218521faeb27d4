/*
 * Background loop that advances the shared ManageAD.viewMode through 1..count. Each pass it posts
 * a message to uiHandler with what set to that value and arg1 set to iconCount, which
 * CarouselHandler uses to toggle bannerViews. It then sleeps for the first icon item's check time
 * in seconds, 2 by default, and returns when interrupted.
 */
package com.rensalor.dy.myad;

import android.os.Message;

// 轮播
final class DialogCarouselThread extends Thread {
	private int count = 0;
	private ManageAD ad;

	public DialogCarouselThread(ManageAD outerThis, int count) {
		this.ad = outerThis;
		this.count = count;
	}

	public final void run() {
		while (true) {
			// viewMode lives on ManageAD, so a new thread continues from the last value. Because
			// the wrap test is an equality, viewMode must not exceed count when the thread starts.
			ad.viewMode++;
			if (ad.viewMode == count + 1) {
				ad.viewMode = 1;
			}
			for (int i = 1; i <= count; i++) {
				if (ad.viewMode == i) {
					Message msg = ad.uiHandler.obtainMessage();
					msg.what = i;
					// arg1 becomes CarouselHandler's loop bound of iconCount * 3.
					msg.arg1 = ad.iconCount;
					ad.uiHandler.sendMessage(msg);
				}
			}
			try {
				int sleepTime = 2;
				if (null != ad.iconItems && ad.iconItems.size() > 0) {
					try {
						sleepTime = Integer.valueOf(ad.iconItems.get(0).getCheckTime());
					} catch (NumberFormatException e) {
						// 不是数字时按默认间隔
						e.printStackTrace();
					}
				}

				Thread.sleep(sleepTime * 1000);
			} catch (InterruptedException e) {
				// recyleBitMap、关闭对话框或再次显示时停止轮播
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
