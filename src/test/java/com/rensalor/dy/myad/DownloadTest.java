/*
 * Tests the download path through LogicService and ServiceAD against the local ad server: image
 * caching, apk download with installer launch, installing a complete file without downloading it,
 * and the notification's pause, resume, cancel and progress behaviour. Slow and large responses
 * come from temporary contexts registered on the shared HttpServer. They are removed in finally
 * blocks because HttpServer refuses to register a path that already exists, so later tests can
 * register them again.
 */
package com.rensalor.dy.myad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rensalor.dy.ad.AdAssets;
import com.rensalor.dy.ad.AdInstaller;
import com.rensalor.dy.ad.AdUtils;
import com.rensalor.myad.R;
import com.rensalor.st.myad.service.LogicService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AdTestSupport {
	/**
	 * Where ServiceAD saves an apk named demo.apk.
	 */
	static final File APK = new File(AdAssets.storageDir + "data/demo.apk");

	@Test
	public void imageServiceCachesEachImageAndSkipsAMissingOne() throws Exception {
		Activity host = host();
		// Set first so the later check shows the service cleared it; reading with a default of
		// true also fails if the setting were missing.
		AdUtils.saveBooleanSetting(host, "image", true);
		// none.png is not on the server, so the first URL fails and the second must still be
		// fetched.
		Intent intent = new Intent(host, LogicService.class).putExtra("type", 0).putStringArrayListExtra("imageName_list",
				new ArrayList<String>(Arrays.asList("http://www.ads-server.example/img/none.png",
						"http://www.ads-server.example/img/icon_a.png")));
		Service service = Robolectric.buildService(LogicService.class, intent).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());

		File icon = AdUtils.getStorageFile(host, AdAssets.storageDir + "data/", "icon_a.png");
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/img/icon_a.png").toPath()), Files.readAllBytes(icon.toPath()));
		assertEquals(icon.length(), AdUtils.getLongPref(host, "download_config", "icon_a.png"));
		// No file exists for the failed image, because the output file is opened only after the
		// connection succeeds.
		assertFalse(AdUtils.getStorageFile(host, AdAssets.storageDir + "data/", "none.png").exists());
		assertFalse(AdUtils.getBooleanSetting(host, "image", true));
		assertNotNull(AdUtils.loadCachedBitmap("icon_a.png"));
	}

	static Intent installIntent(Activity host) {
		// Consumes the next started activity and returns it only if it is a VIEW intent, the
		// installer launch.
		Intent started = shadowOf(host.getApplication()).getNextStartedActivity();
		return started != null && Intent.ACTION_VIEW.equals(started.getAction()) ? started : null;
	}

	@Test
	public void clickOnADownloadAdFetchesTheApkAndOpensTheInstaller() throws Exception {
		Activity host = host();
		ManageAD ad = loadedAd(host, "1001");
		// Drops starts queued while loading, so runNextService picks the one doLogic starts.
		shadowOf(host.getApplication()).clearStartedServices();
		ad.doLogic("1001", "dialog", "ad-a");
		runNextService(host);

		Intent install = installIntent(host);
		assertEquals(Uri.fromFile(APK), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// 450 bytes is the size of the server's demo.apk, and the same value must be recorded
		// under its name.
		assertEquals(450, APK.length());
		assertEquals(450, AdUtils.getLongPref(host, "download_config", "demo.apk"));
		// The progress notification is removed once the download finishes.
		assertEquals(0, notifications(host).size());
		assertFalse(AdUtils.getBooleanSetting(host, "apk", true));

		// complete now: opcode 1 installs without a second download
		ad.doLogic("1001", "dialog", "ad-a");
		assertNotNull(installIntent(host));
		assertNull(shadowOf(host.getApplication()).getNextStartedService());
	}

	@Test
	public void brokenApkIsDeleted() throws Exception {
		Activity host = host();
		AdInstaller installer = new AdInstaller();
		installer.setContext(host);
		installer.downloadAd("ad-x", "http://www.ads-server.example/apk/broken.apk", "broken.apk");
		runNextService(host);

		assertFalse(new File(AdAssets.storageDir + "data/broken.apk").exists());
		assertNull(installIntent(host));
	}

	@Test
	public void opcodeFourInstallsACompleteFileWithoutDownload() throws Exception {
		Activity host = host();
		ManageAD ad = loadedAd(host, "exit");
		shadowOf(host.getApplication()).clearStartedServices();
		// The apk is copied in beforehand, so ad-e of the exit configuration finds a complete file
		// and installs it directly.
		APK.getParentFile().mkdirs();
		Files.copy(new File("stubs/server/data/apk/demo.apk").toPath(), APK.toPath());

		ad.doLogic("exit", "dialog", "ad-e");
		assertEquals(Uri.fromFile(APK), installIntent(host).getData());
		assertNull(shadowOf(host.getApplication()).getNextStartedService());
	}

	static ShadowNotificationManager notifications(Activity host) {
		return shadowOf((NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * The URL of the context that serveSlowly registers.
	 */
	static final String SLOW = "http://www.ads-server.example/slow/demo.apk";

	/** Has the server send demo.apk at SLOW in small pieces over about 1.5 s. */
	static void serveSlowly() {
		((HttpServer) server).createContext("/slow/demo.apk", exchange -> {
			byte[] apk = Files.readAllBytes(new File("stubs/server/data/apk/demo.apk").toPath());
			exchange.sendResponseHeaders(200, apk.length);
			OutputStream out = exchange.getResponseBody();
			// 450 bytes in 30-byte pieces with 100 ms pauses make 15 pieces, about 1.5 s, long
			// enough to pause partway.
			for (int i = 0; i < apk.length; i += 30) {
				out.write(apk, i, Math.min(30, apk.length - i));
				out.flush();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			out.close();
		});
	}

	/** Starts the download of url as apkName, and waits for its notification. */
	static Service startDownload(Activity host, String url, String apkName) throws Exception {
		// Counting first lets a second download wait for its own notification; ServiceAD reports
		// on its first loop pass, so one appears promptly.
		int shown = notifications(host).size();
		AdInstaller installer = new AdInstaller();
		installer.setContext(host);
		installer.downloadAd("ad-a", url, apkName);
		Intent intent = shadowOf(host.getApplication()).getNextStartedService();
		// Unlike runNextService this does not wait for the service to stop, so the download is
		// still running when this returns.
		Service service = Robolectric.buildService(LogicService.class, intent).create().startCommand(0, 1).get();
		waitFor(() -> notifications(host).size() == shown + 1);
		return service;
	}

	static Notification tapToPause(Activity host) throws Exception {
		Notification notification = notifications(host).getAllNotifications().get(0);
		// A running download's notification carries exactly FLAG_NO_CLEAR; after the tap its flags
		// switch to exactly FLAG_AUTO_CANCEL, which the test treats as paused.
		assertEquals(Notification.FLAG_NO_CLEAR, notification.flags);
		notification.contentIntent.send();
		waitFor(() -> notification.flags == Notification.FLAG_AUTO_CANCEL);
		return notification;
	}

	@Test
	public void tappingTheNotificationPausesAndResumes() throws Exception {
		Activity host = host();
		serveSlowly();
		try {
			Service service = startDownload(host, SLOW, "demo.apk");
			Notification notification = tapToPause(host);
			// Two seconds paused is longer than the 1.5 s the whole file would take, so a file
			// under 450 bytes shows that reading stopped.
			Thread.sleep(2000);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertFalse(shadowOf(service).isStoppedBySelf());
			assertTrue(APK.length() < 450);

			// The second tap resumes the download, which then finishes and opens the installer.
			notification.contentIntent.send();
			waitFor(() -> shadowOf(service).isStoppedBySelf());
			assertEquals(Uri.fromFile(APK), installIntent(host).getData());
		} finally {
			((HttpServer) server).removeContext("/slow/demo.apk");
		}
	}

	@Test
	public void deletingAPausedNotificationCancels() throws Exception {
		Activity host = host();
		serveSlowly();
		try {
			Service service = startDownload(host, SLOW, "demo.apk");
			// The delete intent of the paused notification cancels the download.
			tapToPause(host).deleteIntent.send();
			waitFor(() -> shadowOf(service).isStoppedBySelf());

			// The partial file is gone, the notification is cleared and no installer is opened.
			assertFalse(APK.exists());
			assertEquals(0, notifications(host).size());
			assertNull(installIntent(host));
		} finally {
			((HttpServer) server).removeContext("/slow/demo.apk");
		}
	}

	@Test
	public void twoDownloadsKeepTheirOwnNotifications() throws Exception {
		Activity host = host();
		serveSlowly();
		try {
			Service first = startDownload(host, SLOW, "demo.apk");
			Notification firstShown = notifications(host).getAllNotifications().get(0);
			// Different file names and random ids give each download its own notification, found
			// here as the one that is not firstShown.
			Service second = startDownload(host, SLOW, "copy.apk");
			Notification secondShown = notifications(host).getAllNotifications().stream().filter(n -> n != firstShown).findFirst().get();

			// the first one's notification pauses the first download only, and neither service stops
			firstShown.contentIntent.send();
			waitFor(() -> firstShown.flags == Notification.FLAG_AUTO_CANCEL);
			// One second gives the second download time for another progress report, so a pause
			// that also reached it would show on secondShown.
			Thread.sleep(1000);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(Notification.FLAG_NO_CLEAR, secondShown.flags);
			assertFalse(shadowOf(first).isStoppedBySelf());

			// each finished download toasts and opens the installer once
			firstShown.contentIntent.send();
			waitFor(() -> shadowOf(first).isStoppedBySelf() && shadowOf(second).isStoppedBySelf());
			assertEquals(2, ShadowToast.shownToastCount());
			assertNotNull(installIntent(host));
			assertNotNull(installIntent(host));
			assertNull(installIntent(host));
		} finally {
			((HttpServer) server).removeContext("/slow/demo.apk");
		}
	}

	@Test
	public void theNotificationShowsTheShareOfALargeApk() throws Exception {
		Activity host = host();
		Locale locale = Locale.getDefault();
		// in a locale that writes the rate with a decimal comma
		Locale.setDefault(Locale.GERMANY);
		CountDownLatch end = new CountDownLatch(1);
		// 30 MB of a 100 MB apk, then a byte at a time until the test has looked
		((HttpServer) server).createContext("/big/demo.apk", exchange -> {
			// The declared 100,000,000 bytes become ServiceAD's total, so 30 MB read is 30 % by
			// its long arithmetic, which int arithmetic would have overflowed.
			exchange.sendResponseHeaders(200, 100000000);
			for (int i = 0; i < 30; i++) {
				exchange.getResponseBody().write(new byte[1000000]);
			}
			try {
				// Single bytes every 200 ms keep the connection open, so the download is still
				// running while the test reads the notification.
				while (!end.await(200, TimeUnit.MILLISECONDS)) {
					exchange.getResponseBody().write(0);
					exchange.getResponseBody().flush();
				}
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		try {
			Service service = startDownload(host, "http://www.ads-server.example/big/demo.apk", "demo.apk");
			// Waits until the rate text ends in " 30%" and the progress bar reads 30; in the
			// German locale this checks that the text still ends that way when decimals use a
			// comma.
			waitFor(() -> {
				View shown = notifications(host).getAllNotifications().get(0).contentView.apply(host, new FrameLayout(host));
				return ((TextView) shown.findViewById(R.id.rate)).getText().toString().endsWith(" 30%")
						&& ((ProgressBar) shown.findViewById(R.id.progress)).getProgress() == 30;
			});
			// Releasing the latch lets the server close the exchange, after which the service
			// stops itself.
			end.countDown();
			waitFor(() -> shadowOf(service).isStoppedBySelf());
		} finally {
			Locale.setDefault(locale);
			// Counting down again here frees the server thread even if the wait above failed.
			end.countDown();
			((HttpServer) server).removeContext("/big/demo.apk");
		}
	}
}
