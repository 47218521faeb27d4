/*
 * Loads an ad configuration, works out which ad images still need downloading, and builds the
 * views that show them. init must run first, since it captures the activity, package name,
 * containers and screen size that every later method uses. loadRequest then reads or fetches the
 * JSON config and parses its "ad" array into icon, banner and text item lists, plus a single item
 * taken from the array's first entry. It starts LogicService for any images not yet cached.
 * getView and the dialog and full-screen methods show cached bitmaps from the static lists, and
 * clicks reach doLogic, which picks an action by opcode. recyleBitMap releases the bitmaps, views,
 * carousel threads and pending handler messages.
 */
package com.rensalor.dy.myad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rensalor.appstate.ConfigStrings;
import com.rensalor.dy.ad.AdAssets;
import com.rensalor.dy.ad.AdInstaller;
import com.rensalor.dy.ad.AdUtils;
import com.rensalor.dy.ad.DeviceInfo;
import com.rensalor.dy.ad.FileCodec;
import com.rensalor.dy.ad.GzipUtil;
import com.rensalor.dy.ad.Logger;
import com.rensalor.dy.myadimpl.ManageADImpl;
import com.rensalor.st.myad.service.LogicService;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all ad state for one activity; the bitmap lists are static, so every instance reads and
 * replaces the same lists.
 */
public class ManageAD implements ManageADImpl{
	
	/**
	 * One view per icon item, built by getView; recyleBitMap nulls the entries but keeps the
	 * array, so its length stays valid.
	 */
	ImageView[] iconViews;
	ImageView[] bannerViews;
	ImageView[] dialogViews;
	private int screenWidth;
	private int screenHeight;
	Activity activity;
	/**
	 * Created on the first request that needs device parameters and reused by every later post.
	 */
	private DeviceInfo paramStore;
	private AdInstaller adDisplayer = new AdInstaller();
	/**
	 * Latest config text; loadAdConfig fills it from the cache file or the network, and
	 * loadRequest parses it.
	 */
	private String jsonStr;
	ArrayList<ConfigStrings> iconItems;
	
	ArrayList<ConfigStrings> bannerItems;
	int viewMode = 1;
	
	/**
	 * getView's loop leaves this equal to iconCount, and the visibility loop relies on that value.
	 */
	int iconIndex = 0;
	private String packageName;
	int iconCount = 0;
	
	/**
	 * Version read from the cached config, or "-1" when no cache exists; it is sent with each
	 * config request.
	 */
	private String configVersion;
	private ArrayList textItems;
	private ManageRotateThread iconFlipThread;
	
	TopCarouselThread bannerThread;
	DialogCarouselThread dialogThread;
	
	private FrameLayout iconContainer;
	FrameLayout bannerContainer;
	
	ConfigStrings singleAdItem;
	
	/**
	 * Each entry lines up by index with its item list and is null where the image is not cached
	 * yet.
	 */
	static ArrayList<Bitmap> iconBitmaps = new ArrayList<Bitmap>();
	static ArrayList<Bitmap> bannerBitmaps = new ArrayList<Bitmap>();
	private static ArrayList<Bitmap> fullAdBitmaps = new ArrayList<Bitmap>();
	
	int pendingCount = 0;
	/**
	 * Bound to this instance; recyleBitMap clears all of its pending callbacks and messages.
	 */
	Handler uiHandler;
	
	{
		// Initialized at construction, so getPendingFullAdUrls can read it even when config
		// parsing failed.
		singleAdItem = new ConfigStrings();
	}
	
	{
		uiHandler = new CarouselHandler(this);
	}
	
