/*
 * Tests RingtoneUtils' setters for the ringtone, notification, alarm and contact slots, plus its
 * duration filter and duration formatting, against a stub media store. A successful set writes the
 * system default URI, flags the media row, and keeps the song in a static field. It also
 * broadcasts ACTION_SET_RINGTONE with a type mask and the URI, and shows a toast. A failed set
 * shows a toast and writes nothing. RingBoxTest reuses addSong and media.
 */
package com.alnoto.nemo.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.alnoto.nemo.R;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.stub.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneUtilsTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // Every test routes the media authority to the stub provider, so inserts and queries on
    // MediaStore URIs reach it.
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
  }

  /** Writes a sound file and adds it to the media store's external or internal volume. */
  public static long addSong(String title, long seconds, boolean internal, boolean ringtone) throws IOException {
    // The file holds 64 zero bytes and is named after the title. The row stores duration in
    // milliseconds, so 30 seconds becomes 30000, and the returned id is parsed from the URI that
    // insert hands back.
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), title + ".mp3");
    FileOutputStream out = new FileOutputStream(file);
    out.write(new byte[64]);
    out.close();
    ContentValues v = new ContentValues();
    v.put(MediaStore.Audio.Media.DATA, file.getPath());
    v.put(MediaStore.Audio.Media.TITLE, title);
    v.put(MediaStore.Audio.Media.DURATION, seconds * 1000);
    v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
    v.put(MediaStore.Audio.Media.IS_RINGTONE, ringtone);
    Uri volume = internal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(volume, v));
  }

  /**
   * This always builds the external-volume URI for an id, even for songs added to the internal
   * volume. The expected default URIs in these tests are built this way.
   */
  public static Uri media(long id) {
    return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
  }

  private Uri defaultUri(int type) {
    return RingtoneManager.getActualDefaultRingtoneUri(app, type);
  }

  /**
   * Keeps only the ACTION_SET_RINGTONE intents out of everything the application broadcast, so
   * other broadcasts do not throw off the counts.
   */
  private List<Intent> setRingtoneBroadcasts() {
    List<Intent> sent = new ArrayList<Intent>();
    for (Intent i : shadowOf(app).getBroadcastIntents()) {
      if (RingtoneUtils.ACTION_SET_RINGTONE.equals(i.getAction())) {
        sent.add(i);
      }
    }
    return sent;
  }

  /**
   * Reads one integer column of a song's row; for example, IS_RINGTONE is 1 after a successful
   * set.
   */
  private int flag(long id, String column) {
    Cursor c = app.getContentResolver().query(media(id), new String[] { column }, null, null, null);
    c.moveToFirst();
    int v = c.getInt(0);
    c.close();
    return v;
  }

  @Test
  public void setsRingtoneByMediaId() throws IOException {
    long id = addSong("Song", 30, false, false);
    RingtoneUtils.setRingtone(app, id);
    assertEquals(media(id), defaultUri(RingtoneManager.TYPE_RINGTONE));
    assertEquals("Song", RingtoneUtils.ringtoneSong.title);
    assertEquals(1, flag(id, MediaStore.Audio.Media.IS_RINGTONE));
    Intent sent = setRingtoneBroadcasts().get(0);
    // The broadcast carries the slot mask in "type" and the content URI in "uri".
    assertEquals(RingtoneUtils.FLAG_RINGTONE, sent.getIntExtra("type", 0));
    assertEquals(media(id), sent.getParcelableExtra("uri"));
    assertEquals(app.getString(R.string.playback_infobox_ringtone_success), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void silentTwiceOnlyToastsTheSecondTime() throws IOException {
    RingtoneUtils.setRingtone(app, addSong("Song", 30, false, false));
    // Going from a real ringtone to SILENT_ID clears the default URI to null. That is a change, so
    // a second broadcast goes out. Repeating SILENT_ID changes nothing, so only a different toast
    // appears and the count stays at 2.
    RingtoneUtils.setRingtone(app, RingtoneUtils.SILENT_ID);
    assertNull(defaultUri(RingtoneManager.TYPE_RINGTONE));
    assertEquals(app.getString(R.string.ring_tone_set, "静音"), ShadowToast.getTextOfLatestToast());
    assertEquals(2, setRingtoneBroadcasts().size());

    RingtoneUtils.setRingtone(app, RingtoneUtils.SILENT_ID);
    assertEquals("当前来电铃声已经是“静音”", ShadowToast.getTextOfLatestToast());
    assertEquals(2, setRingtoneBroadcasts().size());
  }

  @Test
  public void setsNotificationAndAlarm() throws IOException {
    long id = addSong("Song", 30, false, false);
    RingtoneUtils.setNotificationTone(app, id);
    assertEquals(media(id), defaultUri(RingtoneManager.TYPE_NOTIFICATION));
    assertEquals("Song", RingtoneUtils.notificationSong.title);
    RingtoneUtils.setAlarmTone(app, id);
    assertEquals(media(id), defaultUri(RingtoneManager.TYPE_ALARM));
    assertEquals("Song", RingtoneUtils.alarmSong.title);
    assertEquals(1, flag(id, MediaStore.Audio.Media.IS_NOTIFICATION));
    assertEquals(1, flag(id, MediaStore.Audio.Media.IS_ALARM));
  }

  @Test
  public void secondNotificationWithoutItsOwnSlotSetsTheNotification() throws IOException {
    long id = addSong("Song", 30, false, false);
    // The two true flags take the second-notification path. With no slot of its own, the call sets
    // the ordinary notification default, and the broadcast says FLAG_NOTIFICATION.
    RingtoneUtils.setNotificationToneInternal(app, id, true, true);
    assertEquals(media(id), defaultUri(RingtoneManager.TYPE_NOTIFICATION));
    assertEquals(RingtoneUtils.FLAG_NOTIFICATION, setRingtoneBroadcasts().get(0).getIntExtra("type", 0));
  }

  @Test
  public void setsContactRing() throws IOException {
    long id = addSong("Song", 30, false, false);
    // Setting a contact's ring is one update on the contacts table, selected by "_id = 7", which
    // writes the song's content URI as text into CUSTOM_RINGTONE.
    assertEquals(true, RingtoneUtils.setContactRingtone(app, id, 7));
    List<ShadowContentResolver.UpdateStatement> updates = shadowOf(app.getContentResolver()).getUpdateStatements();
    ShadowContentResolver.UpdateStatement update = updates.get(updates.size() - 1);
    assertEquals(ContactsContract.Contacts.CONTENT_URI, update.getUri());
    assertEquals("_id = 7", update.getWhere());
    assertEquals(media(id).toString(), update.getContentValues().getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
  }

  @Test
  public void setsSeveralSlotsFromOneMask() throws IOException {
    long id = addSong("Song", 30, false, false);
    int mask = RingtoneUtils.FLAG_RINGTONE | RingtoneUtils.FLAG_NOTIFICATION | RingtoneUtils.FLAG_ALARM;
    // A mask of all three flags sets each default in one call and sends a single broadcast whose
    // type is the whole mask, not one broadcast per slot.
    RingtoneUtils.setAllRingtonesInternal(app, id, true, mask, true);
    for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
      assertEquals(media(id), defaultUri(type));
    }
    // The bitwise and of the three flags is 1 only if all three are 1.
    assertEquals(1, flag(id, MediaStore.Audio.Media.IS_RINGTONE) & flag(id, MediaStore.Audio.Media.IS_NOTIFICATION) & flag(id, MediaStore.Audio.Media.IS_ALARM));
    assertEquals("Song", RingtoneUtils.alarmSong.title);
    assertEquals(mask, setRingtoneBroadcasts().get(0).getIntExtra("type", 0));
  }

  @Test
  public void unknownIdToastsFailureAndWritesNothing() {
    // Id 99 has no row in the stub store.
    RingtoneUtils.setRingtone(app, 99);
    assertEquals(app.getString(R.string.playback_setringtone_failed), ShadowToast.getTextOfLatestToast());
    // This call adds exactly one failure toast for the whole mask, not one per flag, so the count
    // is 2 after the two calls.
    RingtoneUtils.setAllRingtonesInternal(app, 99, true, RingtoneUtils.FLAG_ALARM | RingtoneUtils.FLAG_NOTIFICATION, false);
    assertEquals(2, ShadowToast.shownToastCount());
    RingtoneUtils.setAlarmTone(app, 99);
    assertEquals(app.getString(R.string.playback_infobox_alarm_failed), ShadowToast.getTextOfLatestToast());
    assertEquals(false, RingtoneUtils.setContactRingtone(app, 99, 7));
    // None of the failed calls touched the defaults, the broadcasts or the content resolver's
    // updates.
    assertNull(defaultUri(RingtoneManager.TYPE_RINGTONE));
    assertNull(defaultUri(RingtoneManager.TYPE_ALARM));
    assertNull(defaultUri(RingtoneManager.TYPE_NOTIFICATION));
    assertEquals(0, setRingtoneBroadcasts().size());
    assertEquals(0, shadowOf(app.getContentResolver()).getUpdateStatements().size());
  }

  @Test
  public void listsRingtonesByDuration() throws IOException {
    // Three internal ringtones of 3, 10 and 40 seconds, plus a 10-second song not flagged as a
    // ringtone, which every query leaves out.
    addSong("c", 3, true, true);
    addSong("b", 10, true, true);
    addSong("a", 40, true, true);
    addSong("music", 10, true, false);
    // Bounds are in seconds. A range of 5 to 30 keeps only b; -1 as the upper bound removes that
    // bound, keeping a and b; a lower bound of -1 or 0 keeps c too. The expected order a, b, c is
    // the reverse of insertion.
    assertEquals("[b]", titles(RingtoneUtils.getRingtoneSongsByDuration(app, 5, 30)));
    assertEquals("[a, b]", titles(RingtoneUtils.getRingtoneSongsByDuration(app, 5, -1)));
    assertEquals("[a, b, c]", titles(RingtoneUtils.getRingtoneSongsByDuration(app, -1, -1)));
    assertEquals("[a, b, c]", titles(RingtoneUtils.getRingtoneSongsByDuration(app, 0, -1)));
  }

  private static String titles(List<RingWrapper> songs) {
    List<String> t = new ArrayList<String>();
    for (RingWrapper s : songs) {
      t.add(s.title);
    }
    return t.toString();
  }

  @Test
  public void formatsDuration() {
    // Durations under an hour show minutes and seconds, so 65 gives 1:05. From 3600 up, hours lead
    // and minutes take two digits, so 3725 (1 h 2 min 5 s) gives 1:02:05.
    assertEquals("1:05", RingtoneUtils.formatDuration(app, 65));
    assertEquals("59:59", RingtoneUtils.formatDuration(app, 3599));
    assertEquals("1:00:00", RingtoneUtils.formatDuration(app, 3600));
    assertEquals("1:02:05", RingtoneUtils.formatDuration(app, 3725));
  }
}
