/*
 * Tests RingBox, the process-wide list of up to 50 rings that, while enabled, moves the phone
 * ringtone from ring to ring. The rings live in a stub media store, and restart() drops the
 * singleton by reflection so a test can check what was persisted. The box must turn itself off
 * when anything else changes the ringtone, and must drop a ring when a delete broadcast names it.
 */
package com.alnoto.nemo.ringbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.alnoto.nemo.ringtone.RingtoneUtilsTest.addSong;
import static com.alnoto.nemo.ringtone.RingtoneUtilsTest.media;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringtone.RingtoneUtils;
import com.alnoto.nemo.stub.MediaStoreProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RingBoxTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private RingBox box;

  @Before
  public void setUp() throws Exception {
    // Ringtone URIs in these tests resolve against the stub provider registered under the media
    // authority.
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    box = restart();
  }

  /** The box as a new process makes it: RingBox keeps one per process, Robolectric one app per test. */
  private RingBox restart() throws Exception {
    // The old instance's receivers are removed first, so its broadcasts cannot act alongside the
    // new instance. Clearing the static field then makes getInstance build a new box from what was
    // stored.
    RingBox.getInstance(app).unregisterReceivers();
    Field instance = RingBox.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    RingBox b = RingBox.getInstance(app);
    b.registerReceivers();
    return b;
  }

  private static RingWrapper ring(long mediaStoreId) {
    RingWrapper r = new RingWrapper();
    r.mediaStoreId = mediaStoreId;
    return r;
  }

  private Uri ringtone() {
    return RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
  }

  @Test
  public void holdsUpToFiftyRingsAndKeepsThem() throws Exception {
    // One online ring plus 49 local ones (i = 1 to 49) fill the 50 slots, so adding a 51st is
    // refused both singly and as a list.
    box.addOnlineRing("s1");
    for (int i = 1; i < 50; i++) {
      assertTrue(box.addRing(ring(i)));
    }
    assertFalse(box.addRing(ring(51)));
    assertFalse(box.addRings(new ArrayList<RingWrapper>(Collections.singletonList(ring(52)))));
    // The reload keeps insertion order: the online ring sits at index 0 and mediaStoreId 49 at
    // index 49.
    RingBox reloaded = restart();
    assertEquals(50, reloaded.getRings().size());
    assertEquals("s1", reloaded.getRings().get(0).onlineSongId);
    assertEquals(49, reloaded.getRings().get(49).mediaStoreId);
  }

  @Test
  public void nextRingSetsTheRingtoneInOrderOrAtRandom() throws Exception {
    long a = addSong("a", 20, false, false);
    long b = addSong("b", 20, false, false);
    box.addRing(ring(a));
    RingWrapper noUri = ring(b);
    // A ring with an empty uri still sets the ringtone through its mediaStoreId. Enabling in
    // sequential mode sets b, and the next step goes to a.
    noUri.uri = "";
    box.addRing(noUri);
    box.mode = RingBox.MODE_SEQUENTIAL;
    box.setEnabled(true);
    assertEquals(media(b), ringtone());
    box.playNextRing(false);
    assertEquals(media(a), ringtone());
    assertEquals("a", RingtoneUtils.ringtoneSong.title);

    box.mode = RingBox.MODE_RANDOM;
    Set<Uri> set = new HashSet<Uri>();
    box.playNextRing(false);
    set.add(ringtone());
    box.playNextRing(false);
    set.add(ringtone());
    // Two random steps give two different ringtones, so with two rings a random pick never repeats
    // the current one. After the looper runs, the box's own changes leave it enabled.
    assertEquals(2, set.size());
    ShadowLooper.idleMainLooper();
    assertTrue(box.isEnabled());
  }

  @Test
  public void turnsOffWhenTheRingtoneIsChangedElsewhere() throws Exception {
    long a = addSong("a", 20, false, false);
    long b = addSong("b", 20, false, false);
    box.addRing(ring(a));
    box.addRing(ring(b));
    box.setEnabled(true);
    // Sets whichever of the two songs the box did not pick, as an outside change would.
    RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, media(a).equals(ringtone()) ? media(b) : media(a));
    Uri outside = ringtone();
    // The next step finds a ringtone it did not set, so it turns the box off and leaves that
    // ringtone in place.
    box.playNextRing(false);
    assertFalse(box.isEnabled());
    assertEquals(outside, ringtone());

    box.setEnabled(true);
    // A change made through RingtoneUtils.setRingtone also counts as outside once the main looper
    // delivers it.
    RingtoneUtils.setRingtone(app, a);
    ShadowLooper.idleMainLooper();
    assertFalse(box.isEnabled());
  }

  @Test
  public void deleteBroadcastRemovesTheRing() throws Exception {
    box.addRing(ring(1));
    box.addRing(ring(2));
    // The broadcast's ring carries only mediaStoreId 1, yet it removes the stored ring 1. The
    // restart shows that the removal was persisted.
    app.sendBroadcast(new Intent(RingtoneUtils.ACTION_DELETE_FILE).putExtra("song", ring(1)));
    ShadowLooper.idleMainLooper();
    assertEquals(1, box.getRings().size());
    assertEquals(2, restart().getRings().get(0).mediaStoreId);
  }
}
