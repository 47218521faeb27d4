/*
 * Loads the exit screen's ads off the main thread, then builds OutterAD's views on it.
 * doInBackground runs ManageAD.loadRequest. onPostExecute copies the loaded banner, icon and
 * single-ad items into OutterAD and stacks one ImageView per banner in a FrameLayout, with only
 * the first visible. It then starts BannerCarouselThread and, if the full-screen image is already
 * cached, adds that image and a close icon as separate windows.
 */
package com.rensalor.dy.myad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rensalor.dy.ad.AdAssets;
import com.rensalor.dy.ad.AdUtils;

import java.util.Arrays;

final class OutterLoadTask extends AsyncTask<String, Integer, String> {
	private OutterAD owner;

	OutterLoadTask(OutterAD outerThis) {
		this.owner = outerThis;
	}

	@Override
	protected String doInBackground(String... texts) {
		// 请求数据
		owner.manageAD.loadRequest("exit", "outter");
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// Any exception, such as from items that failed to load, is printed and leaves the screen
		// as far as it had been built.
		try {
			ManageAD ad = owner.manageAD;
			owner.bannerAds = ad.bannerItems;
			owner.dialogAds = ad.iconItems;
			owner.dialogCount = ad.iconItems.size();
			// The single ad is wrapped as a one-element list.
			owner.fullAds = Arrays.asList(ad.singleAdItem);
			// 轮播横幅
			FrameLayout bannerLayout = new FrameLayout(owner);
			owner.bannerViews = new ImageView[owner.bannerAds.size()];
			for (int i = 0; i < owner.bannerViews.length; i++) {
				owner.bannerViews[i] = new ImageView(owner);
				// Images come only from the local cache; an image not yet downloaded gives a null
				// bitmap and an empty banner.
				owner.bannerViews[i].setImageBitmap(AdUtils.loadCachedBitmap(owner.bannerAds.get(i).getImageName()));
				owner.bannerViews[i].setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);
				bannerLayout.addView(owner.bannerViews[i]);
			}
			owner.setContentView(bannerLayout);
			// The thread gets the same banner count that BannerCarouselHandler uses to decode its
			// messages.
			owner.bannerThread = new BannerCarouselThread(owner, owner.bannerViews.length);
			owner.bannerThread.start();
			// 全屏广告和关闭图标
			Bitmap fullBitmap = AdUtils.loadCachedBitmap(ad.singleAdItem.getImageName());
			// On this early return the banners and their thread are already running; only the
			// full-screen ad and close icon are skipped.
			if (fullBitmap == null) {
				// 图片还未缓存
				return;
			}
			ImageView fullView = new ImageView(owner);
			fullView.setImageBitmap(fullBitmap);
			fullView.setOnClickListener(new BannerCloseClickListener(owner, 0));
			ImageView closeIcon = new ImageView(owner);
			closeIcon.setImageBitmap(BitmapFactory.decodeByteArray(AdAssets.pngBytes, 0, AdAssets.pngBytes.length));
			closeIcon.setOnClickListener(new DismissBannerClickListener(owner));
			owner.fullLayout = fullView;
			owner.fullCloseIcon = closeIcon;
			// Default window LayoutParams fill the screen; the close icon is added afterwards,
			// wrap-sized at the top right.
			OutterAD.fullWindowManager.addView(fullView, new WindowManager.LayoutParams());
			WindowManager.LayoutParams iconParams = new WindowManager.LayoutParams();
			iconParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			iconParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			iconParams.gravity = Gravity.TOP | Gravity.RIGHT;
			OutterAD.fullWindowManager.addView(closeIcon, iconParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
