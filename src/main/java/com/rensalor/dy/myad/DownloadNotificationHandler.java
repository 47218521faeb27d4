/*
 * Turns download messages into notification updates for ServiceAD. A message whose what equals an
 * id from the comma-separated "download_config" preference updates the shared notification's text,
 * progress bar, flags and intents, then posts it under that id. A what of 1 means finished: it
 * shows a toast, sets preferences, either opens the installer or deletes a bad file, then cancels
 * the notification and stops the service. A what of 0 only cancels and stops. The 1 and 0 cases
 * are tested on the first id that does not match what, then the loop breaks.
 */
package com.rensalor.dy.myad;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.rensalor.dy.ad.AdUtils;
import com.rensalor.dy.ad.Logger;
import com.rensalor.st.myad.broadcast.MyBroadCast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

@SuppressLint("HandlerLeak")
final class DownloadNotificationHandler extends Handler {
	private ServiceAD service;

	DownloadNotificationHandler(ServiceAD outerThis) {
		this.service = outerThis;
	}

	@SuppressWarnings("deprecation")//
	public final void handleMessage(Message msg) {
		// Every entry must be an integer, or parseInt below throws NumberFormatException.
		String[] adIds = AdUtils.getStringPref(service.context, "download_config", "adIDString").split(",");
		Bundle data = msg.getData();
		String fileName = data.getString("appName");
		String applicationID = data.getString("packageName");
		int progress = data.getInt("progress");
		int rate = data.getInt("readSize");
		// The flag defaults to true, so a message without it is treated as an active download.
		boolean isDownLoad = data.getBoolean("adIDs", true);

		for (int i = 0; i < adIds.length; i++) {
			int adID = Integer.parseInt(adIds[i]);
			if (msg.what == adID) {
				// All ids share one notification object, so its contentView and flags carry over
				// between downloads.
				RemoteViews contentView = service.notification.contentView;
				// View ids are looked up by name under applicationID.
				int rateId = AdUtils.getResId(applicationID, "id", "rate");
				int progressId = AdUtils.getResId(applicationID, "id", "progress");
				contentView.setTextViewText(AdUtils.getResId(applicationID, "id", "fileName"),
						"正在下载：" + fileName);
				if (isDownLoad) {
					double speed = 0.0;
					if (rate > 0) {
						DecimalFormat df = new DecimalFormat("########.00", DecimalFormatSymbols.getInstance(Locale.US));
						// Example: rate 2048 gives 2048 / 1024.0 * 8 = 16.0, formatted to "16.00"
						// and parsed back to 16.0. The US symbols keep the dot that parseDouble
						// needs.
						speed = Double.parseDouble(df.format(rate / 1024.0 * 8));
					}
					contentView.setTextViewText(rateId, speed + "Kb/s    " + progress + "%");
					contentView.setProgressBar(progressId, 100, progress, false);
					// While downloading, the notification cannot be cleared by the user.
					service.notification.flags = Notification.FLAG_NO_CLEAR;
					Intent intent = new Intent("CTRL_PAUSE");
					intent.putExtra("adID", msg.what);
					// The request code is the download id, so each download keeps its own
					// PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
					PendingIntent pauseIndent = PendingIntent.getBroadcast(service.context, msg.what, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					service.notification.contentIntent = pauseIndent;
					service.notificationManager.notify(msg.what, service.notification);
				} else {
					contentView.setTextViewText(rateId, "暂停下载" + "         " + progress + "%");
					contentView.setProgressBar(progressId, 100, progress, false);
					// When paused, the notification goes away once it is tapped.
					service.notification.flags = Notification.FLAG_AUTO_CANCEL;

					// 点击通知时发送暂停广播
					Intent intent = new Intent(service.context, MyBroadCast.class);
					intent.setAction("CTRL_PAUSE");
					intent.putExtra("adID", msg.what);
					PendingIntent pauseIndent = PendingIntent.getBroadcast(service.context, msg.what, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					service.notification.contentIntent = pauseIndent;
					// 删除通知时发送销毁广播
					Intent deleteIntent = new Intent(service.context, MyBroadCast.class);
					deleteIntent.setAction("CTRL_DESTROY");
					deleteIntent.putExtra("adID", msg.what);
					PendingIntent deleteIndent = PendingIntent.getBroadcast(service.context, msg.what, deleteIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					service.notification.deleteIntent = deleteIndent;
					service.notificationManager.notify(msg.what, service.notification);
				}
			} else if (msg.what == 1) {
				Toast.makeText(service.context, "下载完成", Toast.LENGTH_SHORT).show();
				// In the finish case arg1 carries the download id, used both as the preference key
				// and as the notification id.
				String id = String.valueOf(msg.arg1);
				AdUtils.putBooleanPref(service.context, "destory_download", id, true);
				AdUtils.saveBooleanSetting(service.context, "apk", false);

				if (AdUtils.isApkValid(service.context, service.dataFile.getAbsolutePath())) {
					// 打开安装界面
					Context context = service.context;
					File file = service.dataFile;
					Intent installIntent = new Intent();
					// NEW_TASK is required when starting an activity from a context that is not an
					// Activity.
					installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					installIntent.setAction(Intent.ACTION_VIEW);
					installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					context.startActivity(installIntent);
				} else {
					service.dataFile.delete();
					Logger.logWithTag(1, "PaymentMyAD", "Apk包损坏!");
				}

				service.notificationManager.cancel(msg.arg1);
				service.service.stopSelf();
				// The break stops the loop, so the finish steps run only once per message.
				break;
			} else if (msg.what == 0) {
				service.notificationManager.cancel(msg.arg1);
				service.service.stopSelf();
				break;
			}
		}
	}
}
