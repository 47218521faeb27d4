/*
 * Worker thread that LogicService creates for each start command; the intent's type extra picks
 * the job, with 0 or a missing extra meaning images and anything else meaning an apk. Images are
 * downloaded one by one into the SDK's data directory, and the service then stops itself. The apk
 * download registers a random id and polls the per-id pause and cancel flags that MyBroadCast
 * toggles. It reports progress, completion or cancellation as messages to
 * DownloadNotificationHandler, which receives this object with its notification fields.
 */
package com.rensalor.dy.myad;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.rensalor.dy.ad.AdAssets;
import com.rensalor.dy.ad.AdUtils;
import com.rensalor.dy.ad.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

/**
 * LogicService 每次启动的下载: type 0 广告图片, type 1 广告 apk (带通知)
 */
public final class ServiceAD extends Thread {
	Context context;
	Service service;
	Notification notification;
	NotificationManager notificationManager;
	File dataFile;
	private final Intent intent;
	private final Handler handler;

	public ServiceAD(Service service, Intent intent) {
		this.service = service;
		this.context = service;
		this.intent = intent;
		this.notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		this.handler = new DownloadNotificationHandler(this);
	}

	public final void run() {
		if (intent.getIntExtra("type", 0) == 0) {
			downloadImages();
		} else {
			downloadApk();
		}
	}

	private void downloadImages() {
		ArrayList<String> urls = intent.getStringArrayListExtra("imageName_list");
		for (int i = 0; i < urls.size(); i++) {
			String fileName = AdUtils.getFileName(urls.get(i));
			try {
				// A failed request throws before the output file is opened, so a missing image
				// leaves no file; the error is logged and the next URL is tried.
				HttpURLConnection conn = (HttpURLConnection) new URL(urls.get(i)).openConnection();
				InputStream in = conn.getInputStream();
				File file = AdUtils.getStorageFile(context, AdAssets.storageDir + "data" + File.separator, fileName);
				FileOutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				int n = 0;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				out.close();
				in.close();
				// The length is stored under the file's name only after the copy has finished, so
				// a copy that failed partway gets no entry.
				AdUtils.putLongPref(context, "download_config", fileName, file.length());
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logMessage(1, "下载图片失败: " + urls.get(i));
			}
		}
		// Cleared after all URLs, whether or not each one succeeded.
		AdUtils.saveBooleanSetting(context, "image", false);
		service.stopSelf();
	}

	private void downloadApk() {
		String appName = intent.getStringExtra("appName");
		String packageName = intent.getStringExtra("packageName");
		// Ids range from 2 to 10001, so they never equal the codes 0 and 1 that the final message
		// also carries as what.
		int adID = new Random().nextInt(10000) + 2;
		String id = String.valueOf(adID);
		String ids = AdUtils.getStringPref(context, "download_config", "adIDString");
		// The id is appended to a comma list, where the stored value "default" means no ids yet:
		// "default" becomes "57", then "57,903".
		context.getSharedPreferences("download_config", Context.MODE_PRIVATE).edit()
				.putString("adIDString", ids.equals("default") ? id : ids + "," + id).commit();
		// Both flags start false under this id; MyBroadCast flips them through the adID extra it
		// receives.
		AdUtils.putBooleanPref(context, "destory_download", id, false);
		AdUtils.putBooleanPref(context, "pause_download", id, false);
		AdUtils.saveBooleanSetting(context, "apk", true);
		notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.contentView = new RemoteViews(packageName,
				AdUtils.getResId(packageName, "layout", "download_notification"));
		// The apk is saved under its app name in the same data directory as the images.
		dataFile = AdUtils.getStorageFile(context, AdAssets.storageDir + "data" + File.separator, appName);

		boolean complete = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(intent.getStringExtra("downloadUrl")).openConnection();
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(dataFile);
			byte[] buf = new byte[8192];
			int n = 0;
			int readSize = 0;
			int done = 0;
			long lastTime = 0;
			boolean paused = false;
			// 每秒或暂停/继续时通知进度, 取消时结束
			while (!AdUtils.getBooleanPref(context, "destory_download", id, false)) {
				boolean pause = AdUtils.getBooleanPref(context, "pause_download", id, false);
				// A report goes out on the first pass (lastTime is 0), whenever the pause flag
				// changes, and once at least a second has passed since the previous report.
				if (pause != paused || System.currentTimeMillis() - lastTime >= 1000) {
					// The share is computed in long: 30,000,000 of 100,000,000 bytes gives
					// 3,000,000,000 / 100,000,000 = 30, whereas int arithmetic would overflow once
					// about 21.5 MB had been read.
					sendProgress(adID, appName, packageName, (int) (done * 100L / total), readSize, !pause);
					paused = pause;
					// readSize counts the bytes read since the last report.
					readSize = 0;
					lastTime = System.currentTimeMillis();
				}
				if (pause) {
					// While paused nothing is read, and the loop polls both flags every 200 ms.
					Thread.sleep(200);
				} else if ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					readSize += n;
				} else {
					// Only the end of the stream counts as complete; cancelling leaves the loop
					// with complete still false.
					complete = true;
					break;
				}
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logMessage(1, "下载失败: " + appName);
		}
		// A finished download sends a final 100 % report and records its size; a cancelled or
		// failed one deletes the partial file and clears the apk setting.
		if (complete) {
			sendProgress(adID, appName, packageName, 100, 0, true);
			AdUtils.putLongPref(context, "download_config", appName, dataFile.length());
		} else {
			dataFile.delete();
			AdUtils.saveBooleanSetting(context, "apk", false);
		}
		// 1 表示下载完成, 0 表示下载结束
		Message msg = handler.obtainMessage(complete ? 1 : 0);
		msg.arg1 = adID;
		handler.sendMessage(msg);
	}

	private void sendProgress(int adID, String appName, String packageName, int progress, int readSize,
			boolean downloading) {
		// "adIDs" holds whether the download is running (true) or paused (false), not an id.
		Bundle data = new Bundle();
		data.putString("appName", appName);
		data.putString("packageName", packageName);
		data.putInt("progress", progress);
		data.putInt("readSize", readSize);
		data.putBoolean("adIDs", downloading);
		// Progress messages use the download's id as what, which keeps each download's reports
		// apart.
		Message msg = handler.obtainMessage(adID);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
