/*
 * Requests dialog ads off the UI thread and then, on the UI thread, builds one ImageView per
 * iconItems entry with its bitmap and click listener. It adds these views and a container image to
 * the dialog. Only if every bitmap is present does it show the dialog, replace the carousel thread
 * and start the display-record task. It writes iconCount, bannerViews, iconIndex and dialogThread
 * on ManageAD, which CarouselHandler and DialogCarouselThread later read.
 */
package com.rensalor.dy.myad;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;

final class DialogLoadTask extends AsyncTask<String, Integer, String> {
	private final Dialog dialog;
	private final ImageView imageView;
	private final String adId;
	private final LayoutParams viewParams;
	private final LayoutParams containerParams;
	final ManageAD ad;

	DialogLoadTask(final ManageAD ad, final Dialog dialog, final LayoutParams viewParams, final ImageView imageView,
			final LayoutParams containerParams, final String adId) {
		this.ad = ad;
		this.dialog = dialog;
		this.viewParams = viewParams;
		this.imageView = imageView;
		this.containerParams = containerParams;
		this.adId = adId;
	}

	@Override
	protected String doInBackground(String... texts) {
		// 请求数据
		ad.loadRequest(adId, "dialog");
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			// 获取轮播广告
			ad.iconCount = ad.iconItems.size();
			ad.bannerViews = new ImageView[ad.iconCount];
			for (int i = 0; i < ad.iconCount; i++) {
				ad.bannerViews[i] = new ImageView(ad.activity);
			}
			// 设置图片和点击事件
			ad.iconIndex = 0;
			while (ad.iconIndex < ad.iconCount) {
				// Each listener gets its own final copy, so it keeps its position rather than the
				// shared field's later value.
				final int index = ad.iconIndex;
				ad.bannerViews[ad.iconIndex].setImageBitmap(ad.iconBitmaps.get(ad.iconIndex));
				ad.bannerViews[ad.iconIndex].setOnClickListener( //
						new DialogAdClickListener(ad, adId, "dialog", index));
				ad.iconIndex++;
			}
			// Views are added from the last index down; for iconCount 3 the order is 2, 1, 0, with
			// only view 2 visible at first.
			for (int i = ad.iconIndex - 1; i >= 0; i--) {
				if (i == ad.iconIndex - 1) {
					ad.bannerViews[i].setVisibility(View.VISIBLE);
				} else {
					ad.bannerViews[i].setVisibility(View.INVISIBLE);
				}
				dialog.addContentView(ad.bannerViews[i], viewParams);
			}
			dialog.addContentView(imageView, containerParams);
			// 有广告图片时显示并统计
			if (ad.bannerViews.length != 0 && !ad.iconBitmaps.contains(null)) {
				dialog.show();
				// 再次显示时停止上一个轮播
				if (ad.dialogThread != null) {
					ad.dialogThread.interrupt();
				}
				// The new thread cycles over iconCount views.
				ad.dialogThread = new DialogCarouselThread(ad, ad.iconCount);
				ad.dialogThread.start();
				// The "aaa" argument is ignored by DialogRecordCountTask.
				new DialogRecordCountTask(ad, adId, "dialog").execute("aaa");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
