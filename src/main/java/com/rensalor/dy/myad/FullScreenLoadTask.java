/*
 * Requests fullscreen ads off the UI thread and then, on the UI thread, builds one ImageView per
 * bannerItems entry into dialogViews. It adds these views and a container image to
 * bannerContainer. If every bitmap is present, it attaches the container to the activity, starts a
 * TopCarouselThread and records displays. It sets pendingCount and dialogViews, which
 * CarouselHandler's second range and TopCarouselThread use.
 */
package com.rensalor.dy.myad;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;

final class FullScreenLoadTask extends AsyncTask<String, Integer, String> {
	private final ImageView imageView;
	private final String adId;
	private final LayoutParams viewParams;
	private final LayoutParams containerParams;
	final ManageAD ad;

	FullScreenLoadTask(ManageAD ad, LayoutParams viewParams, ImageView imageView, LayoutParams containerParams,
			String adId) {
		this.ad = ad;
		this.viewParams = viewParams;
		this.imageView = imageView;
		this.containerParams = containerParams;
		this.adId = adId;
	}

	@Override
	protected String doInBackground(String... texts) {
		// 调用数据请求方法
		ad.loadRequest(adId, "fullscreen");
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			// 获取轮播广告
			ad.pendingCount = ad.bannerItems.size();
			ad.dialogViews = new ImageView[ad.pendingCount];
			for (int i = 0; i < ad.pendingCount; i++) {
				ad.dialogViews[i] = new ImageView(ad.activity);
			}
			// 设置图片和点击事件
			ad.iconIndex = 0;
			while (ad.iconIndex < ad.pendingCount) {
				final int index = ad.iconIndex;
				ad.dialogViews[ad.iconIndex].setImageBitmap(ad.bannerBitmaps.get(ad.iconIndex));
				// The listener reaches ManageAD through this task and keeps the final copy of the
				// index.
				ad.dialogViews[ad.iconIndex].setOnClickListener(new ImageAdClickListener(this, adId, index));
				ad.iconIndex++;
			}
			// For pendingCount 3, views are added to the container in the order 2, 1, 0, with view
			// 2 visible at first.
			for (int i = ad.iconIndex - 1; i >= 0; i--) {
				if (i == ad.iconIndex - 1) {
					ad.dialogViews[i].setVisibility(View.VISIBLE);
				} else {
					ad.dialogViews[i].setVisibility(View.INVISIBLE);
				}
				ad.bannerContainer.addView(ad.dialogViews[i], viewParams);
			}
			ad.bannerContainer.addView(imageView, containerParams);
			// 有广告图片时显示并统计
			if (ad.dialogViews.length > 0 && !ad.bannerBitmaps.contains(null)) {
				// viewParams is reused as the container's own layout params.
				ad.activity.addContentView(ad.bannerContainer, viewParams);
				ad.bannerThread = new TopCarouselThread(ad, ad.pendingCount);
				ad.bannerThread.start();
				new FullScreenRecordTask(this, adId).execute("aaa");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
