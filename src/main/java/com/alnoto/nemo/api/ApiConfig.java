/*
 * Holds the server address and the settings taken from the device and the server in static fields,
 * and carries out every server request. readSimState fills the SIM fields at startup. init and
 * EveBaseActivity.checkUpdate both fetch the config path and pass it to readConfig, which sets the
 * upgrade fields and the ring-back-tone switch. request returns null on any failure, so every
 * caller treats null as unreachable.
 */
package com.alnoto.nemo.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.alnoto.nemo.AppFlags;
import com.alnoto.nemo.ringtone.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app's settings.
 */
public class ApiConfig {
    // The app's server; the one setting that points the app at it.
    public static String serverUrl = "http://localhost:8080/";

    // 0 before init, 1 while the server's config is asked for, 2 once it came.
    public static int initState = 0;
    // Until the upgrade dialog has been shown once.
    public static boolean mbFirst = true;
    public static UpgradeType mForceUpgrade = UpgradeType.NONE;
    public static String upgradeUrl;
    public static String upgradeDesc;

    // 1 when the device has exactly two SIM slots, 0 otherwise.
    public static int dualSimMode = 0;
    // 1 when the device has two or more SIM slots, 0 otherwise.
    public static int multiSimMode = 0;
    // true when both SIM slots hold a ready SIM.
    public static boolean dualSimEnabled = false;

    /** Reads the SIM slots from the device; the application's start calls it. */
    public static void readSimState(Context context) {
        // The defaults are one slot with neither ready, so below Android O, or without a telephony
        // service, the fields keep single-SIM values.
        int slots = 1;
        boolean bothReady = false;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            slots = tm.getPhoneCount();
            // Only slots 0 and 1 are checked, even on a device with more slots.
            bothReady = slots >= 2 && tm.getSimState(0) == TelephonyManager.SIM_STATE_READY
                    && tm.getSimState(1) == TelephonyManager.SIM_STATE_READY;
        }
        // For example, two slots give dualSimMode 1 and multiSimMode 1, while three slots give
        // dualSimMode 0 and multiSimMode 1.
        dualSimMode = slots == 2 ? 1 : 0;
        multiSimMode = slots >= 2 ? 1 : 0;
        dualSimEnabled = bothReady;
    }

    /** Asks the server for its config in the background and keeps it. */
    public static void init() {
        // This is set before the task starts. A failed fetch puts it back to 0 so that init can be
        // tried again.
        initState = 1;
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return request("config");
            }

            @Override
            protected void onPostExecute(JSONObject config) {
                if (config == null) {
                    initState = 0;
                    return;
                }
                readConfig(config);
                initState = 2;
            }
        }.execute();
    }

    public static void readConfig(JSONObject config) {
        // The value is upper-cased to match the constant names, so force becomes FORCE. A missing
        // field gives NONE, and any other value must name an UpgradeType constant.
        mForceUpgrade = UpgradeType.valueOf(config.optString("upgrade", "none").toUpperCase());
        // A null fallback leaves these fields null when absent, which the upgrade check in
        // checkUpdate relies on.
        upgradeUrl = config.optString("url", null);
        upgradeDesc = config.optString("desc", null);
        AppFlags.crbtEnabled = config.optBoolean("crbt", true);
    }

    /**
     * Asks the server: path is relative to serverUrl and may carry a query; form, when given, is
     * posted. Returns its JSON answer, or null when the server can't be reached.
     */
    public static JSONObject request(String path, String... form) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + path).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // With no form values the request stays a plain GET; with them, setDoOutput makes it a
            // POST.
            if (form.length > 0) {
                StringBuilder body = new StringBuilder();
                // Values are read as name, value pairs; an odd trailing name is dropped and a null
                // value is sent empty. For example, text, hi, contact, null gives
                // text=hi&contact=.
                for (int i = 0; i + 1 < form.length; i += 2) {
                    body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8"))
                            .append('=').append(URLEncoder.encode(form[i + 1] == null ? "" : form[i + 1], "UTF-8"));
                }
                conn.setDoOutput(true);
                conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
            }
            // getInputStream throws on an HTTP error status, so error answers also end in null.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The body is copied in 4 KB chunks until the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            // A body that isn't a JSON object throws here and also ends in null.
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            // Every failure, whether network or parsing, is logged with its path and turned into
            // null.
            Logger.e("ApiConfig", "request " + path + " failed: " + e);
            return null;
        }
    }
}
