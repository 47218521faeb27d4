/*
 * Click handler for a full-screen ad's close control. It removes the full layout and the close
 * icon from the window manager shared by all OutterAD instances. With a network it records an
 * "exit" event for the ad at its index, and without one it shows a toast.
 */
package com.rensalor.dy.myad;

import android.view.View;
import android.widget.Toast;

import com.rensalor.dy.ad.AdUtils;
import com.rensalor.dy.ad.Logger;

final class BannerCloseClickListener implements View.OnClickListener {
	private OutterAD owner;
	private final int index;

	BannerCloseClickListener(OutterAD outerThis, int position) {
		this.owner = outerThis;
		this.index = position;
	}

	public final void onClick(View v) {
		if (null != OutterAD.fullWindowManager) {
			OutterAD.fullWindowManager.removeView(owner.fullLayout);
			OutterAD.fullWindowManager.removeView(owner.fullCloseIcon);
		}
		boolean isConnect = AdUtils.isNetworkConnected(owner.context);
		if (isConnect) {
			Logger.logMessage(1, "点击了全屏广告");
			// index selects from owner.fullAds, so it must still be within that list's size when
			// the click happens.
			owner.recordCount(owner.fullAds, "exit", "banner", owner.fullAds.get(index).getAdVersion());
		} else {
			Toast.makeText(owner.context, "网络异常", Toast.LENGTH_SHORT).show();
		}
	}
}
