/*
 * The calls a host makes on the ad SDK. HostActivity calls init first, then the show and view
 * methods, and recyleBitMap when it is destroyed.
 */
package com.rensalor.dy.myadimpl;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

/**
 * 宿主应用调用的广告接口
 */
public interface ManageADImpl {

	void init(Activity activity);

	void loadRequest(String id, String title);

	View getView(String id, String title);

	void startAnimation();

	ImageView getIconView(String id, String title);

	void showImageDialogAd(String id);

	void showFullAd(String id);

	void doLogic(String id, String title, String adTitle);

	void recordCount(String id, String title, String adTitle, int sign);

	void recyleBitMap();
}
