/*
 * Launches, downloads or installs the APK behind an ad, using a Context that must be set through
 * setContext before any other call. openOrDownload starts the package if it is installed and
 * otherwise calls downloadAd. downloadAd installs an existing file whose length matches a size
 * stored in preferences, and otherwise starts LogicService with the download details. installApk
 * opens the system installer for an existing file and otherwise falls back to downloadAd. Every
 * method catches and prints its exceptions, so callers never see a failure.
 */
package com.rensalor.dy.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.rensalor.st.myad.service.LogicService;

import java.io.File;
import java.util.List;

public final class AdInstaller {

	/**
	 * Null until setContext runs; every public method dereferences it, and the resulting exception
	 * is caught and printed.
	 */
	private Context context;
	
	public AdInstaller() {}
	
	public final void setContext(Activity context) {
		this.context = context;
	}
	
	public final void setContext(Context context) {
		this.context = context;
	}
	
	public final void openUrl(String url) {
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
			// Activity, such as an application or service context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 若下载未完成, 则开启服务下载; 若已下载完成, 直接安装
	 * @param adVer
	 * @param apkUrl
	 * @param apkName
	 */
	public final void downloadAd(String adVer, String apkUrl, String apkName) {
		try {
			// installApk builds the path by the same rule, so both methods look at the same file.
			File outputFile = null;
			if (AdUtils.isSdCardMounted()) {
				outputFile = new File(AdAssets.storageDir + "data" + File.separator + apkName);
			} else {
				outputFile = new File(context.getFilesDir().getAbsolutePath() + apkName);
			}
			if (outputFile.exists()) {
				// 判断下载文件的大小
				long fileSize = outputFile.length();
				// 读取上次保存的文件大小
				long expectSize = context.
						       getSharedPreferences("download_config", Context.MODE_PRIVATE)
						       .getLong(apkName, -1);
				// expectSize is -1 when nothing is stored under apkName, which never equals a file
				// length, so an unrecorded or partial file is downloaded again.
				if (fileSize == expectSize) {
					installApk(adVer, apkUrl, apkName);
					return;
				}
			}
			// 启动服务开始下载
			Intent intent = new Intent(context, LogicService.class);
			Bundle bundle = new Bundle();
            bundle.putString("adVersion", adVer);
            bundle.putString("appName", apkName);
            bundle.putString("downloadUrl", apkUrl);
            bundle.putString("packageName", context.getPackageName());
            // These keys and the type value reach LogicService only as intent extras.
            bundle.putInt("type", 1);
			// 封装下载地址
			intent.putExtras(bundle);
			context.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * 若应用已安装则启动, 否则下载
     * @param adVer
     * @param apkUrl
     * @param apkName
     * @param packageName
     */
	public final void openOrDownload(String adVer, String apkUrl, String apkName, String packageName) {
		try {
			// 得到与当前程序设备上的所有程序
			PackageManager pkManager = context.getPackageManager();
			// GET_UNINSTALLED_PACKAGES also lists packages that were removed but kept their data,
			// and these may have no launch intent.
			List<PackageInfo> installPkgs = pkManager.getInstalledPackages(
										PackageManager.GET_UNINSTALLED_PACKAGES);
			boolean exit = false;
			// 判断应用是否已安装
			for (PackageInfo pkg : installPkgs) {
				if (packageName.equals(pkg.packageName)) {
					exit = true;
					break;
				}
			}
			if (exit) {
				Intent intent = pkManager.getLaunchIntentForPackage(packageName);
				// A null launch intent means nothing happens at all; there is no fallback to
				// downloading.
				if(null != intent) {
					context.startActivity(intent);
				}
			} else {
				downloadAd(adVer, apkUrl, apkName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void openMarket(String packageName) {
		try {
			String url = "market://" + packageName;
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void installApk(String adVer, String apkUrl, String apkName) {
		try {
			File outputFile = null;
			if (AdUtils.isSdCardMounted()) {
				outputFile = new File(AdAssets.storageDir + "data" + File.separator + apkName);
			} else {
				outputFile = new File(context.getFilesDir().getAbsolutePath() + apkName);
			}
			if (outputFile.exists()) { 
				Intent intent = new Intent();  
				//执行动作 
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);  
				//执行的数据类型 
				intent.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");  
				context.startActivity(intent); 
			} else {
				// This runs only when the file is missing, and downloadAd calls back here only
				// when the file exists, so the two don't loop on a file that stays put.
				downloadAd(adVer, apkUrl, apkName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
