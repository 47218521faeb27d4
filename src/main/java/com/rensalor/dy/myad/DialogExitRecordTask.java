/*
 * Background task that records an "exit" event of type "dialog" with flag 0 for each of the first
 * dialogCount entries of dialogAds. Any exception, such as dialogCount exceeding the list size, is
 * printed and ends the loop early.
 */
package com.rensalor.dy.myad;

import android.os.AsyncTask;

final class DialogExitRecordTask extends AsyncTask<String, Integer, String> {
	// 用于退出时统计
	private OutterAD owner;

	DialogExitRecordTask(OutterAD outerThis) {
		this.owner = outerThis;
	}

	private String recordExitClicks() {
		try {
			for (int i = 0; i < owner.dialogCount; i++) {
				owner.recordCount("exit", "dialog", owner.dialogAds.get(i).getAdVersion(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected String doInBackground(String... texts) {
		return recordExitClicks();
	}
}
