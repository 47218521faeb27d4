/*
 * Click handler bound to one dialog carousel image. When iconItems is set and a network is
 * connected, it forwards the ad id, the type and the version of the entry at its index to doLogic;
 * otherwise it shows a toast asking the user to connect.
 */
package com.rensalor.dy.myad;

import android.view.View;
import android.widget.Toast;

import com.rensalor.dy.ad.AdUtils;

final class DialogAdClickListener //
		implements View.OnClickListener {

	private ManageAD ad;
	/**
	 * Position in ad.iconItems fixed when the listener is built; the list must still hold that
	 * entry at click time.
	 */
	private final int index;
	private final String adId;
	private final String adType;

	DialogAdClickListener(ManageAD manageAD, final String adId, final String adType, final int index) {
		this.ad = manageAD;
		this.adId = adId;
		this.adType = adType;
		this.index = index;
	}

	public final void onClick(View v) {
		if (null != ad.iconItems && AdUtils.isNetworkConnected(ad.activity)) {
			ad.doLogic(adId, adType, ad.iconItems.get(index).getAdVersion());
		} else {
			Toast.makeText(ad.activity, "连接网络!", Toast.LENGTH_SHORT).show();
		}
	}
}
