/*
 * Robolectric tests of the online ring tab, run against a stub server that each test starts and
 * stops. Each test opens the tab the way the tab host does. It then forces a layout through
 * list(), so the ListView builds rows that can be read or clicked. The tests cover paging, play
 * and stop on tap, the forced-upgrade dialog, the exit broadcast and the retry path when the
 * server is down.
 */
package com.alnoto.nemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.ringtone.RingtoneUtils;
import com.alnoto.nemo.stub.Host;
import com.alnoto.nemo.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OnlineTabTest {
  StubServer server;

  /**
   * Each test gets a fresh stub server. serverDownShowsRetryAndRetryLoads puts a new one into the
   * field, so tearDown always stops whichever server is current.
   */
  @Before public void setUp() throws Exception { server = Host.start(); }
  @After public void tearDown() { server.stop(); }

  /** The online tab as the start shows it: from the tab host's spec. */
  static ActivityController<MainOnlineRingActivity> onlineTab() {
    // Taking the intent from the host's "online" spec gives the tab activity the same intent the
    // tab host would give it, instead of a bare one.
    MainTabActivity host = Robolectric.setupActivity(MainTabActivity.class);
    Intent intent = shadowOf(shadowOf(host.getTabHost()).getSpecByTag("online")).getContentAsIntent();
    return Robolectric.buildActivity(MainOnlineRingActivity.class, intent).setup();
  }

  static ListView list(MainOnlineRingActivity a) {
    ListView list = (ListView) a.findViewById(R.id.online_list);
    // A ListView only makes child rows once it is laid out, and 480 by 2000 is tall enough for the
    // rows these tests read. Idling the main looper afterwards lets posted loads and adapter
    // updates land before the rows are read.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 2000);
    ShadowLooper.idleMainLooper();
    return list;
  }

  static String title(ListView list, int i) {
    return ((TextView) list.getChildAt(i).findViewById(R.id.ring_title)).getText().toString();
  }

  @Test
  public void startShowsOnlineRingsAndTheLastRowLoadsTheNextPage() {
    ListView list = list(onlineTab().get());
    assertEquals("Morning Bell", title(list, 0));
    // Laying out again after the first page has arrived brings the last row on screen, which asks
    // for the next page. The adapter then grows to 5, with the second page's last ring at index 4.
    list = list((MainOnlineRingActivity) list.getContext());
    assertEquals(5, list.getAdapter().getCount());
    assertEquals("Night Train", title(list, 4));
  }

  @Test
  public void tappingARingPlaysItAndTappingAgainStops() {
    MainOnlineRingActivity a = onlineTab().get();
    ListView list = list(a);
    shadowOf(list).performItemClick(1);
    assertEquals(102, RingtoneUtils.getCurrentSongId());
    assertEquals("Blue River", RingtoneUtils.getCurrentSong().title);
    // The row's activated state is read only after a fresh layout, so it reflects the ring now
    // playing.
    list(a);
    assertTrue(list.getChildAt(1).isActivated());
    shadowOf(list).performItemClick(1);
    assertEquals(-1, RingtoneUtils.getCurrentSongId());
  }

  @Test
  public void forcedUpgradeShowsAnUndismissableDialogOnce() throws Exception {
    server.config.put("upgrade", "force");
    ActivityController<MainOnlineRingActivity> c = onlineTab();
    c.pause().resume();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(server.config.getString("desc"), shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals(server.config.getString("url"), shadowOf(c.get()).getNextStartedActivity().getDataString());
    // Back is swallowed while a forced upgrade is pending, so the dialog stays up.
    dialog.onBackPressed();
    assertTrue(dialog.isShowing());
    // A second resume must not stack another dialog: the latest dialog is the same object, and
    // only one was ever shown.
    c.pause().resume();
    assertSame(dialog, ShadowDialog.getLatestDialog());
    assertEquals(1, ShadowDialog.getShownDialogs().size());
  }

  @Test
  public void exitBroadcastFinishesTheScreen() {
    MainOnlineRingActivity a = onlineTab().get();
    a.sendBroadcast(new Intent("com.alnoto.nemo.ExitApp"));
    ShadowLooper.idleMainLooper();
    assertTrue(a.isFinishing());
  }

  @Test
  public void serverDownShowsRetryAndRetryLoads() throws Exception {
    // Stopping the server before the tab is created makes the first load fail, so the retry view
    // shows over an empty list. Starting a server again and clicking retry hides the view and
    // loads the first page.
    server.stop();
    MainOnlineRingActivity a = onlineTab().get();
    TextView retry = (TextView) a.findViewById(R.id.online_retry);
    assertEquals(View.VISIBLE, retry.getVisibility());
    assertEquals(0, list(a).getAdapter().getCount());
    server = Host.start();
    retry.performClick();
    assertEquals(View.GONE, retry.getVisibility());
    assertEquals("Morning Bell", title(list(a), 0));
  }
}
