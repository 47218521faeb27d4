/*
 * Click handler that, when singleAdItem is set and a network is connected, passes the stored ad id
 * with type "fullscreen" and the item's version to doLogic; otherwise it shows a network-error
 * toast.
 */
package com.rensalor.dy.myad;

import android.view.View;
import android.widget.Toast;

import com.rensalor.dy.ad.AdUtils;

final class ConnectivityAdClickListener implements View.OnClickListener {
	private ManageAD ad;
	private final String adId;

	ConnectivityAdClickListener(ManageAD outerThis, String adId) {
		this.ad = outerThis;
		this.adId = adId;
	}

	public final void onClick(View v) {
		boolean isConnect = AdUtils.isNetworkConnected(ad.activity);
		// A null singleAdItem and a missing connection both lead to the same toast.
		if (null != ad.singleAdItem && isConnect) {
			ad.doLogic(adId, "fullscreen", ad.singleAdItem.getAdVersion());
		} else {
			Toast.makeText(ad.activity, "网络异常", Toast.LENGTH_SHORT).show();
		}
	}
}
