/*
 * Holds process-wide static state for the ring-back-tone screens, and answers device questions
 * through Android's SubscriptionManager, reached via the app context. getOperatorType sorts a
 * number by its first three digits. login chains the CT web sign-in (LoginHelper) and the
 * platform's session request, and leaves sessionKey for RingOrder.orderCt. None of the statics is
 * synchronized; the login callbacks run on the main thread.
 */
package com.alnoto.nemo.api;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import com.alnoto.nemo.AppFlags;
import com.alnoto.nemo.ctmusic.ActionCallback;
import com.alnoto.nemo.ctmusic.LoginHelper;

import org.json.JSONObject;

/**
 * The ring-back-tone platform's settings: the device's SIMs and numbers, the number's operator,
 * the China Mobile province and the platform's API session.
 */
public class ApiSettings {
    // Three-digit number prefixes of China Mobile, China Unicom and China Telecom.
    private static final String CM_PREFIXES = "134 135 136 137 138 139 147 150 151 152 157 158 159 172 178 182 183 184 187 188 195 197 198";
    private static final String CU_PREFIXES = "130 131 132 145 155 156 166 167 171 175 176 185 186 196";
    private static final String CT_PREFIXES = "133 149 153 173 174 177 180 181 189 190 191 193 199";

    // The SIM the manager shows where there are no SIM tabs; -1 leaves it to defaultTab.
    public static int savedTab = -1;
    public static int defaultTab = 0;
    // The China Mobile province of the number, from the platform; 0 while unknown.
    public static int cmProvinceId = 0;
    // The platform's API session, from login.
    public static String sessionKey = null;

    /** 2 when the device has two SIMs, 1 otherwise. */
    public static int getSimMode() {
        // Counts active subscriptions only, so a second SIM that is disabled gives 1, and three or
        // more still give 2.
        return subscriptions().getActiveSubscriptionInfoCount() >= 2 ? 2 : 1;
    }

    /** The number of the SIM in slot sim; null when there is none or it is unknown. */
    public static String getPhoneNumber(int sim) {
        SubscriptionInfo info = subscriptions().getActiveSubscriptionInfoForSimSlotIndex(sim);
        // An empty number is treated like a missing SIM, so callers need to test only for null.
        return info == null || TextUtils.isEmpty(info.getNumber()) ? null : info.getNumber();
    }

    /** 1 China Mobile, 2 China Unicom, 3 China Telecom by the number's prefix; 0 when unknown. */
    public static int getOperatorType(String number) {
        // Example: "+86 138-0000-0000" strips to 8613800000000, which has 13 digits and starts
        // with 86. The country code is dropped to leave 13800000000, and prefix 138 gives 1.
        String n = number == null ? "" : number.replaceAll("[^0-9]", "");
        if (n.length() == 13 && n.startsWith("86")) {
            n = n.substring(2);
        }
        // Anything that is not 11 digits at this point is unknown, including null or empty input.
        if (n.length() != 11) {
            return 0;
        }
        String prefix = n.substring(0, 3);
        // contains matches exactly here: the lists hold only three-digit codes split by spaces,
        // and prefix is three digits with no space, so it can only match a whole code.
        return CM_PREFIXES.contains(prefix) ? 1 : CU_PREFIXES.contains(prefix) ? 2 : CT_PREFIXES.contains(prefix) ? 3 : 0;
    }

    /**
     * Opens the platform's API session with the CT sign-in's token, signing in first when there is
     * none; keeps sessionKey and reports to the callback.
     */
    public static void login(final Activity activity, final OrderCallback callback) {
        // With no token, sign in first and then retry. LoginHelper calls onSuccess only with a
        // non-empty token, so the retry goes straight to the session request and cannot loop.
        if (TextUtils.isEmpty(LoginHelper.loginToken)) {
            LoginHelper.login(activity, new ActionCallback() {
                @Override
                public void onSuccess() {
                    login(activity, callback);
                }

                @Override
                public void onFailure(String message) {
                    callback.onFailure(message);
                }
            });
            return;
        }
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                // Runs off the main thread. The request is given a field name and its value as
                // consecutive strings.
                return ApiConfig.request("crbt/session", "token", LoginHelper.loginToken);
            }

            @Override
            protected void onPostExecute(JSONObject answer) {
                // Any answer without ok true is a failure. A null answer gives a null message, and
                // sessionKey keeps its old value.
                if (answer != null && answer.optBoolean("ok")) {
                    sessionKey = answer.optString("sessionKey");
                    callback.onSuccess();
                } else {
                    callback.onFailure(answer == null ? null : answer.optString("error"));
                }
            }
        }.execute();
    }

    private static SubscriptionManager subscriptions() {
        return (SubscriptionManager) AppFlags.getAppContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    }
}
