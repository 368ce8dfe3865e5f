/*
 * Drives the "more" tab and the screens it opens against the server started in setUp, checking
 * intents, dialogs, toasts, preferences and registered receivers. The static helpers click, wait,
 * open and confirm, and each one idles the main looper so posted work and loading dialogs finish
 * before the assertions. Each test builds its own activities, and a second more() builds a fresh
 * tab to show what was stored rather than what is on screen.
 */
package com.alnoto.nemo.activity;

import static com.alnoto.nemo.ringtone.RingtoneUtilsTest.addSong;
import static com.alnoto.nemo.ringtone.RingtoneUtilsTest.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.media.RingtoneManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.ApiConstants;
import com.alnoto.nemo.ctmusic.CTAuthViewActivity;
import com.alnoto.nemo.ringbox.RingBox;
import com.alnoto.nemo.ringtone.PrefKeys;
import com.alnoto.nemo.ringtone.PrefsStore;
import com.alnoto.nemo.ringtone.RingtoneUtils;
import com.alnoto.nemo.stub.Host;
import com.alnoto.nemo.stub.StubServer;
import com.alnoto.nemo.util.BroadcastActions;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
  /**
   * The server object Host.start returns; tests read the feedback it received and change its
   * config.
   */
  StubServer server;

  @Before public void setUp() throws Exception {
    server = Host.start();
    // RingBox keeps one per process; Robolectric makes an app per test.
    Field box = RingBox.class.getDeclaredField("instance");
    // The field is private and static, so it is opened by reflection, and the null target passed
    // to set addresses the static field.
    box.setAccessible(true);
    box.set(null, null);
  }

  /**
   * Runs after every test, including failing ones, so no test leaves the server running.
   */
  @After public void tearDown() { server.stop(); }

  /** The "more" tab as the start shows it: from the tab host's spec. */
  static MoreActivity more() {
    // A fresh host and tab on every call, with no state on screen carried over from earlier calls.
    MainTabActivity host = Robolectric.setupActivity(MainTabActivity.class);
    Intent intent = shadowOf(shadowOf(host.getTabHost()).getSpecByTag("more")).getContentAsIntent();
    return Robolectric.buildActivity(MoreActivity.class, intent).setup().get();
  }

  static Intent click(Activity a, int id) {
    // performClick runs the handler synchronously; the idle then runs whatever the handler posted.
    a.findViewById(id).performClick();
    ShadowLooper.idleMainLooper();
    // Returns null when nothing was started, and removes the returned intent from the shadow's
    // queue.
    return shadowOf(a).getNextStartedActivity();
  }

  static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  static <T extends Activity> T open(Class<T> type, Intent intent) {
    // Checks the target class first, so a wrong screen fails with both class names rather than a
    // later cast error.
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** The share runs on a worker thread: waits for the screen it starts. */
  static Intent started(Activity a) throws InterruptedException {
    Intent intent = null;
    // Up to 200 tries 10 ms apart, about two seconds, before giving up and returning null.
    for (int i = 0; i < 200 && intent == null; i++) {
      Thread.sleep(10);
      intent = shadowOf(a).getNextStartedActivity();
    }
    ShadowLooper.idleMainLooper();
    return intent;
  }

  static void confirm() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void eachEntryOpensItsScreen() {
    MoreActivity a = more();
    EveAboutActivity about = open(EveAboutActivity.class, click(a, R.id.textAbout));
    // The about screen's first content child holds its text.
    String shown = ((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    assertEquals("Nemo铃声\n版本 1.0", shown);
    open(FeedbackActivity.class, click(a, R.id.textSuggest));
    open(EveErWeiMaActivity.class, click(a, R.id.textErWeiMa));
    assertEquals("com.alnoto.nemo.activity.EveManagerActivity", click(a, R.id.textOrderRing).getComponent().getClassName());
    Intent market = click(a, R.id.textOpenMarket);
    assertEquals(Intent.ACTION_VIEW, market.getAction());
    assertEquals("market://details?id=com.alnoto.nemo", market.getDataString());

    // The shortcut is read back through ShortcutManager, so the click must pin one for get(0) to
    // succeed.
    a.findViewById(R.id.textCreateShortcut).performClick();
    Intent shortcut = a.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
    assertEquals(MainTabActivity.class.getName(), shortcut.getComponent().getClassName());

    // My rings, with nobody signed in, says the list is empty.
    Intent mine = click(a, R.id.myring);
    assertEquals("nemo_host", mine.getStringExtra("mCategory"));
    EveHostMusicActivity list = open(EveHostMusicActivity.class, mine);
    assertEquals(a.getString(R.string.host_music), list.getTitle());
    assertEquals(View.VISIBLE, list.findViewById(R.id.host_empty).getVisibility());
    assertEquals(a.getString(R.string.list_empty), text(list, R.id.host_empty));
  }

  @Test
  public void feedbackReachesTheServerAndAnEmptyOneIsRefused() {
    FeedbackActivity f = Robolectric.setupActivity(FeedbackActivity.class);
    // Sending with both fields empty shows the warning toast and posts nothing.
    f.findViewById(R.id.feedback_send).performClick();
    assertEquals(f.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
    assertEquals(0, server.users.feedback.length());
    ((EditText) f.findViewById(R.id.feedback_text)).setText(" More rings, please ");
    ((EditText) f.findViewById(R.id.feedback_contact)).setText("lin@example.com");
    f.findViewById(R.id.feedback_send).performClick();
    ShadowLooper.idleMainLooper();
    // The text was sent trimmed; the padded input arrives without its spaces.
    assertEquals("More rings, please", server.users.feedback.optJSONObject(0).optString("text"));
    assertEquals("lin@example.com", server.users.feedback.optJSONObject(0).optString("contact"));
    assertEquals(f.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
    // A successful send closes the screen.
    assertTrue(f.isFinishing());
  }

  @Test
  public void versionCheckSaysNewestOrOffersTheUpgrade() throws Exception {
    MoreActivity a = more();
    click(a, R.id.textVersion);
    // The first check runs before the config change, so the server reports no upgrade.
    assertEquals(a.getString(R.string.newest_version), ShadowToast.getTextOfLatestToast());
    // With "upgrade" set to "suggest", the same tap shows a dialog whose message is the config's
    // "desc".
    server.config.put("upgrade", "suggest");
    click(a, R.id.textVersion);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(server.config.getString("desc"), shadowOf(dialog).getMessage().toString());
  }

  @Test
  public void ringtoneRowPicksARingThatBecomesTheDefaultAndItsLabel() throws Exception {
    long rain = addSong("Rain", 20, false, true);
    addSong("Chirp", 3, false, false);
    MoreActivity a = more();
    Intent pick = click(a, R.id.incallring);
    EveRingToneActivity picker = open(EveRingToneActivity.class, pick);
    ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
    // Of the two songs added, the picker lists only one, which is picked at row 0.
    assertEquals(1, list.getCount());
    shadowOf(list).performItemClick(0);
    assertTrue(picker.isFinishing());
    // Robolectric does not pass results between activities built separately, so the picker's
    // result is handed back by hand.
    shadowOf(a).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    ShadowLooper.idleMainLooper();
    assertEquals(media(rain), RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
    assertEquals("来电铃声  Rain", text(a, R.id.incallring));

    // The picker checks the current ring; a row whose sound can't be found shows the default label.
    picker = open(EveRingToneActivity.class, click(a, R.id.incallring));
    list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
    // Reopening the picker shows the current ring checked in row 0.
    assertEquals(0, list.getCheckedItemPosition());
    RingtoneManager.setActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION, media(99));
    // Refreshing after the change rebuilds the labels, and a fresh tab shows the default label for
    // the notification row.
    RingtoneUtils.refreshRingtones(RingtoneManager.TYPE_NOTIFICATION);
    assertEquals("短信铃声  默认铃声", text(more(), R.id.msgring));
  }

  @Test
  public void clearCacheDeletesTheCacheDirsAfterConfirming() throws Exception {
    MoreActivity a = more();
    // Each cache dir gets a file, so the clear must remove dirs that are not empty.
    for (String dir : new String[] {ApiConstants.tempDir, ApiConstants.imageCacheDir, ApiConstants.musicCacheDir}) {
      new File(dir).mkdirs();
      new File(dir, "x.tmp").createNewFile();
    }
    click(a, R.id.textClearCache);
    confirm();
    for (String dir : new String[] {ApiConstants.tempDir, ApiConstants.imageCacheDir, ApiConstants.musicCacheDir}) {
      assertFalse(dir, new File(dir).exists());
    }
    assertEquals(a.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());

    // With external storage unmounted Android gives no external cache dir; the rest is still cleared.
    a = Robolectric.buildActivity(Unmounted.class).setup().get();
    new File(ApiConstants.tempDir).mkdirs();
    // Reset so the toast checked below comes from this second clear.
    ShadowToast.reset();
    click(a, R.id.textClearCache);
    confirm();
    assertFalse(new File(ApiConstants.tempDir).exists());
    assertEquals(a.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
  }

  public static class Unmounted extends MoreActivity {
    /**
     * Public and static so Robolectric can create it by reflection.
     */
    @Override public File getExternalCacheDir() { return null; }
  }

  @Test
  public void sharingSignsInToThePlatformThenSharesTheText() throws Exception {
    MoreActivity a = more();
    click(a, R.id.textShare);
    Dialog platforms = ShadowDialog.getLatestDialog();
    platforms.findViewById(R.id.wechat).performClick();
    // The started intent carries the real send intent as EXTRA_INTENT; the share starts it from a
    // worker thread, so started polls for it.
    Intent send = started(a).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("com.tencent.mm", send.getPackage());
    assertEquals("海量好听的铃声，快来下载吧", send.getStringExtra(Intent.EXTRA_TEXT));

    // Weibo's message is shown for editing first.
    platforms.findViewById(R.id.sina_weibo).performClick();
    ShareMessageActivity message = open(ShareMessageActivity.class, started(a));
    assertEquals("分享#应用#Nemo铃声，海量好听的铃声，快来下载吧 (来自@示例应用工作室);", text(message, R.id.share_message));
    ((EditText) message.findViewById(R.id.share_message)).setText("Try Nemo");
    message.findViewById(R.id.share_send).performClick();
    send = shadowOf(message).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("com.sina.weibo", send.getPackage());
    assertEquals("Try Nemo", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  /** Taps the login block and feeds the sign-in screen the redirect with a token. */
  static void signIn(MoreActivity a) {
    CTAuthViewActivity auth = open(CTAuthViewActivity.class, click(a, R.id.more_user_loginState));
    // The sign-in screen's first content child is a WebView.
    WebView web = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
    // Handing its client a redirect whose fragment carries an access token stands in for the
    // sign-in page finishing.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
        "https://oauth.api.189.cn/emp/oauth2/default.html#access_token=tok1");
    // Lets the user-info request and the login broadcast complete.
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void signInShowsTheUserTheRowsAndTheUsersLists() {
    MoreActivity a = more();
    // The approval row stays hidden until someone signs in.
    assertEquals(View.GONE, a.findViewById(R.id.approval).getVisibility());
    signIn(a);
    assertEquals("Xiao Lin", text(a, R.id.more_user_loginState));
    assertEquals(View.VISIBLE, a.findViewById(R.id.more_user_quitLogin).getVisibility());
    assertEquals(View.VISIBLE, a.findViewById(R.id.approval).getVisibility());
    // A freshly built tab shows the same name, so the sign-in was stored, not only drawn.
    assertEquals("Xiao Lin", text(more(), R.id.more_user_loginState));

    Intent approval = click(a, R.id.approval);
    assertEquals("nemo_approval", approval.getStringExtra("mCategory"));
    ListView list = (ListView) open(EveHostMusicActivity.class, approval).findViewById(R.id.host_list);
    // The approval list shows what the server holds for the signed-in user: one entry.
    assertEquals(1, list.getAdapter().getCount());
    assertEquals("Blue River", ((Map<?, ?>) list.getAdapter().getItem(0)).get("title"));
  }

  @Test
  public void logoutClearsTheUserAndTheLoginBlock() {
    MoreActivity a = more();
    signIn(a);
    click(a, R.id.more_user_quitLogin);
    confirm();
    PrefsStore prefs = new PrefsStore(a);
    // Each default is the opposite of the expected value, so the assertion passes only if logout
    // wrote the key.
    assertFalse(prefs.getBoolean(PrefKeys.KEY_LOGIN, true));
    assertTrue(prefs.getBoolean(PrefKeys.KEY_LOGGED_OUT, false));
    assertEquals(null, prefs.getString(PrefKeys.KEY_USER_TOKEN, null));
    // The login block returns to the prompt and the signed-in rows hide again.
    assertEquals(a.getString(R.string.click_to_login), text(a, R.id.more_user_loginState));
    assertEquals(View.GONE, a.findViewById(R.id.more_user_quitLogin).getVisibility());
    assertEquals(View.GONE, a.findViewById(R.id.approval).getVisibility());
  }

  @Test
  public void closingTheTabStopsItsLoginBlockListening() {
    // Built directly, without the tab host, so only this activity's receivers are counted.
    ActivityController<MoreActivity> tab = Robolectric.buildActivity(MoreActivity.class).setup();
    assertEquals(1, loginListeners());
    // Destroying the activity must unregister the login-state receiver it registered at setup.
    tab.destroy();
    assertEquals(0, loginListeners());
  }

  static int loginListeners() {
    int n = 0;
    // Counts every receiver registered on the application whose filter includes the login-state
    // action.
    for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
      if (w.intentFilter.hasAction(BroadcastActions.LOGIN_STATE_ACTION)) n++;
    }
    return n;
  }
}