	/**
	 * Posts the device parameters plus id, title and configVersion as a UTF-8 form, and returns
	 * the response body stream only on HTTP 200. Any other status or any failure returns null, and
	 * the caller must close the stream.
	 */
	private InputStream postAndGetStream(String url, String id, String title) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);
		List<NameValuePair> params = null;
		HashMap<String, String> inParams = new HashMap<String, String>();
		inParams.put("36", id);
		inParams.put("37", title);
		inParams.put("38", configVersion);
		try {
			// Built lazily because it needs the application context, which is only available after
			// init.
			if (paramStore == null){
				paramStore = new DeviceInfo(activity.getApplicationContext());
			}
			params = paramStore.toParams();
		}
		catch (Exception e) {
			// If the device parameters can't be gathered, an empty list is used so the request
			// still carries the three given fields.
			params = new ArrayList<NameValuePair>();
			e.printStackTrace();
		}
		
		try {
			Iterator<Entry<String, String>> ite = inParams.entrySet().iterator();
			while (ite.hasNext()) {
				Entry<String, String> entry = ite.next();
				String value = entry.getValue();
				NameValuePair pair = new BasicNameValuePair(entry.getKey(), value);
				params.add(pair);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			post.setEntity(new UrlEncodedFormEntity(params,"utf-8"));
			HttpResponse httpResponse = httpClient.execute(post);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if(statusCode == HttpStatus.SC_OK){
				return httpResponse.getEntity().getContent();
			}		
		}
		catch (Exception e) {
			e.printStackTrace();
			Logger.logMessage(1, "网络异常");
		}
		return null;
	}

	/**
	 * With a cache file, it reads and decodes the file, takes its version, and, when online, asks
	 * the server for a newer config. Without a cache, it fetches only when online and saves the
	 * reply unconditionally. When offline with no cache, jsonStr keeps its previous value.
	 */
	private void loadAdConfig(String id, String title) {
		try {
			File messageFile = AdUtils.getStorageFile(activity,AdAssets.storageDir 
			+ packageName + File.separator, "newlife_config");
			if(messageFile.exists()){
				jsonStr = FileCodec.readDecoded(messageFile);
				// Drops any characters before the first brace so JSONObject can parse the text;
				// for example "xx{...}" becomes "{...}".
				if (!jsonStr.startsWith("{")) {
					jsonStr = jsonStr.substring(jsonStr.indexOf("{"));
				}
				JSONObject jsonObject = new JSONObject(jsonStr);
				configVersion = jsonObject.getString("version");
				if(AdUtils.isNetworkConnected(activity)){
					InputStream inStream = postAndGetStream("http://www.ads-server.example/checkmyad.php", id, title);
					byte[] datas = AdUtils.readStreamBytes(inStream);
					inStream.close();
					// The server reply is gzip data, so it is unpacked before being read as text.
					byte[] jsondDatas = GzipUtil.gunzip(datas);
					jsonStr = new String(jsondDatas);
					if (!jsonStr.startsWith("{")) {
						jsonStr = jsonStr.substring(jsonStr.indexOf("{"));
					}
					jsonObject = new JSONObject(jsonStr);
					// The comparison is lexicographic on strings: "1" is saved, while "0" and "-1"
					// are not, because '-' sorts before '0'. In those cases the cached text is
					// kept.
					if (jsonObject.getString("version").compareTo("0")>0){
						FileCodec.writeEncoded(messageFile, jsonStr);
					}
					else {
						// The restored text is not trimmed or parsed here; loadRequest does both.
						jsonStr = FileCodec.readDecoded(messageFile);
					}
				}
			}
			else if(AdUtils.isNetworkConnected(activity)){
				// Reports "-1" as the version because there is no cached config to take one from.
				configVersion = "-1";
				InputStream inStream = postAndGetStream("http://www.ads-server.example/checkmyad.php", id, title);
				byte[] datas = AdUtils.readStreamBytes(inStream);
				inStream.close();
				byte[] jsondDatas = GzipUtil.gunzip(datas);
				jsonStr = new String(jsondDatas);
				messageFile = AdUtils.getStorageFile(activity,AdAssets.storageDir 
				+ packageName + File.separator, "newlife_config");
				FileCodec.writeEncoded(messageFile, jsonStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logMessage(1,"网络异常!");
		}
	}

	/**
	 * For each icon item whose image is on disk, it loads the bitmap when no size is recorded (-1
	 * under "download_config") or when the recorded size equals the file's length. Otherwise it
	 * queues the URL and adds a null placeholder, so bitmaps stay index-aligned with iconItems.
	 * Example: if item 2's file is 2048 bytes but 4096 is recorded, the result is urls [url2] and
	 * bitmaps [b1, null, b3].
	 */
	private ArrayList getPendingIconUrls() {
		ArrayList urls = new ArrayList();
		// 与 iconItems 一一对应, 未缓存的图片为 null
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		try {
			for (int i = 0;i<iconItems.size();i++){
				String imageName = iconItems.get(i).getImageName();
				File dataFile = AdUtils.getFileName(activity, AdAssets.storageDir 
					+ "data" + File.separator, imageName);
				if(dataFile.exists()){
					long currentSize = dataFile.length();
					long prevSize = AdUtils.getLongPref(activity, "download_config", imageName);
					if(prevSize == -1){
						bitmaps.add(AdUtils.loadCachedBitmap(imageName));
					}
					else{
						if (currentSize == prevSize){
							bitmaps.add(AdUtils.loadCachedBitmap(imageName));
						}else{
							urls.add(iconItems.get(i).getImageUrl());
							bitmaps.add(null);
						}
					}
				}else{
					urls.add(iconItems.get(i).getImageUrl());
					bitmaps.add(null);
				}
			}
			// The static list is replaced whole, and only when the loop finishes; on an exception,
			// null is returned and the old list stays.
			iconBitmaps = bitmaps;
			return urls;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logMessage(1,"SD卡和网络是否正常");
		}
		return null;
	}
	
	
	/**
	 * Applies the same cache rule as getPendingIconUrls to bannerItems and fills bannerBitmaps,
	 * aligned by index.
	 */
	private ArrayList getPendingBannerUrls() {
		ArrayList urls = new ArrayList();
		// 与 bannerItems 一一对应, 未缓存的图片为 null
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		try {
			for (int i = 0;i<bannerItems.size();i++){
				String imageName = bannerItems.get(i).getImageName();
				File dataFile = AdUtils.getFileName(activity, AdAssets.storageDir 
					+ "data" + File.separator, imageName);
				if(dataFile.exists()){
					long currentSize = dataFile.length();
					long prevSize = AdUtils.getLongPref(activity, "download_config", imageName);
					if(prevSize == -1){
						bitmaps.add(AdUtils.loadCachedBitmap(imageName));
					}
					else{
						if (currentSize == prevSize){
							bitmaps.add(AdUtils.loadCachedBitmap(imageName));
						}else{
							urls.add(bannerItems.get(i).getImageUrl());
							bitmaps.add(null);
						}
					}
				}else{
					urls.add(bannerItems.get(i).getImageUrl());
					bitmaps.add(null);
				}
			}
			bannerBitmaps = bitmaps;
			return urls;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logWithTag(1,"PaymentMyAD","SD卡和网络是否正常");
		}
		return null;
	}
	
	/**
	 * Applies the same cache rule to the single item, so it returns at most one URL, and
	 * fullAdBitmaps gets exactly one entry on success.
	 */
	private ArrayList getPendingFullAdUrls() {
		ArrayList urls = new ArrayList();
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		try {
			String imageName = singleAdItem.getImageName();
			File dataFile = AdUtils.getFileName(activity, AdAssets.storageDir 
				+ "data" + File.separator, imageName);
			if(dataFile.exists()){
				long currentSize = dataFile.length();
				long prevSize = AdUtils.getLongPref(activity, "download_config", imageName);
				if(prevSize == -1){
					bitmaps.add(AdUtils.loadCachedBitmap(imageName));
				}
				else{
					if (currentSize == prevSize){
						bitmaps.add(AdUtils.loadCachedBitmap(imageName));
					}else{
						urls.add(singleAdItem.getImageUrl());
						bitmaps.add(null);
					}
				}
			}else{
					urls.add(singleAdItem.getImageUrl());
					bitmaps.add(null);
			}
			fullAdBitmaps = bitmaps;
			return urls;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logWithTag(1,"PaymentMyAD","SD卡和网络是否正常");
		}
		return null;
	}
	
	/**
	 * Returns the current list object; a later getPendingIconUrls call assigns a new list, so a
	 * reference held from here won't see it.
	 */
	public ArrayList getBitmapList(){
		return iconBitmaps;
	}
	
	/**
	 * Shows the first full-ad bitmap, or nothing when the list is empty; a null entry for an image
	 * still downloading also leaves the view blank.
	 */
	public ImageView getIconView(String id, String title)
	{
		ImageView imageView = new ImageView(activity);
		imageView.setImageBitmap(fullAdBitmaps.isEmpty() ? null : fullAdBitmaps.get(0));
		imageView.setOnClickListener(new ConnectivityAdClickListener(
			this, id));
		return imageView;
	}
	
	/**
	 * Builds one ImageView per icon item, with its cached bitmap and a click listener that knows
	 * the item's position, then stacks all of them in iconContainer.
	 */
	public View getView(String id, String title){
			Logger.logMessage(1, "getView");
			
			try{
				iconCount = iconItems.size();
				iconViews = new ImageView[iconCount];
				
				LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, -3.0F);
				for (int i = 0;i<iconCount;i++){
		    			iconViews[i] = new ImageView(activity);
				}
				for (iconIndex = 0;iconIndex<iconCount;){
					// Copies the index into a local so each listener keeps its own position; with
					// three items, the listeners get 0, 1 and 2.
					int adh = iconIndex;
					iconViews[iconIndex].setImageBitmap(iconBitmaps.get(iconIndex));
		    			iconViews[iconIndex].setOnClickListener(new DialogAdClickListener(
		    				this, id, title, adh));
					iconIndex+=1;
				}
		    		// Adds views from the last index down to 0, so index 0 is added last; only the
		    		// last index starts visible and the others start invisible.
		    		for (int i=iconIndex-1; i>=0; i--) {
		    			if (i == iconIndex-1) {
				    		iconViews[i].setVisibility(View.VISIBLE);
				    	}
		    			else {
				    		iconViews[i].setVisibility(View.INVISIBLE);
				    	}
					iconContainer.addView(iconViews[i], viewParams);
		    		}	
			    // 有广告图片时统计
			    if (!iconBitmaps.contains(null)) {
			    	// Reports a display only when every icon bitmap was cached; any null means
			    	// some image is still being fetched.
			    	new DialogRecordCountTask(this, id, title).execute("aaa");
			    }
	 		}catch(NullPointerException e){
				// ignored
			}catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			// The container is returned even after a failure, possibly with no children, so
			// callers always get a view once init has run.
			return iconContainer;
	}
	
	/**
	 * Must be called before any other method; the containers and screen size set here are used by
	 * getView, showImageDialogAd and showFullAd.
	 */
	public void init(Activity activity){
		this.activity = activity;
		this.packageName = this.activity.getPackageName();
		this.iconContainer = new FrameLayout(this.activity);
		this.bannerContainer = new FrameLayout(this.activity);
		this.adDisplayer.setContext(activity);
		DisplayMetrics dm = new DisplayMetrics();   
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);  
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
	}
	
	/**
	 * Refreshes the config, then parses the "ad" array four times, using "adImageUrl_dialog" for
	 * icon items, "adImageUrl" for banners, and "adImageUrl_icon" for text items and the single
	 * item. A missing key throws and skips the remaining parsing, but the download step below
	 * still runs with whatever lists were built.
	 */
	public void loadRequest(String id, String title){
		loadAdConfig(id, title);	
		Logger.logWithTag(1,"广告的JSON数据的URL:","http://www.ads-server.example/checkmyad.php");
		Logger.logWithTag(1,"广告的JSON数据:",jsonStr);
		try {
			if (!jsonStr.startsWith("{")) {
				jsonStr = jsonStr.substring(jsonStr.indexOf("{"));
			}
			JSONObject jsonObject = new JSONObject(jsonStr);
			// An isValid of "-1" means no items are built; only the config's "msg" is logged.
			if(!jsonObject.getString("isValid").equals("-1")){
				JSONArray items = jsonObject.getJSONArray("ad");
				iconItems = new ArrayList(items.length());
				for(int i =0;i<items.length(); i++){
					String adVersion = items.getJSONObject(i).getString("adVersion");
					String adPackage = items.getJSONObject(i).getString("packageName");
					String opcode = items.getJSONObject(i).getString("opcode");
					String url = items.getJSONObject(i).getString("url");
					String marketcmd = items.getJSONObject(i).getString("marketCmd");
					String apk = items.getJSONObject(i).getString("apkDownloadURL");
					String adImageUrl = items.getJSONObject(i).getString("adImageUrl_dialog");
					String checkTime = items.getJSONObject(i).getString("checkTime");
					ConfigStrings adItem = new ConfigStrings();
					adItem.setAdVersion(adVersion);
					adItem.setPackageName(adPackage);
					adItem.setOpcode(opcode);
					adItem.setUrl(url);
					adItem.setMarketCmd(marketcmd);
					adItem.setApkUrl(apk);
					adItem.setImageUrl(adImageUrl);
					// The file name derived from the URL is the key for both the disk cache and
					// the recorded size under "download_config".
					adItem.setImageName(AdUtils.getFileName(adImageUrl));
					adItem.setApkName(AdUtils.getFileName(apk));
					adItem.setCheckTime(checkTime);
					iconItems.add(adItem);
				}
				
				JSONArray banner = jsonObject.getJSONArray("ad");
				bannerItems = new ArrayList(banner.length());
				for(int i =0;i<banner.length(); i++){
					String adVersion = banner.getJSONObject(i).getString("adVersion");
					String adPackage = banner.getJSONObject(i).getString("packageName");
					String opcode = banner.getJSONObject(i).getString("opcode");
					String url = banner.getJSONObject(i).getString("url");
					String marketcmd = banner.getJSONObject(i).getString("marketCmd");
					String apk = banner.getJSONObject(i).getString("apkDownloadURL");
					String adImageUrl = banner.getJSONObject(i).getString("adImageUrl");
					String checkTime = banner.getJSONObject(i).getString("checkTime");
					ConfigStrings adItem = new ConfigStrings();
					adItem.setAdVersion(adVersion);
					adItem.setPackageName(adPackage);
					adItem.setOpcode(opcode);
					adItem.setUrl(url);
					adItem.setMarketCmd(marketcmd);
					adItem.setApkUrl(apk);
					adItem.setImageUrl(adImageUrl);
					adItem.setImageName(AdUtils.getFileName(adImageUrl));
					adItem.setApkName(AdUtils.getFileName(apk));
					adItem.setCheckTime(checkTime);
					bannerItems.add(adItem);
				}
				
				JSONArray text = jsonObject.getJSONArray("ad");
				textItems = new ArrayList(text.length());
				for(int i =0;i<text.length(); i++){
					String adVersion = text.getJSONObject(i).getString("adVersion");
					String adPackage = text.getJSONObject(i).getString("packageName");
					String opcode = text.getJSONObject(i).getString("opcode");
					String url = text.getJSONObject(i).getString("url");
					String marketcmd = text.getJSONObject(i).getString("marketCmd");
					String apk = text.getJSONObject(i).getString("apkDownloadURL");
					String adImageUrl = text.getJSONObject(i).getString("adImageUrl_icon");
					String checkTime = text.getJSONObject(i).getString("checkTime");
					String title_text = text.getJSONObject(i).getString("title");
					String content_text = text.getJSONObject(i).getString("content");
					ConfigStrings adItem = new ConfigStrings();
					adItem.setAdVersion(adVersion);
					adItem.setPackageName(adPackage);
					adItem.setOpcode(opcode);
					adItem.setUrl(url);
					adItem.setMarketCmd(marketcmd);
					adItem.setApkUrl(apk);
					adItem.setImageUrl(adImageUrl);
					adItem.setImageName(AdUtils.getFileName(adImageUrl));
					adItem.setApkName(AdUtils.getFileName(apk));
					adItem.setCheckTime(checkTime);
					adItem.setTitle(title_text);
					adItem.setContent(content_text);
					textItems.add(adItem);
				}
				
				JSONArray fullAd = jsonObject.getJSONArray("ad");
				// Takes the single item from element 0 only; an empty array throws here, after the
				// three lists are already built.
				String adVersion = fullAd.getJSONObject(0).getString("adVersion");
				String adPackage = fullAd.getJSONObject(0).getString("packageName");
				String opcode = fullAd.getJSONObject(0).getString("opcode");
				String url = fullAd.getJSONObject(0).getString("url");
				String marketcmd = fullAd.getJSONObject(0).getString("marketCmd");
				String apk = fullAd.getJSONObject(0).getString("apkDownloadURL");
				String adImageUrl = fullAd.getJSONObject(0).getString("adImageUrl_icon");
				String title_text = fullAd.getJSONObject(0).getString("title");
				String content_text = fullAd.getJSONObject(0).getString("content");
				singleAdItem.setAdVersion(adVersion);
				singleAdItem.setPackageName(adPackage);
				singleAdItem.setImageUrl(adImageUrl);
				singleAdItem.setUrl(url);
				singleAdItem.setOpcode(opcode);
				singleAdItem.setMarketCmd(marketcmd);
				singleAdItem.setApkUrl(apk);
				singleAdItem.setApkName(AdUtils.getFileName(apk));
				singleAdItem.setImageName(AdUtils.getFileName(adImageUrl));
				singleAdItem.setTitle(title_text);
				singleAdItem.setContent(content_text);
			}else{
				String msg = jsonObject.getString("msg");
				Logger.logWithTag(1, "PaymentMyAD", msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logMessage(1,"网络异常");
		}			
			// Runs even if parsing failed; a getPending method that hits an exception, such as an
			// item list that is still null, returns null and is skipped below.
			ArrayList iconUrls = getPendingIconUrls();
			ArrayList bannerUrls = getPendingBannerUrls();
			ArrayList fullAdUrls = getPendingFullAdUrls();
			ArrayList<String> urls = new ArrayList<String>();
			if (iconUrls != null) {
				for (int i = 0;i<iconUrls.size();i++){
					urls.add((String) iconUrls.get(i));
				}
			}
			if (bannerUrls != null) {
				for (int i = 0;i<bannerUrls.size();i++){
					urls.add((String) bannerUrls.get(i));
				}
			}
			if (fullAdUrls != null) {
				for (int i = 0;i<fullAdUrls.size();i++){
					urls.add((String) fullAdUrls.get(i));
				}
			}
			Logger.logWithTag(1,"下载图片的数量:",urls.size()+"");
		if (urls.size() > 0) {
			try{
				// Starts the service only while the "image" setting is false, and sets it to true
				// first, so repeated calls don't launch duplicate downloads; nothing in this class
				// sets it back to false.
				boolean downloadImageFlag = AdUtils.getBooleanSetting(activity,"image",false);
				if (!downloadImageFlag){
					Logger.logMessage(1,"正在下载图片!");
					AdUtils.saveBooleanSetting(activity,"image",true);
					Intent downloadService = new Intent(activity,LogicService.class);
					// Passes the combined URLs in order: icons, then banners, then the full ad.
					downloadService.putStringArrayListExtra("imageName_list", urls);
					downloadService.putExtra("packageName", activity.getPackageName());
					downloadService.putExtra("type", 0);
					downloadService.putExtra("isOutter",false);
					activity.startService(downloadService);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Depends on iconViews from getView; if getView has not run, the resulting exception is caught
	 * and no thread starts.
	 */
	public void startAnimation(){
		try{
			iconFlipThread = new ManageRotateThread(this,iconViews.length);
			iconFlipThread.start();				
		}catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Records the click asynchronously, then finds the icon item whose adVersion equals adTitle;
	 * with duplicates, the last match wins. It then calls the AdInstaller method for that item's
	 * opcode.
	 */
	public void doLogic(String id, String title, String adTitle)
	{
		String apkUrl = null;
		String marketCmd = null;
		String adPackage = null;
		new RecordClickTask(this,
				id, title, adTitle).execute("aaa");
		String apkName = null;
		String opCode = null;
		String url = null;
		String adVersion = null;
		for (int i = 0;i<iconItems.size();i++){
			if (iconItems.get(i).getAdVersion().equals(adTitle)){
				adVersion = iconItems.get(i).getAdVersion();
				apkName = iconItems.get(i).getApkName();
				opCode = iconItems.get(i).getOpcode();
				url = iconItems.get(i).getUrl();
				marketCmd = iconItems.get(i).getMarketCmd();
				adPackage = iconItems.get(i).getPackageName();
				apkUrl = iconItems.get(i).getApkUrl();
			}
		}
		// The opcode comes from the config string; for example "2" calls openUrl with the item's
		// url. Values outside 0 to 4 do nothing.
		switch (Integer.parseInt(opCode)) {
		default:
			break;
		case 0:
			adDisplayer.openMarket(marketCmd);
			break;
		case 1:
			adDisplayer.downloadAd(adVersion,apkUrl,apkName);
			break;
		case 2:
			adDisplayer.openUrl(url);
			break;
		case 3:
			adDisplayer.openOrDownload(adVersion,apkUrl,apkName,adPackage);
			break;
		case 4:
			adDisplayer.installApk(adVersion,apkUrl,apkName);
			break;
		}
	}
	
	/**
	 * Builds an untitled Dialog and a square image one tenth of the screen width on a side, for
	 * example 72x72 on a 720-pixel-wide screen. Clicking the image dismisses the dialog through
	 * DialogDismissClickListener, and DialogLoadTask receives the dialog, layouts, image and id.
	 */
	public void showImageDialogAd(String id)
	{
		Logger.logMessage(1, "showDialog");
		final Dialog localDialog = new Dialog(activity);
		localDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	   
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,-3.0F);
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,-3.0F);
		ImageView imageView = new ImageView(activity);
		imageView.setImageBitmap(BitmapFactory.decodeByteArray(AdAssets.pngBytes, 0, AdAssets.pngBytes.length));
    	
    	imageView.setOnClickListener(new DialogDismissClickListener(this,
        			localDialog));
        	layoutParam.gravity = Gravity.TOP;   
        	imageParams.gravity = Gravity.TOP | Gravity.RIGHT;   
        	imageParams.width = screenWidth / 10;
        	imageParams.height = screenWidth / 10;
        new DialogLoadTask(this,
        		localDialog,layoutParam,imageView,imageParams,id).execute("aaa");
	}
	
	public void showTextDialogAd(String adId)
	{
		
	}

	public void showImageBanner(int mode)
	{
	}
 
	public void showTextBanner(int mode)
	{
	}
	
	public void showFullAd(String id)
	{
		Logger.logMessage(1, "shoFullAd");
		
		// Sized below to the full screen, with the small image pinned to the top and one tenth of
		// the screen width square.
		LinearLayout.LayoutParams fullAdView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,-3.0F);
		LinearLayout.LayoutParams fullImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,-3.0F);
		ImageView imageView = new ImageView(activity);
		imageView.setImageBitmap(BitmapFactory.decodeByteArray(AdAssets.pngBytes, 0, AdAssets.pngBytes.length));
    		// Clicking the small image goes to HideViewClickListener rather than dismissing a
    		// dialog, since no dialog is built here.
    		imageView.setOnClickListener(new HideViewClickListener(this));
    	
    		fullAdView.gravity = Gravity.TOP;
    		fullAdView.width = screenWidth;
    		fullAdView.height = screenHeight;
    		fullImageParams.gravity = Gravity.TOP;   
    		fullImageParams.width = screenWidth / 10;
    		fullImageParams.height = screenWidth / 10;
		new FullScreenLoadTask(this,fullAdView,imageView,
			fullImageParams,id).execute("aaa");
	}
	
	public void showImageDialogAd()
	{
		
	}
 
	public void showTextDialogAd()
	{
	}
	 
	public void showNotification()
	{
	
	}
	 
	/**
	 * Recycles every non-null bitmap that is not already recycled and clears the icon and banner
	 * lists; fullAdBitmaps is left untouched. It then nulls the view arrays, interrupts any
	 * carousel threads, and removes every queued handler message so none runs against the released
	 * views.
	 */
	public void recyleBitMap()
	{
		for (int i = iconBitmaps.size()-1;i>=0;i--){
			if (iconBitmaps.get(i) != null) {
				if (!iconBitmaps.get(i).isRecycled()){
					iconBitmaps.get(i).recycle();
				}
			}
		}
		iconBitmaps.clear();
		for (int i = bannerBitmaps.size()-1;i>=0;i--){
			if (bannerBitmaps.get(i) != null) {
				if (!bannerBitmaps.get(i).isRecycled()){
					bannerBitmaps.get(i).recycle();
				}
			}
		}
		bannerBitmaps.clear();
		if (iconViews != null){
			int iconViewsNum = iconViews.length;
			for (int i = 0;i<iconViewsNum;i++){
				iconViews[i] = null;
			}
		}
		if (bannerViews != null){
			int bannerViewsNum = bannerViews.length;
			for (int i = 0;i<bannerViewsNum;i++){
				bannerViews[i] = null;
			}
		}
		if (dialogViews != null){
			int dialogViewsNum = dialogViews.length;
			for (int i = 0;i<dialogViewsNum;i++){
				dialogViews[i] = null;
			}
		}
		if (iconFlipThread != null && !iconFlipThread.isInterrupted()){
			iconFlipThread.interrupt();
		}
		if (bannerThread != null && !bannerThread.isInterrupted()){
			bannerThread.interrupt();
		}
		if (dialogThread != null && !dialogThread.isInterrupted()){
			dialogThread.interrupt();
		}
		// Passing null removes all callbacks and messages, whatever their what code.
		uiHandler.removeCallbacksAndMessages(null);
	}
	/**
	 * Posts a statistics record with the device parameters and four fields, then closes the
	 * response body unread. Unlike postAndGetStream, a failure while gathering device parameters
	 * isn't caught here and reaches the caller.
	 */
	public void recordCount(String id,String title,String adTitle,int sign) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost post = new HttpPost("http://www.ads-server.example/myadstatics.php");
		List<NameValuePair> params = null;
		
		HashMap<String, String> inParams = new HashMap<String, String>();
		inParams.put("34", id);
		inParams.put("35", title);
		inParams.put("36",adTitle);
		inParams.put("37", String.valueOf(sign));
		
		if (paramStore == null){
			paramStore = new DeviceInfo(activity.getApplicationContext());
		}
		params = paramStore.toParams();
		try {
			Iterator<Entry<String, String>> ite = inParams.entrySet().iterator();
			while (ite.hasNext()) {
				Entry<String, String> entry = ite.next();
				// Turns each value's UTF-8 bytes into ISO-8859-1 characters one-to-one, so the
				// form entity, which defaults to ISO-8859-1, sends the original UTF-8 bytes; for
				// example "é" becomes two characters.
				String value = new String(entry.getValue().getBytes("utf-8"), "iso8859-1");
				NameValuePair pair = new BasicNameValuePair(entry.getKey(), value);
				params.add(pair);
			}
			post.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse httpResponse = httpClient.execute(post);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Only a 200 response opens the body, and only to close it; other statuses are ignored
			// silently.
			if(statusCode == HttpStatus.SC_OK){
				InputStream inputStream = httpResponse.getEntity().getContent();
				inputStream.close();
			}	
		}catch (Exception e) {
			e.printStackTrace();
			Logger.logWithTag(1, "PaymentMyAD", "网络异常");
		}			
	}
}
