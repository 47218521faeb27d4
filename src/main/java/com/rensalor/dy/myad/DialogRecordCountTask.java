/*
 * Background task that records one display (flag 0) under the given ad id and type for each of the
 * first iconCount entries of iconItems. Nothing here catches exceptions from the list or from
 * recordCount.
 */
package com.rensalor.dy.myad;

import android.os.AsyncTask;

final class DialogRecordCountTask extends AsyncTask<String, Integer, String> {
	private final String adId;
	private final String adType;
	private ManageAD ad;

	DialogRecordCountTask(ManageAD outerThis, final String adId, final String adType) {
		this.ad = outerThis;
		this.adId = adId;
		this.adType = adType;
	}

	@Override
	protected String doInBackground(String... texts) {
		// 统计展示
		for (int i = 0; i < ad.iconCount; i++) {
			ad.recordCount(adId, adType, ad.iconItems.get(i).getAdVersion(), 0);
		}
		return null;
	}
}
