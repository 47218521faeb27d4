/*
 * Base class for the SDK's Robolectric tests. Before each test it makes sure the local ad server
 * is running, clears its recorded statistics, mounts external storage, deletes the SDK's storage
 * directory and empties ManageAD's static bitmap caches. Its helpers create hosts and loaded
 * ManageADs, read image colours, install a demo app, idle the main looper until a condition holds
 * and run queued LogicService starts to completion.
 */
package com.rensalor.dy.myad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.rensalor.dy.ad.AdAssets;
import com.rensalor.st.myad.service.LogicService;

import adserver.AdServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** The host's part: the stand-in server, a fresh SD card and the services the SDK starts. */
public abstract class AdTestSupport {
	/**
	 * Static, so the server starts once per JVM and is shared by all test classes; tests that need
	 * HttpServer cast it.
	 */
	static Object server;

	@Before
	public void setUpHost() throws Exception {
		if (server == null) {
			server = AdServer.start(new File("stubs/server/data"));
		}
		AdServer.statics.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		delete(new File(AdAssets.storageDir));
		// a fresh process: no bitmaps that an earlier test loaded
		ManageAD.iconBitmaps.clear();
		ManageAD.bannerBitmaps.clear();
		// fullAdBitmaps is reached by reflection because it cannot be accessed from here; clearing
		// all three caches keeps bitmaps from one test out of the next.
		Field fullAdBitmaps = ManageAD.class.getDeclaredField("fullAdBitmaps");
		fullAdBitmaps.setAccessible(true);
		((List<?>) fullAdBitmaps.get(null)).clear();
	}

	static void delete(File file) {
		// listFiles returns null for a plain file or a missing path, so the recursion stops there
		// and only the node itself is deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	static Activity host() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A ManageAD of the host with the configuration of that ad id loaded. */
	static ManageAD loadedAd(Activity host, String id) {
		ManageAD ad = new ManageAD();
		ad.init(host);
		ad.loadRequest(id, "dialog");
		return ad;
	}

	/** The colour of the image a view shows; each of the stand-in server's images is one colour. */
	static int colour(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
	}

	static int colourOf(String image) {
		return BitmapFactory.decodeFile("stubs/server/data/img/" + image + ".png").getPixel(0, 0);
	}

	/** Installs com.example.demo with a launcher activity. */
	static void installDemoApp(Activity host) {
		PackageInfo demo = new PackageInfo();
		demo.packageName = "com.example.demo";
		shadowOf(host.getPackageManager()).installPackage(demo);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.demo";
		launcher.activityInfo.name = "com.example.demo.Main";
		// The launcher entry lets a launch-intent lookup for the package succeed.
		shadowOf(host.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.demo"), launcher);
	}

	/** Idles the main looper until the condition holds (10 s at most). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The looper is idled before every check, so pending main-thread work runs even when
			// the condition already holds.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Fails the test after 10 s instead of hanging.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Runs the next service the SDK started, as Android would, until it stops itself. */
	static Service runNextService(Activity host) throws Exception {
		// Takes the next queued service start; a test that needs a particular one clears the queue
		// before triggering it.
		Intent intent = shadowOf(host.getApplication()).getNextStartedService();
		// startCommand runs onStartCommand with flags 0 and start id 1, which starts the worker
		// thread that later calls stopSelf.
		final Service service = Robolectric.buildService(LogicService.class, intent).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}
}
