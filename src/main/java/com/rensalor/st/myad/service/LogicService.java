/*
 * A start-only service: each start command hands its intent to a new ServiceAD thread, and
 * START_NOT_STICKY keeps Android from recreating the service after it is killed.
 */
package com.rensalor.st.myad.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.rensalor.dy.myad.ServiceAD;

/**
 * 下载服务: type 0 下载广告图片, type 1 下载广告 apk
 */
public class LogicService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new ServiceAD(this, intent).start();
		return START_NOT_STICKY;
	}
}
