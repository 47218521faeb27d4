/*
 * An Activity that shows a banner carousel, a full-screen ad and its close icon, all built by
 * OutterLoadTask once the "exit" configuration has loaded. onCreate publishes its window manager
 * in a static field, which OutterLoadTask uses to add the full-screen windows. It also installs
 * the handler the banner thread posts to and initialises its own ManageAD. onDestroy interrupts
 * the banner thread and starts DialogExitRecordTask.
 */
package com.rensalor.dy.myad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.rensalor.appstate.ConfigStrings;

import java.util.List;

/**
 * 自己的第三方广告界面: 轮播横幅, 全屏广告, 退出时统计对话框广告
 */
public class OutterAD extends Activity {
	/**
	 * Static, so it holds the window manager of the most recently created OutterAD.
	 */
	static WindowManager fullWindowManager;
	Context context;
	Handler handler;
	List<ConfigStrings> bannerAds;
	List<ConfigStrings> fullAds;
	List<ConfigStrings> dialogAds;
	int dialogCount;
	View fullLayout;
	View fullCloseIcon;
	ImageView[] bannerViews;
	BannerCarouselThread bannerThread;
	final ManageAD manageAD = new ManageAD();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		fullWindowManager = getWindowManager();
		// Created on the main thread, so BannerCarouselHandler's visibility changes run there.
		handler = new BannerCarouselHandler(this);
		manageAD.init(this);
		new OutterLoadTask(this).execute("aaa");
	}

	@Override
	protected void onDestroy() {
		if (bannerThread != null) {
			bannerThread.interrupt();
		}
		new DialogExitRecordTask(this).execute("aaa");
		super.onDestroy();
	}

	void recordCount(String id, String title, String adTitle, int sign) {
		manageAD.recordCount(id, title, adTitle, sign);
	}

	// 统计点击
	void recordCount(List<ConfigStrings> ads, String id, String title, String adTitle) {
		// The click is recorded in the background by RecordClickTask.
		new RecordClickTask(manageAD, id, title, adTitle).execute("aaa");
	}
}
