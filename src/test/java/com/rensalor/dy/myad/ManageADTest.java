/*
 * Drives ManageAD under Robolectric and checks both its views and the statistics lines the ad
 * server receives. A typical test loads the config for an ad id, runs the image download that the
 * load queued, and then shows the icon, dialog or full-screen carousel to check its views, clicks
 * and recorded lines. The helpers reach into state that ManageAD keeps between calls: the encoded
 * config cache under AdAssets.storageDir, the private icon carousel thread, and the static
 * iconBitmaps list. Order matters here, because images are present only after the started service
 * has been run, and recyleBitMap is the call that ends every carousel.
 */
package com.rensalor.dy.myad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rensalor.dy.ad.AdAssets;
import com.rensalor.dy.ad.AdUtils;
import com.rensalor.dy.ad.FileCodec;

import adserver.AdServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManageADTest extends AdTestSupport {

	static File configCache(Activity host) {
		// The file name is the MD5 hex of the fixed key newlife_config, in a folder named after
		// the host package. The bytes on disk are encoded, so tests read the file through
		// FileCodec.readDecoded and not as plain text.
		return new File(AdAssets.storageDir + host.getPackageName() + "/" + FileCodec.md5Hex("newlife_config".getBytes()) + ".bin");
	}

	static void offline(Activity host) {
		// Marks the default network inactive, which ManageAD treats as offline: a load then falls
		// back to the cache, and a click shows a toast and starts no download.
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
	}

	/** Whether the server recorded that statistics line, whatever city came with it. */
	static boolean recorded(String line) {
		// The trailing " city=" keeps a prefix from matching a longer line. For example,
		// "title=ad-a sign=1" does not match a line with "title=ad-a sign=10".
		return AdServer.statics.stream().anyMatch(s -> s.startsWith(line + " city="));
	}

	static Thread iconCarousel(ManageAD ad) throws Exception {
		// dialogThread and bannerThread are read directly as fields, but the icon carousel thread
		// is private, so it is taken by reflection. setAccessible is needed, or get throws
		// IllegalAccessException.
		Field field = ManageAD.class.getDeclaredField("iconFlipThread");
		field.setAccessible(true);
		return (Thread) field.get(ad);
	}

	static void waitForStatistics(String... lines) throws Exception {
		for (String line : lines) {
			// Statistics reach the server asynchronously, so an assert made right after an action
			// could run too early. The lines are awaited one at a time, so their order is not
			// checked.
			waitFor(() -> recorded(line));
		}
	}

	@Test
	public void loadRequestCachesTheConfigAndAsksOnceForTheImages() throws Exception {
		Activity host = host();
		ManageAD ad = loadedAd(host, "1001");

		// Items keep the config's order: icon item 0 is ad-a and banner item 1 is ad-b.
		assertEquals("ad-a", ad.iconItems.get(0).getAdVersion());
		assertEquals("ad-b", ad.bannerItems.get(1).getAdVersion());
		assertEquals("1", ad.iconItems.get(0).getOpcode());
		assertEquals("demo.apk", ad.singleAdItem.getApkName());
		File cache = configCache(host);
		// The raw bytes lack ad-b while the decoded text has it, which shows the cache is written
		// encoded and not as plain JSON.
		assertFalse(new String(Files.readAllBytes(cache.toPath())).contains("ad-b"));
		assertTrue(FileCodec.readDecoded(cache).contains("\"ad-b\""));
		// The load starts one service with type 0 and the image URLs of the config, five here,
		// including dialog_b and icon_a.
		Intent images = shadowOf(host.getApplication()).getNextStartedService();
		assertEquals(0, images.getIntExtra("type", -1));
		ArrayList<String> urls = images.getStringArrayListExtra("imageName_list");
		assertEquals(5, urls.size());
		assertTrue(urls.contains("http://www.ads-server.example/img/dialog_b.png"));
		assertTrue(urls.contains("http://www.ads-server.example/img/icon_a.png"));

		// while that download runs, no second one is asked for
		ad.loadRequest("1001", "fullscreen");
		// getNextStartedService gives null once nothing more was started, and that is how the
		// missing second download is detected.
		assertNull(shadowOf(host.getApplication()).getNextStartedService());
	}

	@Test
	public void aCachedConfigIsKeptOnVersionZeroAndUsedOffline() throws Exception {
		Activity host = host();
		ManageAD ad = loadedAd(host, "1001");
		File cache = configCache(host);
		// Editing the cache means ad-cached can only come from the cache, since the server's copy
		// still says ad-a.
		FileCodec.writeEncoded(cache, FileCodec.readDecoded(cache).replace("ad-a", "ad-cached"));

		// For an unchanged config the reply is version 0, and the edited value survives both in
		// memory and on disk.
		ad.loadRequest("1001", "dialog");
		assertEquals("ad-cached", ad.iconItems.get(0).getAdVersion());
		assertTrue(FileCodec.readDecoded(cache).contains("ad-cached"));

		offline(host);
		// A fresh ManageAD that is offline still loads the same cache file.
		ManageAD offline = loadedAd(host, "1001");
		assertEquals("ad-cached", offline.iconItems.get(0).getAdVersion());
	}

	@Test
	public void offlineWithoutCacheOrAnUnknownIdLoadsNoAds() throws Exception {
		Activity host = host();
		// The server has no config for 9999, so ManageAD logs the server's message under the tag
		// PaymentMyAD and leaves iconItems null.
		ManageAD unknown = loadedAd(host, "9999");
		assertNull(unknown.iconItems);
		assertTrue(ShadowLog.getLogsForTag("PaymentMyAD").stream().anyMatch(l -> l.msg.equals("no ad for id 9999")));

		// Deleting the whole storage folder removes the cache, so offline there is nothing to fall
		// back on. The result is no items, no cache file written and no download started.
		delete(new File(AdAssets.storageDir));
		offline(host);
		ManageAD ad = loadedAd(host, "1001");
		assertNull(ad.iconItems);
		assertFalse(configCache(host).exists());
		assertNull(shadowOf(host.getApplication()).getNextStartedService());
	}

	/** A host app's first run: the config is loaded and its images are fetched by LogicService. */
	static ManageAD adWithImages(Activity host) throws Exception {
		ManageAD ad = loadedAd(host, "1001");
		// Runs the image download queued by the load, so the views that follow have cached images
		// to show.
		runNextService(host);
		return ad;
	}

	@Test
	public void iconCarouselRotatesRecordsAndClicks() throws Exception {
		Activity host = host();
		ManageAD ad = adWithImages(host);
		ad.loadRequest("1001", "icon");
		FrameLayout view = (FrameLayout) ad.getView("1001", "icon");

		// Two icon items give two children. Icon view 0 shows the dialog_a image, so the icon
		// carousel draws from the dialog images.
		assertEquals(2, view.getChildCount());
		assertEquals(colourOf("dialog_a"), colour(ad.iconViews[0]));
		// Showing the views records a sign=0 line for each ad before any click.
		waitForStatistics("id=1001 type=icon title=ad-a sign=0", "id=1001 type=icon title=ad-b sign=0");
		ad.startAnimation();
		// The carousel alternates the two views, so one is visible while the other is invisible:
		// first ad-a, then ad-b.
		waitFor(() -> ad.iconViews[0].getVisibility() == View.VISIBLE && ad.iconViews[1].getVisibility() == View.INVISIBLE);
		waitFor(() -> ad.iconViews[1].getVisibility() == View.VISIBLE && ad.iconViews[0].getVisibility() == View.INVISIBLE);

		// ad-b's opcode 2 opens its page
		ad.iconViews[1].performClick();
		assertEquals("http://www.ads-server.example/b.html", shadowOf(host).getNextStartedActivity().getDataString());
		waitForStatistics("id=1001 type=icon title=ad-b sign=1");
		// Ends the carousel and drops the bitmaps before the next load.
		ad.recyleBitMap();

		// an icon whose image is not cached leaves its place empty, and the next one keeps its own
		AdUtils.getStorageFile(host, AdAssets.storageDir + "data/", "dialog_a.png").delete();
		ad.loadRequest("1001", "icon");
		ad.getView("1001", "icon");
		assertEquals(colourOf("dialog_b"), colour(ad.iconViews[1]));
	}

	@Test
	public void imageDialogShowsRotatesRecordsAndCloses() throws Exception {
		Activity host = host();
		// No loadRequest is made here, so showImageDialogAd loads the config itself.
		ManageAD ad = new ManageAD();
		ad.init(host);
		// not before its images are cached
		ad.showImageDialogAd("1001");
		// bannerViews being set shows that the first call has finished. No dialog appears while
		// its images are missing.
		waitFor(() -> ad.bannerViews != null);
		assertNull(ShadowDialog.getLatestDialog());
		runNextService(host);
		ad.showImageDialogAd("1001");
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

		// The dialog keeps its views in bannerViews, and they show dialog images: view 0 shows
		// dialog_a.
		assertEquals(2, ad.bannerViews.length);
		assertEquals(colourOf("dialog_a"), colour(ad.bannerViews[0]));
		waitForStatistics("id=1001 type=dialog title=ad-a sign=0", "id=1001 type=dialog title=ad-b sign=0");
		waitFor(() -> ad.bannerViews[0].getVisibility() == View.VISIBLE);
		waitFor(() -> ad.bannerViews[1].getVisibility() == View.VISIBLE);

		// ad-a's opcode 1 downloads its apk
		ad.bannerViews[0].performClick();
		// Opcode 1 starts a download service whose appName extra is the config's apk name.
		assertEquals("demo.apk", shadowOf(host.getApplication()).getNextStartedService().getStringExtra("appName"));
		waitForStatistics("id=1001 type=dialog title=ad-a sign=1");

		// shown again: the new carousel takes over and the first one ends
		Thread first = ad.dialogThread;
		ad.showImageDialogAd("1001");
		// The second call replaces dialogThread. The join with a timeout keeps the test from
		// hanging if the old thread never stops.
		waitFor(() -> ad.dialogThread != first);
		first.join(2000);
		assertFalse(first.isAlive());
		// the close icon closes the dialog and ends its carousel
		ViewGroup content = (ViewGroup) ad.bannerViews[0].getParent();
		// The close icon is the last child of the parent that holds the banner views.
		content.getChildAt(content.getChildCount() - 1).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ad.dialogThread.join(2000);
		assertFalse(ad.dialogThread.isAlive());
	}

	@Test
	public void fullAdShowsBannersAndHidesOnClose() throws Exception {
		Activity host = host();
		ManageAD ad = adWithImages(host);
		// beside a dialog ad, whose carousel runs at the same pace
		ad.showImageDialogAd("1001");
		ad.showFullAd("1001");
		// showFullAd attaches bannerContainer asynchronously, so having a parent means the
		// container has been added.
		waitFor(() -> ad.bannerContainer.getParent() != null);

		// The three children are two ad views plus the close view at index 2, which is clicked
		// below.
		assertEquals(3, ad.bannerContainer.getChildCount());
		// The full-screen ad keeps its views in dialogViews, and they show banner images: view 1
		// is banner_b.
		assertEquals(colourOf("banner_b"), colour(ad.dialogViews[1]));
		waitForStatistics("id=1001 type=fullscreen title=ad-a sign=0", "id=1001 type=fullscreen title=ad-b sign=0");
		waitFor(() -> ad.dialogViews[0].getVisibility() == View.VISIBLE);
		waitFor(() -> ad.dialogViews[1].getVisibility() == View.VISIBLE);

		ad.dialogViews[1].performClick();
		assertEquals("http://www.ads-server.example/b.html", shadowOf(host).getNextStartedActivity().getDataString());
		waitForStatistics("id=1001 type=fullscreen title=ad-b sign=1");
		ad.bannerContainer.getChildAt(2).performClick();
		// Closing hides the container with GONE rather than removing it, and it ends bannerThread.
		assertEquals(View.GONE, ad.bannerContainer.getVisibility());
		ad.bannerThread.join(2000);
		assertFalse(ad.bannerThread.isAlive());
	}

	@Test
	public void carouselsKeepTheirPaceWhenCheckTimeIsNoNumber() throws Exception {
		Activity host = host();
		ManageAD ad = adWithImages(host);
		File cache = configCache(host);
		// An empty checkTime cannot be read as a number, yet every carousel must still pause
		// between flips.
		FileCodec.writeEncoded(cache, FileCodec.readDecoded(cache).replace("\"checkTime\": \"1\"", "\"checkTime\": \"\""));
		ad.showImageDialogAd("1001");
		ad.showFullAd("1001");
		waitFor(() -> ad.dialogThread != null && ad.bannerThread != null);
		ad.getView("1001", "icon");
		ad.startAnimation();
		Thread.sleep(500);

		for (Thread carousel : new Thread[] { iconCarousel(ad), ad.dialogThread, ad.bannerThread }) {
			// After half a second, each carousel should be in TIMED_WAITING, meaning it is inside
			// a timed sleep or wait. It should not be running flat out or have ended.
			assertEquals(Thread.State.TIMED_WAITING, carousel.getState());
		}
		ad.recyleBitMap();
	}

	@Test
	public void iconViewClickRunsTheFullAdOrToastsOffline() throws Exception {
		Activity host = host();
		ManageAD ad = new ManageAD();
		ad.init(host);
		// before the configuration, and before its image is cached
		assertNotNull(ad.getIconView("1001", "fullscreen"));
		ad.loadRequest("1001", "fullscreen");
		assertNotNull(ad.getIconView("1001", "fullscreen"));
		runNextService(host);
		ad.loadRequest("1001", "fullscreen");
		ImageView icon = ad.getIconView("1001", "fullscreen");
		assertEquals(colourOf("icon_a"), colour(icon));

		// The click acts on ad-a, whose opcode 1 starts the apk download.
		icon.performClick();
		assertEquals("demo.apk", shadowOf(host.getApplication()).getNextStartedService().getStringExtra("appName"));
		waitForStatistics("id=1001 type=fullscreen title=ad-a sign=1");

		offline(host);
		icon.performClick();
		// Offline, the click shows this toast text and starts no download.
		assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.getApplication()).getNextStartedService());
	}

	@Test
	public void doLogicActsByOpcode() throws Exception {
		Activity host = host();
		ManageAD ad = loadedAd(host, "exit");
		// Clears the services started by the load, so the checks below see only what doLogic
		// starts.
		shadowOf(host.getApplication()).clearStartedServices();

		// ad-c goes to the market page of com.example.demo.
		ad.doLogic("exit", "dialog", "ad-c");
		assertEquals("market://details?id=com.example.demo", shadowOf(host).getNextStartedActivity().getDataString());
		waitForStatistics("id=exit type=dialog title=ad-c sign=1");

		// opcode 3: download while not installed, launch once installed
		ad.doLogic("exit", "dialog", "ad-d");
		// Type 1 is the apk download, unlike type 0 for images.
		assertEquals(1, shadowOf(host.getApplication()).getNextStartedService().getIntExtra("type", -1));
		installDemoApp(host);
		ad.doLogic("exit", "dialog", "ad-d");
		assertEquals("com.example.demo.Main", shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(host.getApplication()).getNextStartedService());
	}

	@Test
	public void recordCountPostsTheStatistics() throws Exception {
		ManageAD ad = new ManageAD();
		ad.init(host());
		// Posts synchronously: the line is already recorded when the call returns, so the assert
		// does not wait.
		ad.recordCount("1001", "banner", "ad-b", 1);
		// with the city of this machine's address from the IP lookup's table
		assertTrue(AdServer.statics.contains("id=1001 type=banner title=ad-b sign=1 city=Loopback"));
	}

	@Test
	public void recyleBitMapRecyclesDropsViewsAndStopsEveryCarousel() throws Exception {
		Activity host = host();
		ManageAD ad = adWithImages(host);
		ad.showImageDialogAd("1001");
		ad.showFullAd("1001");
		waitFor(() -> ad.dialogThread != null && ad.bannerThread != null);
		ad.loadRequest("1001", "icon");
		ad.getView("1001", "icon");
		ad.startAnimation();
		// iconBitmaps is static and so shared by every ManageAD. One bitmap is kept here so the
		// test can check that it is recycled.
		Bitmap icon = ManageAD.iconBitmaps.get(0);

		ad.recyleBitMap();
		assertTrue(icon.isRecycled());
		assertTrue(ManageAD.iconBitmaps.isEmpty());
		// The views are set to null, not just hidden.
		assertNull(ad.iconViews[0]);
		assertNull(ad.bannerViews[0]);
		for (Thread carousel : new Thread[] { iconCarousel(ad), ad.dialogThread, ad.bannerThread }) {
			carousel.join(2000);
			assertFalse(carousel.isAlive());
		}
		// no rotation reaches the dropped views
		shadowOf(Looper.getMainLooper()).idle();
	}
}
