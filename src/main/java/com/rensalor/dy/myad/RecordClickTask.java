/*
 * Background task that records one click by calling recordCount with the given id, type and title
 * and flag 1, where the display tasks pass 0; the texts argument is ignored.
 */
package com.rensalor.dy.myad;

import android.os.AsyncTask;

final class RecordClickTask extends AsyncTask<String, Integer, String> {
	// 统计点击
	private final String adId;
	private final String adType;
	private final String adTitle;
	private ManageAD ad;

	RecordClickTask(ManageAD outerThis, String adId, String adType, String adTitle) {
		this.ad = outerThis;
		this.adId = adId;
		this.adType = adType;
		this.adTitle = adTitle;
	}

	@Override
	protected String doInBackground(String... texts) {
		ad.recordCount(adId, adType, adTitle, 1);
		return null;
	}
}
