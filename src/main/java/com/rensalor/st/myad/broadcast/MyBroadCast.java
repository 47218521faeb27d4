/*
 * Toggles or sets the per-download flags that ServiceAD polls, keyed by the adID extra converted
 * to a string.
 */
package com.rensalor.st.myad.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rensalor.dy.ad.AdUtils;

/**
 * 下载通知的广播: CTRL_PAUSE 暂停或继续, CTRL_DESTROY 取消下载
 */
public class MyBroadCast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra gives the key "0", which no ServiceAD download uses because its ids
		// start at 2.
		String adID = String.valueOf(intent.getIntExtra("adID", 0));
		if ("CTRL_PAUSE".equals(intent.getAction())) {
			boolean paused = AdUtils.getBooleanPref(context, "pause_download", adID, false);
			AdUtils.putBooleanPref(context, "pause_download", adID, !paused);
		} else if ("CTRL_DESTROY".equals(intent.getAction())) {
			AdUtils.putBooleanPref(context, "destory_download", adID, true);
		}
	}
}
