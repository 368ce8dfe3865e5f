/*
 * Sends the download broadcast twice. Without DOWNLOAD_PATH nothing is started. With it, a VIEW
 * intent is expected for the file URI built from the path and the APK MIME type.
 */
package com.alnoto.mine.ui.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
  @Test
  public void downloadedApkGoesToTheInstaller() {
    // The app's start (AppConfig) registers the receiver through NotificationHelper.
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent("com.alnoto.mine.appwall.ACTION_DOWNLOADED_TO_INSTALL");
    app.sendBroadcast(intent);
    // Robolectric delivers broadcasts through the main looper, so it is idled before checking;
    // getNextStartedActivity also removes the intent it returns.
    ShadowLooper.idleMainLooper();
    assertNull(shadowOf(app).getNextStartedActivity());

    app.sendBroadcast(intent.putExtra("DOWNLOAD_PATH", "/sdcard/app.apk"));
    ShadowLooper.idleMainLooper();
    Intent install = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("file:///sdcard/app.apk", install.getDataString());
    assertEquals("application/vnd.android.package-archive", install.getType());
  }
}
