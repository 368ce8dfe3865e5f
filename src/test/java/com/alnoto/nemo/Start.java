/*
 * Runs the app under Robolectric with no assertions. The "screen" property chooses what to show,
 * defaulting to "online". "manager" sets up an active SIM in slot 0 and takes the activity that
 * CRBTManagerLauncher starts. Any other value is used as a tab tag on MainTabActivity, and the
 * tab's content intent is taken. The chosen activity is built from that intent and laid out at 480
 * by 800. Its visible texts are printed depth-first, and a PNG of the drawn window is written
 * under target.
 */
package com.alnoto.nemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnoto.nemo.activity.CRBTManagerLauncher;
import com.alnoto.nemo.activity.MainTabActivity;
import com.alnoto.nemo.stub.Host;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/**
 * The start, not a test: runs the launcher on Robolectric with the stand-ins, prints the texts on
 * screen and writes target/screen-TAB.png. mvn -B test -Dtest=Start [-Dscreen=online|more|manager]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void run() throws Exception {
    Host.start();
    String screen = System.getProperty("screen", "online");
    Activity host;
    Intent tab;
    if (screen.equals("manager")) { // the ring-back-tone manager's launcher entry, with a China Mobile SIM
      shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
          SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setNumber("13800138000").buildSubscriptionInfo());
      host = Robolectric.setupActivity(CRBTManagerLauncher.class);
      // Null if the launcher starts nothing; the later getComponent call would then throw.
      tab = shadowOf(host).getNextStartedActivity();
    } else {
      MainTabActivity tabs = Robolectric.setupActivity(MainTabActivity.class);
      host = tabs;
      // The tag must exist among the tab host's specs, for example "online" or "more".
      tab = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(screen)).getContentAsIntent();
    }
    // asSubclass throws if the named class is not an Activity.
    Activity activity = Robolectric.buildActivity(Class.forName(tab.getComponent().getClassName())
        .asSubclass(Activity.class), tab).setup().get();
    View root = activity.getWindow().getDecorView();
    for (int pass = 0; pass < 2; pass++) { // the second pass shows what the first one loaded
      root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      root.layout(0, 0, 480, 800);
      // Idling runs work posted during layout, such as finished loads, so the second pass lays out
      // what that work added.
      ShadowLooper.idleMainLooper();
    }
    System.out.println("== " + host.getTitle() + " / " + screen);
    print(root);
    Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    String file = "target/screen-" + screen + ".png";
    FileOutputStream out = new FileOutputStream(file);
    // PNG is lossless, so the quality argument of 100 has no effect.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
    System.out.println("== screenshot: " + file);
  }

  static void print(View v) {
    // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped as
    // a whole.
    if (!v.isShown()) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
      System.out.println(((TextView) v).getText());
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
  }
}
