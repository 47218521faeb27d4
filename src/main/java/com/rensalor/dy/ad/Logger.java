/*
 * Writes every message at error level and ignores the numeric logger argument; logMessage uses a
 * fixed tag, while logWithTag takes the caller's tag.
 */
package com.rensalor.dy.ad;

import android.util.Log;

/**
 * 日志工具类
 */
public final class Logger {

	public static void logMessage(int logger, String message) {
		Log.e("PaymentMyAd", message + "");
	}

	public static void logWithTag(int logger, String tag, String message) {
		Log.e(tag, message + "");
	}
}
