/*
 * Static helpers for the ad code: they look up resource ids by reflection, build the Intent that
 * answers an ad click, place cached files on external storage or in the app's files directory
 * depending on the mount state, and wrap SharedPreferences reads and writes. buildAdIntent ties
 * these together for downloads. It compares a cached APK's length with the size saved under its
 * name in "download_config" and opens the installer only when the two match. Otherwise it hands
 * the download to LogicService. Boolean settings go to ServiceSwitchStore while storage is mounted
 * and to the "service" preferences otherwise, so a change in mount state makes reads come from the
 * other store.
 */
package com.rensalor.dy.ad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.rensalor.appstate.ConfigStrings;
import com.rensalor.appstate.IntentState;
import com.rensalor.dy.myad.OutterAD;
import com.rensalor.st.myad.service.LogicService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * 工具类
 */
public final class AdUtils {

	// ************************************************************
	// Resource
	// ************************************************************

	public static int getResId(String packageName, String resClass, String name) {

		// Stays 0 when the R class or field is missing, so callers get 0 rather than an exception;
		// for example ("com.x", "drawable", "icon") loads com.x.R$drawable and reads its field
		// icon.
		int resId = 0;
		try {
			Class<?> clazz = Class.forName(packageName + ".R$" + resClass);
			Field f = clazz.getField(name);
			// R fields are static, so the object passed to getInt is not used for the read.
			resId = f.getInt(clazz);

		} catch (Exception e) {
			Logger.logMessage(1, "缺少" + name + "文件!");
			e.printStackTrace();
		}

		return resId;
	}

