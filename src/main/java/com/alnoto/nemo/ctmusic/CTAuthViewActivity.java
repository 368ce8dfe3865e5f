/*
 * Runs a token-type authorization page in a WebView. launch stores the caller's AuthCallback in a
 * static field and starts this activity with the client and redirect extras. onCreate copies those
 * extras, adds response_type=token, builds the authorize URL with UrlBuilder and loads it.
 * AuthWebViewClient, AuthChromeClient and AuthHandler each receive this activity. parseUrl turns a
 * URL's query string into a Bundle.
 */
package com.alnoto.nemo.ctmusic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;

import com.alnoto.nemo.AppFlags;

import java.net.URI;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class CTAuthViewActivity extends Activity {
   /**
    * The field is static, so every instance shares one callback, and each launch replaces the one
    * before.
    */
   static AuthCallback callback = null;
   Handler handler = new AuthHandler(this);
   ProgressDialog progressDialog;
   String redirectUri;

   public static void launch(Activity activity, AuthCallback callback) {
      if(AppFlags.debugLogging) {
         Log.i("CTAuthViewActivity", "launch CTAuthViewActivity");
      }

      Intent intent = new Intent();
      intent.putExtra("app_id", "YOUR_APP_ID");
      intent.putExtra("app_secret", "YOUR_APP_SECRET");
      intent.putExtra("display", "mobile");
      intent.putExtra("redirect_uri", "https://oauth.api.189.cn/emp/oauth2/default.html");
      intent.setClass(activity, CTAuthViewActivity.class);
      CTAuthViewActivity.callback = callback;
      activity.startActivity(intent);
   }

   /**
    * Each query pair becomes a string entry, and a repeated name keeps its last value. For
    * example, "?a=1&b=2" gives a="1" and b="2". Any parse failure is logged and rethrown
    * unchecked.
    */
   static Bundle parseUrl(String url) {
      Bundle params = new Bundle();
      try {
         URI uri = new URI(url);
         Iterator<NameValuePair> pairs = URLEncodedUtils.parse(uri, "UTF-8").iterator();
         while(pairs.hasNext()) {
            NameValuePair pair = pairs.next();
            params.putString(pair.getName(), pair.getValue());
         }
      } catch(Exception e) {
         Log.e("CTAuthViewActivity", e.getLocalizedMessage(), e);
         throw new RuntimeException(e);
      }
      return params;
   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // requestWindowFeature has to come before setContentView.
      this.requestWindowFeature(Window.FEATURE_PROGRESS);
      this.progressDialog = new ProgressDialog(this);
      this.progressDialog.setMessage("\u8bf7\u6c42\u4e2d,\u8bf7\u7a0d\u5019\u002e\u002e\u002e");
      WebView webView = new WebView(this);
      this.setContentView(webView);
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setSupportZoom(true);
      webView.getSettings().setBuiltInZoomControls(true);
      webView.setWebChromeClient(new AuthChromeClient(this));
      webView.setWebViewClient(new AuthWebViewClient(this));
      // This stops the WebView from offering to store passwords typed into the page.
      webView.getSettings().setSavePassword(false);
      // Extras are required here, and launch always supplies them.
      Bundle bundle = this.getIntent().getExtras();
      this.redirectUri = bundle.getString("redirect_uri");
      // Every extra, plus this response_type, goes into the authorize URL's parameters.
      bundle.putString("response_type", "token");
      String authorizeUrl = UrlBuilder.buildUrl("https://oauth.api.189.cn/emp/oauth2/v2/authorize", bundle);
      webView.loadUrl(authorizeUrl);
   }
}
