/*
 * Cycles a position through 1..count forever, posting it to ManageAD.uiHandler as position + 2 ×
 * count with the icon count in arg1. Between posts it sleeps for the first icon item's check time,
 * in seconds.
 */
package com.rensalor.dy.myad;

import android.os.Message;

// 图标轮播
final class ManageRotateThread extends Thread {
	private int count = 0;
	private int position = 0;
	private ManageAD ad;

	public ManageRotateThread(ManageAD outerThis, int count) {
		this.ad = outerThis;
		this.count = count;
	}

	public final void run() {
		while (true) {
			position++;
			if (position > count) {
				position = 1;
			}
			Message msg = ad.uiHandler.obtainMessage();
			msg.what = position + 2 * count;
			msg.arg1 = ad.iconCount;
			ad.uiHandler.sendMessage(msg);
			try {
				// Two seconds apply when there are no icon items or the check time is not a
				// number.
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
				// recyleBitMap 停止轮播
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