	// ************************************************************
	// Ad Intent
	// ************************************************************
	/**
	 * 处理intent
	 */
	public static IntentState buildAdIntent(Context context, ConfigStrings configStrings, int type) {

		// The type picks the action: 0 opens a market: URI, 1 installs a cached APK or delegates
		// its download, 2 views a web URL, and 3 launches an installed package; any other value
		// returns a null intent with enabled false.
		IntentState intentState = new IntentState();

		String adVersion = configStrings.getAdVersion();
		String imageName = configStrings.getImageName();

		boolean isUseSelfHandle = false;
		Intent returnIntent = null;
		//根据广告的index将广告分类,然后做不同的广告处理
		switch (type) {
		case 0: {
			Uri marketPkg = Uri.parse("market://" + configStrings.getMarketCmd());
			returnIntent = new Intent(Intent.ACTION_VIEW, marketPkg);

			break;
		}
		case 1: {
			String apkName = configStrings.getApkName();
			String downloadUrl = configStrings.getApkUrl();

			File file;
			if (AdUtils.isSdCardMounted()) {
				// With external storage mounted, the APK is looked up in the data folder under
				// AdAssets.storageDir.
				file = new File(AdAssets.storageDir + "data" + File.separator + apkName);
			} else {
				String cacheStr = context.getFilesDir().getAbsolutePath();
				file = new File(cacheStr + apkName);
			}
			isUseSelfHandle = false;
			if (file != null && file.exists()) {
				long currentSize = file.length();

				// getLongPref returns 0 when no size was saved under this name, so only a
				// zero-length file matches in that case.
				long localSize = AdUtils.getLongPref(context, "download_config", apkName);

				// Equal lengths count as a finished download: a 1048576-byte file with 1048576
				// stored opens the package installer, while a shorter partial file falls through
				// to the service.
				if (currentSize == localSize) {
					returnIntent = new Intent();
					returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					returnIntent.setAction(Intent.ACTION_VIEW);
					returnIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					isUseSelfHandle = true;
				}
			}
			// 本地没有apk，交给LogicService处理
			if (isUseSelfHandle == false) {
				returnIntent = new Intent(context, LogicService.class);
				Bundle bundle = new Bundle();
				bundle.putString("appName", apkName);
				bundle.putString("downloadUrl", downloadUrl);
				bundle.putString("packageName", context.getPackageName());
				bundle.putString("adVersion", adVersion);
				bundle.putInt("type", 1);
				returnIntent.putExtras(bundle);
			}
			break;
		}
		case 2: { // 访问新的网页
			Uri marketPkg = Uri.parse(configStrings.getUrl());
			returnIntent = new Intent(Intent.ACTION_VIEW, marketPkg);// 用与打开新的网页
			break;
		}
		case 3: {// 打开指定的Package

			try {
				// The package to launch is taken from the config's image name value.
				returnIntent = context.getPackageManager().getLaunchIntentForPackage(imageName);
				if (returnIntent == null) {// 表示本地没有该应用
					// With no launch intent for that package, the app's own OutterAD screen is
					// started instead.
					returnIntent = new Intent(context, OutterAD.class);// 启动自己的第三方广告界面
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		}
		}
		// 返回的结果为intent和是否自己处理的状态
		intentState.setIntent(returnIntent);
		// true -- 自己处理
		// false -- 系统处理
		intentState.setEnabled(isUseSelfHandle);

		// enabled is true only in the cached-APK install case.
		return intentState;
	}

	// ************************************************************
	// File
	// ************************************************************

	public static File getFileName(Context context, String cacheDir, String fileName) {

		// Names without ".apk" are turned into a cache name by toCacheFileName, which hashes them
		// with FileCodec.md5Hex and adds an extension; APK names are kept as given.
		if (!fileName.contains(".apk")) {
			fileName = toCacheFileName(fileName);
		}

		File file;
		if (AdUtils.isSdCardMounted()) {
			// cacheDir is joined to the name with no separator, so it must end with one.
			file = new File(cacheDir + fileName);
		} else {
			String cacheStr = context.getFilesDir().getAbsolutePath();
			file = new File(cacheStr + fileName);
		}
		return file;
	}

	public static String getFileName(String fullFileName) {

		// Keeps everything after the last '/', so "a/b/c.apk" gives "c.apk"; a string with no '/'
		// comes back whole because lastIndexOf returns -1.
		String fileName = fullFileName.substring(fullFileName.lastIndexOf("/") + 1);

		return fileName;
	}

	public static void putLongPref(Context ctx, String prefName, String key, long value) {
		SharedPreferences sharedPref = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		Editor editor = sharedPref.edit();
		editor.putLong(key, value);
		// commit writes synchronously, so the value is stored before the method returns.
		editor.commit();
	}

	public static void putBooleanPref(Context ctx, String prefName, String key, boolean value) {
		SharedPreferences sharedPref = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		Editor editor = sharedPref.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void saveBooleanSetting(Context ctx, String key, boolean value) {
		if (AdUtils.isSdCardMounted()) {
			ServiceSwitchStore.setSwitch(key, value);
		} else {
			AdUtils.putBooleanPref(ctx, "service", key, value);
		}
	}

	public static boolean isSdCardMounted() {
		String extDir = Environment.getExternalStorageState();
		// Any state other than MEDIA_MOUNTED, including read-only, counts as not mounted.
		if (!extDir.equals(Environment.MEDIA_MOUNTED)) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isNetworkConnected(Context ctx) {
		ConnectivityManager mConnectivity = (ConnectivityManager) ctx.getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);

		// 网络不可用
		if (mConnectivity == null) {
			return false;
		}
		// 获取所有网络
		NetworkInfo[] info = mConnectivity.getAllNetworkInfo();

		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				// One network in the CONNECTED state is enough; networks that are still connecting
				// or are suspended do not count.
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isApkValid(Context context, String apkPath) {

		boolean isValid = false;
		try {
			PackageManager pm = context.getPackageManager();
			// Parses the file without installing it; a null result means the file is not a
			// readable package, such as an incomplete download.
			PackageInfo packInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
			if (packInfo != null)
				isValid = true;
		} catch (Exception e) {
			Logger.logMessage(1, "解析包出现问题");
			e.printStackTrace();
			isValid = false;
		}
		return isValid;
	}

	public static byte[] readStreamBytes(InputStream input) {
		byte[] result = null;
		if (input != null) {
			ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
			// Reads chunks of up to 256000 bytes until read returns 0 or -1.
			byte[] buf = new byte[256000];
			int size = 0;
			try {
				while ((size = input.read(buf)) > 0) {
					mByteArrayOutputStream.write(buf, 0, size);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// 读取中断: 数据不完整
				return null;
			} finally {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Reached only after a complete read, and the finally block has already closed the
			// input.
			result = mByteArrayOutputStream.toByteArray();

			try {
				mByteArrayOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 去掉前4个字节和最后1个字节, 不足5个字节时为空
			byte[] result_truncate = new byte[Math.max(result.length - 5, 0)];
			// For example, 10 bytes read give a 5-byte result copied from indices 4 to 8.
			for (int i = 4; i < result.length - 1; i++) {
				result_truncate[i - 4] = result[i];
			}
			result = result_truncate;
		}
		return result;
	}

	/*
	 * 当找不到bitmap时，表示没有缓存
	 */
	public static Bitmap loadCachedBitmap(String url) {
		// Stays null when the file is missing or cannot be decoded, and also when decoding runs
		// out of memory.
		Bitmap cacheBitmap = null;
		String storageName = "";
		try {
			if (AdUtils.isSdCardMounted()) {
				// The URL becomes a hashed name from toCacheFileName, which ends in ".jpg" for an
				// ordinary URL.
				storageName = toCacheFileName(url);
				storageName = AdAssets.storageDir + "data" + File.separator + storageName;
			} else {
				storageName = toCacheFileName(url);
				storageName = AdAssets.storageDir + "data" + File.separator + storageName;
			}

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			options.inJustDecodeBounds = false;
			// Decodes a subsampled bitmap, smaller than the original, to reduce memory use.
			options.inSampleSize = 3;

			cacheBitmap = BitmapFactory.decodeFile(storageName, options);

		} catch (OutOfMemoryError e) {
			Logger.logMessage(1, "检查SD卡是否正常");
			e.printStackTrace();
		}

		return cacheBitmap;
	}

	public static File getStorageFile(Context context, String cacheStr, String fileName) {

		if (!fileName.contains(".apk")) {
			fileName = toCacheFileName(fileName);
		}

		File file;
		if (AdUtils.isSdCardMounted()) {
			try {
				File f = new File(cacheStr);
				if (!f.exists()) {
					// Creates the cache directory and any missing parents before the file path is
					// built.
					f.mkdirs();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			file = new File(cacheStr + fileName);
		} else {
			String cacheFileString = context.getFilesDir().getAbsolutePath();
			// Without external storage, the file goes in the app's private files directory.
			file = new File(cacheFileString + fileName);

		}
		return file;
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean isInstall = false;
		PackageManager pm = context.getPackageManager();
		// GET_UNINSTALLED_PACKAGES also lists packages that were removed with their data kept, so
		// those count as installed.
		List<PackageInfo> installPackages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

		for (PackageInfo pInfo : installPackages) {
			// packageName must not be null, because equals is called on it.
			if (packageName.equals(pInfo.packageName)) {
				isInstall = true;
				break;
			}
		}
		return isInstall;
	}

	public static boolean getBooleanPref(Context context, String prefName, String key, boolean defValue) {
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defValue);
	}

	public static boolean getBooleanSetting(Context ctx, String key, boolean defValue) {
		boolean result = false;
		if (AdUtils.isSdCardMounted()) {
			// Reads from the same store that saveBooleanSetting writes to under the current mount
			// state.
			result = ServiceSwitchStore.getSwitch(key, defValue);
		} else {
			result = AdUtils.getBooleanPref(ctx, "service", key, defValue);
		}
		return result;
	}

	public static long getLongPref(Context context, String prefName, String key) {
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		// Missing keys give 0, which buildAdIntent compares with the file length.
		return prefs.getLong(key, 0);
	}

	private static String toCacheFileName(String fileName) {
		String result;

		// The two config names get ".bin" and "myadlib" gets ".jar"; every other name, such as an
		// image URL, gets ".jpg".
		if (fileName.equals("newlife_config") || fileName.equals("newlife_ad_info")) {
			result = FileCodec.md5Hex(fileName.getBytes()) + ".bin";
		} else if (fileName.equals("myadlib")) {
			result = FileCodec.md5Hex(fileName.getBytes()) + ".jar";
		} else {
			result = FileCodec.md5Hex(fileName.getBytes()) + ".jpg";
		}
		return result;
	}

	public static String getStringPref(Context context, String prefName, String key) {
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		// Missing keys return the literal "default" rather than null, so callers must check for
		// that string.
		return prefs.getString(key, "default");
	}

}
