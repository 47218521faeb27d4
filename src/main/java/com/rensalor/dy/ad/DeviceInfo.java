/*
 * Collects device and network details once, in the constructor, and turns them into numbered
 * name/value pairs for a request. Each source is read in its own try block, so a failure leaves
 * only that field at its initial empty string, or at the fallback value for cid. The constructor
 * makes a blocking HTTP request through fetchUrl and waits for its reply.
 */
package com.rensalor.dy.ad;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 手机信息类
 */
public final class DeviceInfo {

    private String language = "";

    private String countryCode = "";

    private String androidId = "";

    private String simOperator = "";

    private String packageName = "";

    private String cid = "";

    private String ipStart = "";

    private String ipEnd = "";

    private String ipCountry = "";

    private String ipProvince = "";

    private String ipCity = "";

    private String ipDistrict = "";

    private String ipIsp = "";

    private String ipType = "";

    private String ipDesc = "";

    private String status = "";

    public DeviceInfo(Context context) {
        try {
            this.language = Locale.getDefault().getLanguage();
            this.countryCode = Locale.getDefault().getCountry();
        } catch (Exception e) {
        }
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
        } catch (Exception e) {
        }

        try {
            this.simOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getSimOperator();
            // getSimOperator can return null, for example with no SIM; that is stored as an empty
            // string so toParams never sends null.
            if (this.simOperator == null) {
                this.simOperator = "";
            }
        } catch (Exception e) {
        }
        try {
            this.packageName = context.getPackageName();
        } catch (Exception e) {

        }
        try {
            if (context != null) {
                // Reads ANDROID_ID from secure settings; any exception leaves the field empty.
                this.androidId = Settings.Secure
                        .getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else {
                this.androidId = "";
            }
        } catch (Exception e) {
            this.androidId = "";

        }
        try {
            // Takes 10 bytes starting at offset 518 of the asset. If the asset is missing,
            // readAssetBytes returns null and new String throws; an asset shorter than 528 bytes
            // also throws. Both cases fall back to "8888888888".
            byte[] config_array = readAssetBytes(context, "cid.angel");
            this.cid = new String(config_array, 518, 10);
        } catch (Exception e) {
            this.cid = "8888888888";
        }
        try {
            String result = "";
            try {
                long l1 = System.currentTimeMillis();
                // fetchUrl returns "" on any failure, and new JSONObject("") then throws, so all
                // IP fields stay empty. A reply that lacks one key stops the assignments at that
                // key, and fields set before it keep their values.
                result = fetchUrl("http://int.dpool.sina.com.cn/iplookup/iplookup.php?format=js");
                long l2 = System.currentTimeMillis();
                // Logs the lookup time in milliseconds.
                Log.e("获取手机信息的时间:", String.valueOf(l2 - l1));
            } catch (Exception e) {
            }
            JSONObject ip_json = new JSONObject(result);
            this.ipStart = ip_json.getString("start");
            this.ipEnd = ip_json.getString("end");
            this.ipCountry = ip_json.getString("country");
            this.ipProvince = ip_json.getString("province");
            this.ipCity = ip_json.getString("city");
            this.ipDistrict = ip_json.getString("district");
            this.ipIsp = ip_json.getString("isp");
            this.ipType = ip_json.getString("type");
            this.ipDesc = ip_json.getString("desc");
        } catch (Exception e) {
        }
        try {
            // Status is always "0" here.
            this.status = "0";
        } catch (Exception e) {
            try {
                this.status = "";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static String fetchUrl(String url) {
        String urlResult = "";
        HttpURLConnection urlConn = null;
        try {
            URL mUrl = new URL(url);
            urlConn = (HttpURLConnection) mUrl.openConnection();
            urlConn.setDoInput(true);
            urlConn.setDoOutput(false);
            urlConn.setRequestMethod("GET");
            urlConn.connect();
            InputStreamReader in = new InputStreamReader(urlConn.getInputStream()); // 获得读取的内容
            BufferedReader buffer = new BufferedReader(in);
            String inputLine = null;
            inputLine = buffer.readLine();
            buffer.close();
            // Only the first line of the reply is used, cut from its first '{'. With no '{',
            // indexOf gives -1, substring throws, and "" is returned; an empty body makes readLine
            // return null, which also ends in "".
            urlResult = inputLine.substring(inputLine.indexOf("{"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return urlResult;
    }

    private static byte[] readAssetBytes(Context context, String filename) {
        byte[] bytes = null;
        try {
            InputStream in = context.getResources().getAssets().open(filename);
            // Sizes the buffer from available() and fills it with a single read call.
            int length = in.available();
            bytes = new byte[length];
            in.read(bytes);
            in.close();
        } catch (IOException e) {
            Log.w("debug", "Error assert read", e);
        }
        return bytes;
    }

    /**
     * Keys are fixed numeric strings in a set order; numbers such as 2 to 8 have no entry here.
     */
    public final List toParams() {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("0", this.language));
        params.add(new BasicNameValuePair("1", this.countryCode));
        params.add(new BasicNameValuePair("9", this.androidId));
        params.add(new BasicNameValuePair("10", this.simOperator));
        params.add(new BasicNameValuePair("12", this.packageName));

        params.add(new BasicNameValuePair("17", this.cid));

        params.add(new BasicNameValuePair("19", this.ipStart));
        params.add(new BasicNameValuePair("20", this.ipEnd));
        params.add(new BasicNameValuePair("21", this.ipCountry));
        params.add(new BasicNameValuePair("22", this.ipProvince));
        params.add(new BasicNameValuePair("23", this.ipCity));
        params.add(new BasicNameValuePair("24", this.ipDistrict));
        params.add(new BasicNameValuePair("25", this.ipIsp));
        params.add(new BasicNameValuePair("26", this.ipType));
        params.add(new BasicNameValuePair("27", this.ipDesc));
        params.add(new BasicNameValuePair("28", this.status));
        return params;
    }
}
