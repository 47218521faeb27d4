/*
 * Background task that records one "fullscreen" display (flag 0) for each of the first
 * pendingCount bannerItems, reaching ManageAD through the owning load task; the texts argument is
 * ignored.
 */
package com.rensalor.dy.myad;

import android.os.AsyncTask;

final class FullScreenRecordTask extends AsyncTask<String, Integer, String> {
	private final String adId;
	private FullScreenLoadTask owner;

	FullScreenRecordTask(FullScreenLoadTask outerThis, String adId) {
		this.owner = outerThis;
		this.adId = adId;
	}

	@Override
	protected String doInBackground(String... texts) {
		// 统计展示
		for (int i = 0; i < owner.ad.pendingCount; i++) {
			owner.ad.recordCount(adId, "fullscreen", owner.ad.bannerItems.get(i).getAdVersion(), 0);
		}
		return null;
	}
}
