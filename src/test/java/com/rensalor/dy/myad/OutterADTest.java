/*
 * Tests OutterAD, the outer screen for the ad id exit, and AdUtils.buildAdIntent, which turns a
 * config item and an opcode into an IntentState. The screen tests launch OutterAD twice. The first
 * launch writes the config cache and queues the image download, which runNextService carries out.
 * Only the second launch has images to show. Statistics go through ManageADTest's helpers, so both
 * files read the same AdServer.statics list.
 */
package com.rensalor.dy.myad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.rensalor.appstate.ConfigStrings;
import com.rensalor.appstate.IntentState;
import com.rensalor.dy.ad.AdAssets;
import com.rensalor.dy.ad.AdUtils;
import com.rensalor.dy.ad.FileCodec;
import com.rensalor.st.myad.service.LogicService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OutterADTest extends AdTestSupport {

	@Test
	public void buildAdIntentGivesTheIntentOfEachType() throws Exception {
		Activity host = host();
		ConfigStrings item = new ConfigStrings();
		item.setMarketCmd("details?id=com.example.demo");
		item.setUrl("http://www.ads-server.example/d.html");
		item.setApkName("demo.apk");
		item.setApkUrl("http://www.ads-server.example/apk/demo.apk");
		item.setImageName("com.example.demo");

		assertEquals("market://details?id=com.example.demo", AdUtils.buildAdIntent(host, item, 0).getIntent().getDataString());
		assertEquals("http://www.ads-server.example/d.html", AdUtils.buildAdIntent(host, item, 2).getIntent().getDataString());
		// With no apk downloaded, opcode 1 gives a disabled state whose LogicService intent
		// carries apkUrl as downloadUrl.
		IntentState download = AdUtils.buildAdIntent(host, item, 1);
		assertFalse(download.isEnabled());
		assertEquals(LogicService.class.getName(), download.getIntent().getComponent().getClassName());
		assertEquals("http://www.ads-server.example/apk/demo.apk", download.getIntent().getStringExtra("downloadUrl"));
		File apk = new File(AdAssets.storageDir + "data/demo.apk");
		apk.getParentFile().mkdirs();
		Files.copy(new File("stubs/server/data/apk/demo.apk").toPath(), apk.toPath());
		// With the file under data/ and the download_config preference holding its length, opcode
		// 1 gives an enabled intent whose data is that file's URI.
		AdUtils.putLongPref(host, "download_config", "demo.apk", apk.length());
		IntentState install = AdUtils.buildAdIntent(host, item, 1);
		assertTrue(install.isEnabled());
		assertEquals(Uri.fromFile(apk), install.getIntent().getData());

		// Opcode 3 falls back to OutterAD while the package named by imageName is not installed,
		// and launches its Main activity once it is.
		assertEquals(OutterAD.class.getName(), AdUtils.buildAdIntent(host, item, 3).getIntent().getComponent().getClassName());
		installDemoApp(host);
		assertEquals("com.example.demo.Main", AdUtils.buildAdIntent(host, item, 3).getIntent().getComponent().getClassName());
	}

	/** Opens the outer screen twice: the first load fetches its images, the second shows them. */
	static ActivityController<OutterAD> openWithImages() throws Exception {
		OutterAD first = Robolectric.buildActivity(OutterAD.class).setup().get();
		// dialogAds being set marks the end of the first launch's load.
		waitFor(() -> first.dialogAds != null);
		runNextService(first);
		ActivityController<OutterAD> controller = Robolectric.buildActivity(OutterAD.class).setup();
		// The close icon attached to the window marks the second screen as fully shown.
		waitFor(() -> controller.get().fullCloseIcon != null && controller.get().fullCloseIcon.isAttachedToWindow());
		return controller;
	}

	@Test
	public void outerScreenRotatesItsBannersAndRecordsItsExit() throws Exception {
		ActivityController<OutterAD> controller = openWithImages();
		OutterAD screen = controller.get();

		// The three exit items give three banner views, with view 2 showing banner_e. fullLayout
		// is an ImageView showing icon_c.
		assertEquals(3, screen.bannerViews.length);
		assertEquals(colourOf("banner_e"), colour(screen.bannerViews[2]));
		assertEquals(colourOf("icon_c"), colour((ImageView) screen.fullLayout));
		// One banner shows at a time: view 1 is visible while view 0 is hidden.
		waitFor(() -> screen.bannerViews[1].getVisibility() == View.VISIBLE && screen.bannerViews[0].getVisibility() == View.INVISIBLE);
		assertTrue(screen.fullLayout.isAttachedToWindow());

		// The close icon removes both the full-screen image and itself from the window.
		screen.fullCloseIcon.performClick();
		waitFor(() -> !screen.fullLayout.isAttachedToWindow() && !screen.fullCloseIcon.isAttachedToWindow());

		controller.pause().stop().destroy();
		// The sign=0 lines for all three exit items are checked after destroy, which must also
		// have ended bannerThread.
		ManageADTest.waitForStatistics("id=exit type=dialog title=ad-c sign=0", "id=exit type=dialog title=ad-d sign=0",
				"id=exit type=dialog title=ad-e sign=0");
		screen.bannerThread.join(2000);
		assertFalse(screen.bannerThread.isAlive());
	}

	@Test
	public void theBannerCarouselKeepsItsPaceWhenCheckTimeIsNoNumber() throws Exception {
		OutterAD first = Robolectric.buildActivity(OutterAD.class).setup().get();
		waitFor(() -> first.dialogAds != null);
		File cache = ManageADTest.configCache(first);
		// The cache is edited between the two launches, so the second launch reads the empty
		// checkTime.
		FileCodec.writeEncoded(cache, FileCodec.readDecoded(cache).replace("\"checkTime\": \"1\"", "\"checkTime\": \"\""));
		ActivityController<OutterAD> controller = Robolectric.buildActivity(OutterAD.class).setup();
		waitFor(() -> controller.get().bannerThread != null);
		Thread.sleep(500);

		assertEquals(Thread.State.TIMED_WAITING, controller.get().bannerThread.getState());
		controller.pause().stop().destroy();
	}

	@Test
	public void clickingTheFullScreenAdClosesItAndRecordsTheClick() throws Exception {
		OutterAD screen = openWithImages().get();
		// Clicking the image closes it just as the close icon does. It records a click of type
		// banner for ad-c.
		screen.fullLayout.performClick();

		waitFor(() -> !screen.fullLayout.isAttachedToWindow() && !screen.fullCloseIcon.isAttachedToWindow());
		ManageADTest.waitForStatistics("id=exit type=banner title=ad-c sign=1");
		// At this point no dialog sign=0 line for ad-c has been recorded.
		assertFalse(ManageADTest.recorded("id=exit type=dialog title=ad-c sign=0"));
	}
}
