/*
 * Walks the host app through the SDK end to end under Robolectric, printing each step instead of
 * asserting. It starts HostActivity twice: the first start lets the SDK load its configuration and
 * run its image service, and the second shows the cached ads, whose visibility is sampled once a
 * second. It then clicks the icon to start an apk download, opens the OutterAD screen, and
 * destroys the host to count carousel threads still running. runServices plays Android's part by
 * executing each LogicService start the SDK queued. The ad server must be reachable.
 */
package com.rensalor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensalor.appstate.ConfigStrings;
import com.rensalor.dy.ad.AdUtils;
import com.rensalor.dy.myad.OutterAD;
import com.rensalor.st.myad.service.LogicService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The host's part of the example, played by Robolectric: it starts HostActivity, runs the services the
 * SDK starts and idles the main looper, printing what came back. Needs the stand-in ad server running.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws Exception {
		// External storage is marked mounted so the SDK can write its cache under its storage
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.out.println("== first start: the SDK loads its ads and fetches their images");
		Robolectric.buildActivity(HostActivity.class).setup();
		// The first start only queues the image service; running it here fills the cache that the
		// second start reads from.
		runServices();

		System.out.println("== second start: the ads show");
		ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
		HostActivity host = controller.get();
		// The dialog may appear only after background work posts to the main looper, so the main
		// looper is idled until a dialog is showing.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The image lists are collected once and keep pointing at the same views, so later
		// visibility reads show the carousel's changes.
		List<ImageView> dialogImages = images(dialog.getWindow().getDecorView());
		ViewGroup content = host.findViewById(android.R.id.content);
		waitFor(() -> content.getChildCount() > 0);
		List<ImageView> topImages = images(content);
		List<ImageView> iconImages = images(host.showIcons());
		System.out.println("([#] shown, [ ] hidden; the dialog's and top ad's last image is their close icon)");
		// Each pass sleeps a real second and then idles the main looper, so messages the carousel
		// threads posted are handled before the next sample.
		for (int second = 0; second < 3; second++) {
			System.out.println("dialog ad " + visible(dialogImages) + "  top ad " + visible(topImages) + "  icons "
					+ visible(iconImages));
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
		}

		System.out.println("== a click on the single ad icon (its opcode 1: download the apk)");
		// The click starts the apk service, which runServices then executes and reports on.
		host.ad.getIconView(HostActivity.AD_ID, "icon").performClick();
		runServices();

		System.out.println("== the outer ad screen, from AdUtils.buildAdIntent for a type-3 ad not installed");
		ConfigStrings item = new ConfigStrings();
		item.setImageName("com.example.demo");
		// The intent is built for type 3 with the item's image name set to a package name;
		// printing it shows where it leads.
		Intent outer = AdUtils.buildAdIntent(host, item, 3).getIntent();
		System.out.println("intent: " + outer);
		// As with the host, the first build triggers loading and any services, and the second
		// build shows the result.
		Robolectric.buildActivity(OutterAD.class, outer).setup();
		runServices();
		Activity screen = Robolectric.buildActivity(OutterAD.class, outer).setup().get();
		ViewGroup screenContent = screen.findViewById(android.R.id.content);
		waitFor(() -> screenContent.getChildCount() > 0);
		List<ImageView> banners = images(screenContent);
		// The full-screen ad and its close icon are separate windows added through the window
		// manager, so they are counted there and not in the content view. distinct drops repeated
		// entries, and the context check keeps only this screen's views.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews();
		System.out.println("outer screen full-screen ad and close icon windows: "
				+ windows.stream().distinct().filter(window -> window instanceof ImageView && window.getContext() == screen).count());
		for (int second = 0; second < 3; second++) {
			System.out.println("outer screen banner " + visible(banners));
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("== the host closes: its onDestroy calls recyleBitMap, and no carousel turns on");
		controller.pause().stop().destroy();
		// 2.5 s is longer than the rotation thread's default 2-second interval, so a carousel that
		// was still running would have ticked by now.
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		// Threads are matched by a class name ending in one of the three carousel thread names.
		System.out.println("its carousel threads still running: " + Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getClass().getName().matches(".*(DialogCarousel|TopCarousel|ManageRotate)Thread")).count());
		System.out.println("(the stand-in server's console shows the displays and clicks it recorded)");
	}

	/**
	 * Collects, depth-first in child order, the ImageViews that have a drawable; an ImageView
	 * without one is left out.
	 */
	static List<ImageView> images(View view) {
		List<ImageView> images = new ArrayList<ImageView>();
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			images.add((ImageView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				images.addAll(images(((ViewGroup) view).getChildAt(i)));
			}
		}
		return images;
	}

	/**
	 * One mark per image: three images with only the second visible give "[ ][#][ ]".
	 */
	static String visible(List<ImageView> images) {
		StringBuilder shown = new StringBuilder();
		for (ImageView image : images) {
			shown.append(image.getVisibility() == View.VISIBLE ? "[#]" : "[ ]");
		}
		return shown.toString();
	}

	/**
	 * Unlike AdTestSupport.waitFor this has no time limit. It checks first, then idles and sleeps
	 * 20 ms, and loops forever if the condition never holds.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		while (!condition.call()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Runs each service the SDK started, as Android would, printing its notification and the activities it starts. */
	static void runServices() throws Exception {
		// The unstarted Activity only supplies the Application, whose shadow records started
		// services and activities, and a NotificationManager.
		Activity any = Robolectric.buildActivity(Activity.class).get();
		// Blocks until at least one service start has been queued, then drains the queue.
		waitFor(() -> shadowOf(any.getApplication()).peekNextStartedService() != null);
		Intent intent;
		while ((intent = shadowOf(any.getApplication()).getNextStartedService()) != null) {
			System.out.println("service: " + intent + " type " + intent.getIntExtra("type", 0));
			// create and startCommand run onStartCommand, which starts the worker thread; the loop
			// below waits until that thread calls stopSelf.
			LogicService service = Robolectric.buildService(LogicService.class, intent).create().startCommand(0, 1).get();
			NotificationManager manager = (NotificationManager) any.getSystemService(Context.NOTIFICATION_SERVICE);
			String last = "";
			while (!shadowOf(service).isStoppedBySelf()) {
				Thread.sleep(20);
				// Main-looper tasks run one at a time so every notification update can be read
				// before the next one replaces it.
				while (!shadowOf(Looper.getMainLooper()).isIdle()) {
					shadowOf(Looper.getMainLooper()).runOneTask();
					for (Notification notification : shadowOf(manager).getAllNotifications()) {
						// The notification's RemoteViews are inflated into a throwaway parent to
						// read the text of its rate view, and only changed text is printed.
						View shown = notification.contentView.apply(any, new FrameLayout(any));
						String text = ((TextView) shown.findViewById(AdUtils.getResId(any.getPackageName(), "id", "rate"))).getText().toString();
						if (!text.equals(last)) {
							System.out.println("notification: " + (last = text));
						}
					}
				}
			}
			Intent started;
			// Activities started during the service, such as an installer intent, are printed and
			// removed from the queue.
			while ((started = shadowOf(any.getApplication()).getNextStartedActivity()) != null) {
				System.out.println("started: " + started.getAction() + " " + started.getDataString() + " " + started.getType());
			}
		}
	}
}
