/*
 * Tests the ring-back tone manager screen end to end against the stub server. The SIMs the device
 * reports decide which number the screen uses, and so which account, status text or flipper child
 * appears. open() goes through the launcher activity the way a user does. list(), row(), tap() and
 * press() lay out the manager view, find a row by title and act on it, each idling the main looper
 * so server replies and dialogs land before the next assertion. The tests cover listing and
 * paging, token sign-in, subscribing, ordering, deleting, gifting, playback, two-SIM tabs and a
 * server-side switch-off.
 */
package com.alnoto.nemo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alnoto.nemo.AppFlags;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.CRBTManagerLauncher;
import com.alnoto.nemo.activity.EveManagerActivity;
import com.alnoto.nemo.activity.MainOnlineRingActivity;
import com.alnoto.nemo.api.ApiConfig;
import com.alnoto.nemo.api.ApiSettings;
import com.alnoto.nemo.ctmusic.CTAuthViewActivity;
import com.alnoto.nemo.ctmusic.LoginHelper;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringtone.RingtoneUtils;
import com.alnoto.nemo.stub.Host;
import com.alnoto.nemo.stub.StubServer;
import com.alnoto.nemo.widget.EveScrollScreen;
import com.alnoto.nemo.widget.EveTabView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class CrbtManagerTest {
  // Numbers of stub-server.json: China Mobile open, China Mobile not opened, China Telecom open.
  static final String CM = "13800138000", CM_CLOSED = "13900139000", CT = "18900189000";
  StubServer server;

  /**
   * These statics live across tests in one JVM. Resetting them means each test starts with no
   * province, session or token, with the feature switched on and no bound music service.
   */
  @Before public void setUp() throws Exception {
    server = Host.start();
    ApiSettings.cmProvinceId = 0;
    ApiSettings.sessionKey = null;
    LoginHelper.loginToken = null;
    AppFlags.crbtEnabled = true;
    RingtoneUtils.musicService = null;
  }

  @After public void tearDown() { server.stop(); }

  /** The device's SIMs, by number. */
  static void sims(String... numbers) {
    // Builds one subscription per number, with ids from 1 and slots from 0, and hands them to the
    // shadow SubscriptionManager. A test that never calls this has no active SIM.
    SubscriptionInfo[] infos = new SubscriptionInfo[numbers.length];
    for (int i = 0; i < numbers.length; i++) {
      infos[i] = SubscriptionInfoBuilder.newBuilder().setId(i + 1).setSimSlotIndex(i).setNumber(numbers[i])
          .buildSubscriptionInfo();
    }
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class))
        .setActiveSubscriptionInfos(infos);
  }

  /** The manager as its launcher entry opens it. */
  static EveManagerActivity open() {
    Activity launcher = Robolectric.setupActivity(CRBTManagerLauncher.class);
    // The manager is built from the intent the launcher started, so it sees exactly what the
    // launcher passes.
    return Robolectric.buildActivity(EveManagerActivity.class, shadowOf(launcher).getNextStartedActivity())
        .setup().get();
  }

  static View content(Activity a) {
    return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  static ExpandableListView list(EveCRBTManagerView v) {
    // Idling first lets pending server replies fill the adapters. The expandable list then needs a
    // 480 by 3000 layout before it has child rows to search.
    ShadowLooper.idleMainLooper();
    v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
    v.layout(0, 0, 480, 3000);
    return (ExpandableListView) v.findViewById(R.id.main_list);
  }

  /** The last row on screen with this title: online rows follow the "mine" ones. */
  static View row(EveCRBTManagerView v, String title) {
    ExpandableListView list = list(v);
    View found = null;
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView t = (TextView) list.getChildAt(i).findViewById(R.id.ring_title);
      if (t != null && t.getText().toString().equals(title)) found = list.getChildAt(i);
    }
    return found;
  }

  static void tap(EveCRBTManagerView v, String title) {
    View row = row(v, title);
    ExpandableListView list = (ExpandableListView) row.getParent();
    // Clicks through the list with the row's flat position, so the list's own item-click handling
    // runs rather than a plain view click.
    list.performItemClick(row, list.getPositionForView(row), 0);
    ShadowLooper.idleMainLooper();
  }

  static void press(EveCRBTManagerView v, String title, int button) {
    row(v, title).findViewById(button).performClick();
    ShadowLooper.idleMainLooper();
  }

  /**
   * Which button confirms differs per dialog; for example, the gift dialog sends on
   * BUTTON_NEGATIVE while the delete dialog cancels on it.
   */
  static AlertDialog answer(int button) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(button).performClick();
    ShadowLooper.idleMainLooper();
    return dialog;
  }

  static String alert() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  static List<String> titles(ArrayList rings) {
    List<String> titles = new ArrayList<String>();
    // The views keep raw lists, so each element is cast to RingWrapper.
    for (Object ring : rings) titles.add(((RingWrapper) ring).title);
    return titles;
  }

  @Test
  public void launcherEntryOpensTheManager() {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    List<String> entries = new ArrayList<String>();
    // Lists this package's launcher activities as "class label" strings and expects the manager
    // launcher with its label.
    for (ResolveInfo entry : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0)) {
      entries.add(entry.activityInfo.name + " " + entry.loadLabel(pm));
    }
    assertTrue(entries.toString(), entries.contains(CRBTManagerLauncher.class.getName() + " 彩铃管理"));
    Activity launcher = Robolectric.setupActivity(CRBTManagerLauncher.class);
    // The launcher starts the manager, finishes itself and leaves AppFlags.crbtMode set to manager
    // mode.
    assertEquals(EveManagerActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    assertTrue(launcher.isFinishing());
    assertEquals(AppFlags.CRBT_MODE_MANAGER, AppFlags.crbtMode);
  }

  @Test
  public void chinaMobileNumberListsItsRingsAndTheOnlineListPageByPage() throws Exception {
    sims(CM);
    EveManagerActivity a = open();
    EveCRBTManagerView v = (EveCRBTManagerView) content(a);
    assertEquals("彩铃管理", a.getTitle());
    // Flipper child 0 is the list. The online list's first page holds three rings and a trailing
    // "more" entry.
    assertEquals(0, v.viewFlipper.getDisplayedChild());
    assertEquals(Arrays.asList("Spring Breeze"), titles(v.mineRings));
    assertEquals(Arrays.asList("Spring Breeze", "Harbor Lights", "Snow Lantern", "more"), titles(v.onlineRings));
    // row() returns the online row, which marks a ring this number already owns.
    assertEquals(View.VISIBLE, row(v, "Spring Breeze").findViewById(R.id.crbt_owned).getVisibility());
    server.stop(); // with the server gone the next page fails, and the row asks for it again
    tap(v, "更多");
    // The page stays at 0 after the failure. A new server at ApiConfig.serverUrl then serves page
    // two, which replaces the online list. The field is reassigned so tearDown stops the new
    // server.
    assertEquals(0, v.category.page);
    server = new StubServer();
    ApiConfig.serverUrl = server.url();
    tap(v, "更多");
    assertEquals(Arrays.asList("Tea House", "Evening Bus"), titles(v.onlineRings));
  }

  @Test
  public void chinaTelecomNumberSignsInThenListsItsRings() {
    sims(CT);
    EveManagerActivity a = open();
    EveCRBTManagerView v = (EveCRBTManagerView) content(a);
    // Without a token, this number lands on flipper child 3 with the sign-in error status, and the
    // manager starts the sign-in screen.
    assertEquals(3, v.viewFlipper.getDisplayedChild());
    assertEquals(a.getString(R.string.details_status_login_ct_error), v.statusText.getText().toString());
    Intent signIn = shadowOf(a).getNextStartedActivity();
    CTAuthViewActivity auth = Robolectric.buildActivity(CTAuthViewActivity.class, signIn).setup().get();
    WebView web = (WebView) content(auth);
    // The redirect carrying access_token=t1 stores the token. Once the looper runs, the manager
    // shows its list with one ring in mine and four online entries.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signIn.getStringExtra("redirect_uri") + "#access_token=t1");
    ShadowLooper.idleMainLooper();
    assertEquals(0, v.viewFlipper.getDisplayedChild());
    assertEquals(Arrays.asList("Harbor Lights"), titles(v.mineRings));
    assertEquals(4, v.onlineRings.size());
  }

  @Test
  public void notOpenedOffersSubscribingWhichNeedsPayment() throws Exception {
    sims(CM_CLOSED);
    EveCRBTManagerView v = (EveCRBTManagerView) content(open());
    // A number not yet opened gets one list header offering to subscribe. Ordering from an online
    // row asks for confirmation first; for an unpaid account it then shows crbt_unpaid, and the
    // server keeps the service closed.
    assertEquals(1, list(v).getHeaderViewsCount());
    assertEquals(Arrays.asList("Spring Breeze", "Harbor Lights", "Snow Lantern", "more"), titles(v.onlineRings));
    press(v, "Harbor Lights", R.id.btn_crbt_order);
    answer(AlertDialog.BUTTON_POSITIVE);
    assertEquals(v.getResources().getString(R.string.crbt_unpaid), alert());
    assertFalse(server.crbt.user(CM_CLOSED).getBoolean("open"));

    server.crbt.markPaid(CM_CLOSED);
    // After payment, the header's subscribe button opens the service, the header goes away, and
    // the adapter shows two groups.
    v.findViewById(R.id.btn_order_crbt).performClick();
    answer(AlertDialog.BUTTON_POSITIVE);
    assertTrue(server.crbt.user(CM_CLOSED).getBoolean("open"));
    assertEquals(0, list(v).getHeaderViewsCount());
    assertEquals(2, v.adapter.getGroupCount());
  }

  @Test
  public void orderNeedsPaymentThenAddsTheRingToMine() throws Exception {
    sims(CM);
    EveCRBTManagerView v = (EveCRBTManagerView) content(open());
    // An opened but unpaid number gets crbt_unpaid straight away, with no confirm dialog, and mine
    // stays at one ring.
    press(v, "Harbor Lights", R.id.btn_crbt_order);
    assertEquals(v.getResources().getString(R.string.crbt_unpaid), alert());
    assertEquals(1, v.mineRings.size());

    server.crbt.markPaid(CM);
    press(v, "Harbor Lights", R.id.btn_crbt_order);
    assertEquals(Arrays.asList("Spring Breeze", "Harbor Lights"), titles(v.mineRings));
    // Once the ring is owned, its online row shows the owned marker and hides its order button.
    View online = row(v, "Harbor Lights");
    assertEquals(View.VISIBLE, online.findViewById(R.id.crbt_owned).getVisibility());
    assertEquals(View.GONE, online.findViewById(R.id.btn_crbt_order).getVisibility());

    tap(v, "更多"); // the next page's "Evening Bus" is ordered through its order link
    press(v, "Evening Bus", R.id.btn_crbt_order);
    assertEquals(Arrays.asList("Spring Breeze", "Harbor Lights", "Evening Bus"), titles(v.mineRings));
    // The server keeps ring ids in the order they were ordered: 201, 202, then 205 from the second
    // page.
    assertEquals("[\"201\",\"202\",\"205\"]", server.crbt.user(CM).getJSONArray("rings").toString());
  }

  @Test
  public void deleteAfterConfirmRemovesTheRingAndStopsItsPlay() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
    sims(CM);
    // The server's order, 204 then 201, is the order of mineRings, so Tea House sits at index 0.
    server.crbt.user(CM).put("rings", new JSONArray("[\"204\",\"201\"]")); // Tea House is only in mine
    EveCRBTManagerView v = (EveCRBTManagerView) content(open());
    press(v, "Tea House", R.id.btn_crbt_delete);
    // In the delete dialog, BUTTON_NEGATIVE cancels, so both rings stay.
    answer(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(2, v.mineRings.size());
    tap(v, "Tea House"); // the first tap binds the music service
    tap(v, "Tea House");
    assertEquals(((RingWrapper) v.mineRings.get(0)).id, RingtoneUtils.getCurrentSongId());
    press(v, "Tea House", R.id.btn_crbt_delete);
    // Confirming removes the ring both locally and on the server, and stops playback, leaving the
    // current id at -1.
    answer(AlertDialog.BUTTON_POSITIVE);
    assertEquals(Arrays.asList("Spring Breeze"), titles(v.mineRings)); // now in the deleted ring's row
    assertEquals(-1, RingtoneUtils.getCurrentSongId());
    assertEquals("[\"201\"]", server.crbt.user(CM).getJSONArray("rings").toString());
  }

  @Test
  public void giftGoesToTheTypedNumberAndAMalformedOneIsRefused() throws Exception {
    sims(CM);
    server.crbt.markPaid(CM);
    EveCRBTManagerView v = (EveCRBTManagerView) content(open());
    press(v, "Spring Breeze", R.id.btn_crbt_gift);
    // A ten-digit number is refused with crbt_bad_number, and nothing reaches the eleven-digit
    // account.
    v.giftInput.setText("1370013700");
    answer(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(v.getResources().getString(R.string.crbt_bad_number), alert());
    assertEquals(0, server.crbt.user("13700137000").getJSONArray("rings").length());
    press(v, "Spring Breeze", R.id.btn_crbt_gift);
    v.giftInput.setText("13700137000");
    answer(AlertDialog.BUTTON_NEGATIVE);
    // The correctly typed number receives Spring Breeze's id, 201.
    assertEquals("[\"201\"]", server.crbt.user("13700137000").getJSONArray("rings").toString());
  }

  @Test
  public void tappingARingPlaysItAndTappingAgainStops() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
    sims(CM);
    EveCRBTManagerView v = (EveCRBTManagerView) content(open());
    tap(v, "Snow Lantern"); // the first tap binds the music service
    tap(v, "Snow Lantern");
    // The second tap plays Snow Lantern (id 203) and marks its row activated. A third tap stops
    // it.
    assertEquals(203, RingtoneUtils.getCurrentSongId());
    assertTrue(row(v, "Snow Lantern").isActivated());
    tap(v, "Snow Lantern");
    assertEquals(-1, RingtoneUtils.getCurrentSongId());
  }

  @Test
  public void unknownOrUnicomNumberShowsItsStatusAndStopsLoading() {
    // With no SIM the flipper shows child 3 with login_error, while the number 13000130000 gets
    // login_cmd_error. Neither case leaves the loading flag set.
    EveCRBTManagerView v = (EveCRBTManagerView) content(open());
    assertEquals(3, v.viewFlipper.getDisplayedChild());
    assertEquals(v.getResources().getString(R.string.details_status_login_error), v.statusText.getText().toString());
    assertFalse(v.loading);
    sims("13000130000");
    v = (EveCRBTManagerView) content(open());
    assertEquals(v.getResources().getString(R.string.details_status_login_cmd_error), v.statusText.getText().toString());
    assertFalse(v.loading);
  }

  @Test
  public void twoSimsShowTwoTabsThatFollowTheScreens() {
    sims(CM, CM_CLOSED);
    // With two SIMs the content is a container holding a tab strip and a scroll screen, with one
    // manager view per number.
    ViewGroup container = (ViewGroup) content(open());
    EveTabView tabs = (EveTabView) container.getChildAt(0);
    EveScrollScreen screens = (EveScrollScreen) container.getChildAt(1);
    assertEquals(2, tabs.getChildCount());
    tabs.getChildAt(1).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(1, screens.getDisplayedChild());
    assertFalse(((EveCRBTManagerView) screens.getChildAt(1)).isLocalMode); // the second SIM's number
    // Moving the screens directly also moves the tab selection, so tabs and screens stay in step
    // whichever one moves.
    screens.setToScreen(0);
    assertTrue(tabs.getChildAt(0).isSelected());
    tabs.getChildAt(1).performClick(); // each showing loads the screen again; its header stays one
    ShadowLooper.idleMainLooper();
    // Child 1 belongs to CM_CLOSED, which has the subscribe header. Reloading on a second showing
    // must not add another header.
    assertEquals(1, list((EveCRBTManagerView) screens.getChildAt(1)).getHeaderViewsCount());
  }

  @Test
  public void restrictedWhenTheServerTurnsTheServiceOff() throws Exception {
    server.config.put("crbt", false);
    // The service switch comes from the server config, which MainOnlineRingActivity fetches. With
    // crbt set to false, the manager shows flipper child 5.
    Robolectric.setupActivity(MainOnlineRingActivity.class); // the online tab reads the server's config
    ShadowLooper.idleMainLooper();
    sims(CM);
    assertEquals(5, ((EveCRBTManagerView) content(open())).viewFlipper.getDisplayedChild());
  }
}
