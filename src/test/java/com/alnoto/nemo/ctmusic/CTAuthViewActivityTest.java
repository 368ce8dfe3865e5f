/*
 * Tests the token sign-in screen. LoginHelper.login starts CTAuthViewActivity from a host
 * activity, and the test builds that activity from the started intent and drives its WebViewClient
 * with URLs. Only a URL on the activity's redirectUri ends the flow: the access token goes into
 * the static LoginHelper.loginToken, the callback runs once, and the screen finishes.
 */
package com.alnoto.nemo.ctmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CTAuthViewActivityTest {
    /**
     * Collects what the login callback reported, so a test can check whether onSuccess or
     * onFailure ran and with which message.
     */
    private final StringBuilder told = new StringBuilder();
    private CTAuthViewActivity activity;
    private WebView webView;

    @After
    public void tearDown() {
        // loginToken is static and outlives the test, so it is cleared to keep later tests signed
        // out.
        LoginHelper.loginToken = null;
    }

    /** Signs in through LoginHelper, as the manager does, and opens the sign-in screen it starts. */
    private WebViewClient signIn() {
        Activity host = Robolectric.setupActivity(Activity.class);
        LoginHelper.login(host, new ActionCallback() {
            @Override public void onSuccess() { told.append("success"); }
            @Override public void onFailure(String message) { told.append("failure:").append(message); }
        });
        activity = Robolectric.buildActivity(CTAuthViewActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();
        // The web view is the activity's whole content, so it is the first child of the content
        // frame.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void signInLoadsAuthorizeUrlAndRedirectBringsToken() throws Exception {
        WebViewClient client = signIn();
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://oauth.api.189.cn/emp/oauth2/v2/authorize?"));
        // The redirect URI is checked URL-encoded because it travels as a query value inside the
        // authorize URL.
        for (String param : new String[] {"app_id=YOUR_APP_ID", "response_type=token", "display=mobile",
                "redirect_uri=" + URLEncoder.encode(activity.redirectUri, "UTF-8")}) {
            assertTrue(param, url.contains(param));
        }

        // A page on the way to the redirect stays in the web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://oauth.api.189.cn/emp/oauth2/v2/login?x=1"));
        assertFalse(activity.isFinishing());
        assertNull(LoginHelper.loginToken);

        // With the token in the fragment, for example "#access_token=tok123&expires_in=3600", the
        // client consumes the load (returns true). It stores tok123, reports success and finishes.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                activity.redirectUri + "#access_token=tok123&expires_in=3600"));
        assertEquals("tok123", LoginHelper.loginToken);
        assertEquals("success", told.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void redirectTokenInQueryOrMissing() {
        WebViewClient client = signIn();
        assertTrue(client.shouldOverrideUrlLoading(webView, activity.redirectUri + "?access_token=q42"));
        assertEquals("q42", LoginHelper.loginToken);

        // Both the collected text and the static token are reset before the second sign-in in this
        // test. Otherwise the failure check would also see the earlier success.
        told.setLength(0);
        LoginHelper.loginToken = null;
        client = signIn();
        // An error in the fragment still ends the flow: no token is stored, onFailure gets the
        // error value access_denied, and the screen finishes.
        assertTrue(client.shouldOverrideUrlLoading(webView, activity.redirectUri + "#error=access_denied"));
        assertNull(LoginHelper.loginToken);
        assertEquals("failure:access_denied", told.toString());
        assertTrue(activity.isFinishing());
    }
}
