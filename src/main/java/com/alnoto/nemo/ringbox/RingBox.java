/*
 * Keeps a list of up to 50 rings, mirrored in the ring database, and on each playNextRing call
 * applies the next one as the device ringtone, either in list order or through a shuffled index
 * permutation. The list order, permutation, current position, mode, enabled flag and last applied
 * ring are persisted in PrefsStore, so rotation resumes after a restart. Broadcast receivers
 * reload or clear the list when external storage mounts or ejects, remove or refresh entries on
 * delete and download events, and switch the box off when the ringtone is set by another path.
 * Registered listeners hear of every list or enabled-state change.
 */
package com.alnoto.nemo.ringbox;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alnoto.nemo.AppConfig;
import com.alnoto.nemo.stats.RingtoneStats;
import com.alnoto.nemo.ringtone.Logger;
import com.alnoto.nemo.ringtone.PrefsStore;
import com.alnoto.nemo.ringtone.RingtoneUtils;
import com.alnoto.nemo.media.RingWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class RingBox {
    private static final String TAG = "RingBox";
    private static final boolean DEBUG = true;

    private static final int MSG_CLEAR_RINGS = 1;
    private static final int MSG_LOAD_RINGS = 2;

    /**
     * Lazily created singleton; the first caller's Context is the one kept for all later
     * PrefsStore access and receiver registration.
     */
    private static RingBox instance;

    public static int MODE_RANDOM = 1;
    public static int MODE_SEQUENTIAL = 0;

    private Context context;
    private ArrayList<RingWrapper> rings;
    /**
     * Permutation of positions into rings, used only in random mode; it must have one entry per
     * ring, and nextRing rebuilds it when the sizes differ.
     */
    private ArrayList<Integer> randomIndexes;
    /**
     * Position of the last ring handed out; nextRing advances it before use, so the saved value
     * points at the ring currently applied.
     */
    private int lastIndex = 0;
    public int mode = MODE_SEQUENTIAL;

    private ArrayList<RingBoxListener> listeners = new ArrayList<RingBoxListener>();

    /**
     * Both statics are filled as side effects: lastRingUrl by loadLastRing and defaultRingUri by
     * getDefaultRingId, and hasDefaultRingChanged reads them right after calling those two.
     */
    private static String lastRingUrl;
    private static String defaultRingUri;

    /**
     * Runs on the main looper so list replacement and listener callbacks triggered by storage
     * broadcasts happen on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Logger.log(TAG, "handleMessage,msg.what=" + msg.what);
            switch (msg.what) {

                case MSG_CLEAR_RINGS: {
                    rings = new ArrayList<RingWrapper>();
                    notifyRingRemoved(null);
                }
                break;

                case MSG_LOAD_RINGS: {
                    // Replaces the list with a fresh database read but leaves randomIndexes
                    // untouched; nextRing rebuilds the permutation if the new size differs.
                    rings = AppConfig.getInstance().getRingDatabase().getRingBoxRings();
                    notifyRingsChanged(null);
                }
                break;

            }
        }
    };

    public static RingBox getInstance(Context context) {
        if (instance == null) {
            instance = new RingBox(context);
        }
        return instance;
    }

    /**
     * Missing preference means the box is off by default.
     */
    private static boolean readEnabled(Context context) {
        PrefsStore s = new PrefsStore(context);
        return s.getBoolean("key_ringbox_enabled", false);
    }

    private static void saveLastRing(Context context, RingWrapper song) {
        Logger.log(TAG, "setLastRingMediaId ring = " + song);
        // A null ring is stored as an empty url and id 0, which hasDefaultRingChanged then treats
        // as having no saved url.
        String url = "";
        long id = 0;
        if (song != null) {
            url = song.uri;
            id = song.mediaStoreId;
        }
        PrefsStore s = new PrefsStore(context);
        s.putLong("key_ringbox_last_mediastoreid", id).commit();
        s.putString("key_ringbox_last_ringboxurl", url).commit();
    }

    private static long loadLastRing(Context context) {
        PrefsStore s = new PrefsStore(context);
        // Side effect: caches the saved url in the static lastRingUrl for hasDefaultRingChanged,
        // while the id is returned.
        lastRingUrl = s.getString("key_ringbox_last_ringboxurl", null);
        return s.getLong("key_ringbox_last_mediastoreid", 0L);
    }

    /**
     * initRings runs before loadMode, and no listeners exist yet, so its notifyRingsChanged call
     * reaches nobody at construction time.
     */
    private RingBox(Context context) {
        this.context = context;
        initRings();
        loadMode();
    }

    public void initRings() {
        String sdStatus = Environment.getExternalStorageState();
        boolean isRemoveSDCard = true;
        // Rings are read from the database only when external storage is mounted; otherwise the
        // list starts empty so later lookups never see null.
        if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            isRemoveSDCard = false;
        } else {
            isRemoveSDCard = true;
        }
        Logger.log(TAG, "initRings isRemoveSDCard = " + isRemoveSDCard);
        if (rings != null) {
            rings.clear();
            rings = null;
        }
        if (!isRemoveSDCard) {
            rings = AppConfig.getInstance().getRingDatabase().getRingBoxRings();
            notifyRingsChanged(null);
            // Order matters: the saved permutation is restored first, a new shuffle is made only
            // if none was saved, and the saved position is loaded last so it indexes that
            // permutation.
            loadRandomRings();
            if (randomIndexes == null || randomIndexes.size() == 0) {
                shuffleRings();
            }
            loadLastIndex();
        } else {
            rings = new ArrayList<RingWrapper>();
        }
    }

    private BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log(TAG, "registerExternalStorageListener.onReceive,action=" + action);
            if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                // Pending messages are dropped before posting, so within the 200 ms window only
                // the latest eject or mount event takes effect.
                handler.removeMessages(MSG_CLEAR_RINGS);
                handler.removeMessages(MSG_LOAD_RINGS);
                handler.sendEmptyMessageDelayed(MSG_CLEAR_RINGS, 200);
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                handler.removeMessages(MSG_CLEAR_RINGS);
                handler.removeMessages(MSG_LOAD_RINGS);
                handler.sendEmptyMessageDelayed(MSG_LOAD_RINGS, 200);
            }
        }
    };

    private void registerStorageReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media mount and eject broadcasts carry a file: data uri, so without this scheme the
        // filter would not match them.
        intentFilter.addDataScheme("file");
        context.registerReceiver(storageReceiver, intentFilter);
    }

    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(RingtoneUtils.ACTION_SET_RINGTONE)) {
                int type = intent.getIntExtra("type", RingtoneUtils.FLAG_RINGTONE);
                // Disables the box only for requests that set the ringtone without FLAG_RINGBOX; a
                // request carrying both flags, as playNextRing passes, is left alone.
                if ((type & RingtoneUtils.FLAG_RINGTONE) == RingtoneUtils.FLAG_RINGTONE
                        && (type & RingtoneUtils.FLAG_RINGBOX) != RingtoneUtils.FLAG_RINGBOX) {
                    if (isEnabled()) {
                        Logger.log(TAG, "onReceive action = " + action + " type = " + type);
                        setEnabled(false);
                    }
                }

            } else if (action.equals(RingtoneUtils.ACTION_DELETE_FILE)) {
                RingWrapper song = intent.getParcelableExtra("song");
                if (song != null) {
                    removeRing(song);
                }
            } else if (action.equals("download_finished")) {
                String path = intent.getStringExtra("download_finished");
                // The extra holds the downloaded file path, which is looked up in the database to
                // get the full ring before refreshing the box's copy.
                RingWrapper song = AppConfig.getInstance().getRingDatabase().getRingByPath(path);
                if (song != null) {
                    updateRing(song);
                }
            }
        }
    };

    public void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(RingtoneUtils.ACTION_SET_RINGTONE);
        filter.addAction(RingtoneUtils.ACTION_DELETE_FILE);
        filter.addAction("download_finished");
        context.registerReceiver(commandReceiver, filter);

        registerStorageReceiver();
    }

    public void unregisterReceivers() {
        // Both receivers share one try, so if unregistering commandReceiver throws,
        // storageReceiver is not unregistered.
        try {
            context.unregisterReceiver(commandReceiver);
            context.unregisterReceiver(storageReceiver);
        } catch (Exception e) {
        }
    }

    public boolean isEnabled() {
        return readEnabled(context);
    }

    public void setEnabled(boolean enabled) {
        PrefsStore s = new PrefsStore(context);
        // The preference is written before playNextRing runs, and force=true there skips the
        // enabled check so the first ring is applied immediately.
        s.putBoolean("key_ringbox_enabled", enabled).commit();
        Logger.log(TAG, "enable on = " + enabled);
        if (enabled) {
            playNextRing(true);
        }
        RingtoneStats.onRingBoxEnabled(context, enabled);
        notifyEnabledChanged(enabled);
    }

    /**
     * Turns the box off when the system ringtone no longer matches the last ring the box applied,
     * for example after the user picks one in settings.
     */
    public void disableIfRingtoneChanged() {
        if (isEnabled()) {
            if (hasDefaultRingChanged(context)) {
                setEnabled(false);
            }
        }
    }

    public void addListener(RingBoxListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RingBoxListener listener) {
        listeners.remove(listener);
    }

    private void notifyRingsChanged(RingWrapper song) {
        for (RingBoxListener listener : listeners) {
            listener.onRingsChanged(this, song);
        }
    }

    private void notifyRingRemoved(RingWrapper song) {
        for (RingBoxListener listener : listeners) {
            listener.onRingRemoved(this, song);
        }
    }

    private void notifyRingUpdated(RingWrapper song) {
        for (RingBoxListener listener : listeners) {
            listener.onRingUpdated(this, song);
        }
    }

    private void notifyEnabledChanged(boolean enabled) {
        for (RingBoxListener listener : listeners) {
            listener.onEnabledChanged(this, enabled);
        }
    }

    private RingWrapper findById(long mediaStoreId) {
        for (RingWrapper ring : rings) {
            if (ring.mediaStoreId == mediaStoreId) {
                return ring;
            }
        }
        return null;
    }

    private RingWrapper findByOnlineId(String songId) {
        for (RingWrapper ring : rings) {
            if (ring.onlineSongId != null && ring.onlineSongId.equals(songId)) {
                return ring;
            }
        }
        return null;
    }

    /**
     * A non-zero media store id is searched by id only and never falls back to the online id; an
     * id of 0 searches by online id.
     */
    private RingWrapper findRing(long mediaStoreId, String songId) {
        if (mediaStoreId != 0L) {
            return findById(mediaStoreId);
        }
        return findByOnlineId(songId);
    }

    public boolean contains(RingWrapper song) {
        // A non-empty uri takes priority as the identity key; otherwise the ring is matched by
        // media store id or online id via findRing.
        if (song.uri != null && song.uri.length() > 0) {
            return findByUri(song.uri) != null;
        } else {
            return findRing(song.mediaStoreId, song.onlineSongId) != null;
        }
    }

    public RingWrapper findByUri(String ringUri) {
        for (RingWrapper ring : rings) {
            if (ring.uri != null && ring.uri.equals(ringUri)) {
                return ring;
            }
        }
        return null;
    }

    public boolean addRing(RingWrapper ring) {
        // Capacity is 50 rings; the database row is written before the in-memory add, and a
        // reshuffle follows so the permutation matches the new size.
        if (rings != null && rings.size() >= 50) {
            Logger.log(TAG, "ring box full!");
            return false;
        }
        AppConfig.getInstance().getRingDatabase().addRingBoxRing(ring);
        rings.add(ring);
        notifyRingsChanged(ring);
        shuffleRings();
        return true;
    }

    public boolean addRings(ArrayList<RingWrapper> adds) {
        if (adds == null) {
            Logger.log(TAG, "songs is null!");
            return false;
        }
        if (rings != null) {
            int size = rings.size();
            int newSize = adds.size();
            // The batch is accepted only whole: with 48 rings, adding 3 gives 51 and nothing is
            // added.
            if (size + newSize > 50) {
                Logger.log(TAG, "ring box full!");
                return false;
            }
        }
        AppConfig.getInstance().getRingDatabase().addRingBoxRings(adds);
        rings.addAll(adds);
        notifyRingsChanged(null);
        shuffleRings();
        return true;
    }

    public void addOnlineRing(String songId) {
        RingWrapper ring = new RingWrapper();
        // An online-only ring has media store id 0 and no uri, so findRing matches it by online id
        // and nextRing skips it until it gets an id or uri.
        ring.mediaStoreId = 0L;
        ring.onlineSongId = songId;
        addRing(ring);
    }

    public void removeRing(RingWrapper ring) {
        RingWrapper found;
        // Matching follows the same key priority as contains: uri first, then id or online id.
        if (ring.uri != null && ring.uri.length() != 0) {
            found = findByUri(ring.uri);
        } else {
            found = findRing(ring.mediaStoreId, ring.onlineSongId);
        }
        if (found != null) {
            AppConfig.getInstance().getRingDatabase().deleteRingBoxRing(ring);
            rings.remove(found);
            notifyRingRemoved(ring);
            shuffleRings();
        }
    }

    public void updateRing(RingWrapper ring) {
        // Passing 0 forces lookup by online id, so this refreshes a ring added online once its
        // download finishes; the new copy is appended at the end and the permutation is
        // reshuffled.
        RingWrapper found = findRing(0, ring.onlineSongId);
        if (found != null) {
            rings.remove(found);
            rings.add(ring);
            AppConfig.getInstance().getRingDatabase().updateRingBoxRing(ring);
            notifyRingUpdated(ring);
            shuffleRings();
        }
    }

    public ArrayList<RingWrapper> getRings() {
        return rings;
    }

    private RingWrapper nextRing() {
        if (rings == null || rings.size() == 0) {
            Logger.log(TAG, "getNextRing mRings is " + rings);
            return null;
        }
        // Advances with wraparound: with 3 rings and lastIndex 2, it becomes 3 and resets to 0.
        lastIndex++;
        if (lastIndex >= rings.size()) {
            Logger.log(TAG, "getNextRing mRings.size():" + rings.size());
            lastIndex = 0;
        }
        if (mode == MODE_SEQUENTIAL) {
            saveLastIndex();
            return rings.get(lastIndex);
        } else {
            // Random mode maps lastIndex through the permutation, rebuilding it first if it is
            // missing or its size differs from the list.
            if (randomIndexes == null || randomIndexes.size() == 0 ||
                    rings.size() != randomIndexes.size()) {
                Logger.log(TAG, "getNextRing mRingsRandom is " + randomIndexes);
                shuffleRings();
            }
        }
        int index = randomIndexes.get(lastIndex);
        RingWrapper nextRing = rings.get(index);
        long nextRingId = nextRing.mediaStoreId;
        String nextRingUrl = nextRing.uri;
        // skip entries that have neither a media store id nor a uri
        while (nextRingId <= 0 && (nextRingUrl == null || nextRingUrl.length() == 0)) {
            lastIndex++;
            if (lastIndex >= rings.size()) {
                return null;
            }
            index = randomIndexes.get(lastIndex);
            nextRing = rings.get(index);
            nextRingId = nextRing.mediaStoreId;
            nextRingUrl = nextRing.uri;
        }
        saveLastIndex();
        return nextRing;
    }

    public long getSystemRingId() {
        return getDefaultRingId(context);
    }

    /**
     * Returns the numeric id at the end of the default ringtone content uri, or 0 if there is none
     * or parsing fails; a null uri leaves the cached defaultRingUri as it was.
     */
    private static long getDefaultRingId(Context context) {
        try {
            Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(context,
                    RingtoneManager.TYPE_RINGTONE);
            if (defaultUri == null) {
                return 0;
            }
            defaultRingUri = defaultUri.toString();
            return ContentUris.parseId(defaultUri);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Resolves the current default ringtone uri into a RingWrapper through RingtoneUtils,
     * returning null on a missing uri or any exception.
     */
    private static RingWrapper getDefaultRing(Context context) {
        try {
            Uri currentUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
            Logger.log(TAG, "getCurrentRing currentUri = " + currentUri);
            if (currentUri == null) {
                return null;
            }
            return RingtoneUtils.getSongFromUri(context, currentUri);
        } catch (Exception e) {
            Logger.log(TAG, "getCurrentRing Exception e = " + e.getLocalizedMessage());
        }
        return null;
    }

    private static boolean hasDefaultRingChanged(Context context) {
        // Both calls must run first because they refresh the statics compared below.
        long currentRingId = getDefaultRingId(context);
        long lastRingId = loadLastRing(context);
        // Uri strings are compared when both are known; otherwise the comparison falls back to
        // ids, e.g. current id 42 against saved id 0 counts as changed.
        if (defaultRingUri == null || lastRingUrl == null || lastRingUrl.length() == 0) {
            return currentRingId != lastRingId;
        }
        return !defaultRingUri.equals(lastRingUrl);
    }

    public void playNextRing(boolean force) {
        // Without force, a ringtone changed elsewhere disables the box first, and a disabled box
        // applies nothing.
        if (!force) {
            disableIfRingtoneChanged();
            if (!isEnabled()) {
                return;
            }
        }

        RingWrapper newRing = nextRing();

        Logger.log(TAG, "randomNextRing next ring newRing:" + newRing + " mLastIndex:" + lastIndex);

        if (newRing != null) {
            // A ring with a uri is applied by uri; one without is applied by its media store id.
            // Both pass FLAG_RINGBOX so the command receiver does not treat this as a foreign
            // change.
            if (newRing.uri != null && newRing.uri.length() != 0) {
                RingtoneUtils.setRingtoneFromUri(context, newRing.uri, RingtoneUtils.FLAG_RINGTONE | RingtoneUtils.FLAG_RINGBOX, false);
            } else {
                RingtoneUtils.setAllRingtonesInternal(context, newRing.mediaStoreId, true,
                        RingtoneUtils.FLAG_RINGTONE | RingtoneUtils.FLAG_RINGBOX, false);
            }
            saveLastRing(context, newRing);
        }
    }

    /**
     * Builds the identity permutation 0..n-1; on an empty list it returns early and leaves any
     * existing permutation as it was.
     */
    public void buildRandomIndexes() {
        if (rings == null || rings.size() == 0) {
            return;
        }
        if (randomIndexes == null) {
            randomIndexes = new ArrayList<Integer>();
        } else {
            randomIndexes.clear();
        }
        for (int i = 0; i < rings.size(); i++) {
            randomIndexes.add(i);
        }

    }

    public void shuffleRings() {
        Logger.log(TAG, "randomRings");
        buildRandomIndexes();
        if (randomIndexes == null || randomIndexes.size() == 0) {
            return;
        }
        // Seeded from the clock, so each shuffle gives a new order.
        Collections.shuffle(randomIndexes, new Random(System.currentTimeMillis()));
        saveRandomRings();
    }

    public void saveRandomRings() {
        if (randomIndexes == null || randomIndexes.size() == 0) {
            return;
        }
        // Serialises the permutation as comma-separated integers, e.g. [2, 0, 1] becomes "2,0,1".
        String data = "";
        data += String.valueOf(randomIndexes.get(0));
        for (int i = 1; i < randomIndexes.size(); i++) {
            data += ",";
            data += String.valueOf(randomIndexes.get(i));
        }
        Logger.log(TAG, "saveRandomRings data = " + data);
        PrefsStore s = new PrefsStore(context);
        s.putString("key_ringbox_list_random", data).commit();
    }

    public void loadRandomRings() {
        try {
            PrefsStore s = new PrefsStore(context);
            String data = s.getString("key_ringbox_list_random", null);
            if (data == null || data.length() == 0) {
                return;
            }
            if (randomIndexes == null) {
                randomIndexes = new ArrayList<Integer>();
            } else {
                randomIndexes.clear();
            }
            // Parses the format written by saveRandomRings: "2,0,1" gives [2, 0, 1] and a single
            // "3" gives [3]. A malformed entry throws inside the try, leaving the list holding the
            // entries parsed before it.
            if (data.contains(",")) {
                String[] keys = data.split(",");

                for (String key : keys) {
                    if (AppConfig.DEBUG) {
                        Logger.log(TAG, "loadRandomRings index: " + key);
                    }
                    randomIndexes.add(Integer.valueOf(key));
                }
            } else {
                randomIndexes.add(Integer.valueOf(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveLastIndex() {
        PrefsStore s = new PrefsStore(context);
        s.putInt("key_ringbox_last_index", lastIndex).commit();
    }

    public void loadLastIndex() {
        PrefsStore s = new PrefsStore(context);
        // Restores the position in the permutation or list, defaulting to 0; it is not checked
        // against the current list size here.
        lastIndex = s.getInt("key_ringbox_last_index", 0);
    }

    public static boolean isIncomingCallEnabled(Context context) {
        PrefsStore s = new PrefsStore(context);
        return s.getBoolean("key_ringbox_incomingcall", false);
    }

    public static void setIncomingCallEnabled(Context context, boolean incomingCallEnabled) {
        PrefsStore s = new PrefsStore(context);
        s.putBoolean("key_ringbox_incomingcall", incomingCallEnabled).commit();
    }

    public void saveMode() {
        PrefsStore s = new PrefsStore(context);
        s.putInt("key_ringbox_mode", mode).commit();
    }

    public void loadMode() {
        PrefsStore s = new PrefsStore(context);
        // When no mode has been saved, random mode applies, overriding the field's sequential
        // initial value.
        mode = s.getInt("key_ringbox_mode", MODE_RANDOM);
    }


    /**
     * Maps a ring onto the database column names mediastore_id, online_songid and uri.
     */
    public static ContentValues toContentValues(RingWrapper ring) {
        ContentValues v = new ContentValues();
        v.put("mediastore_id", ring.mediaStoreId);
        v.put("online_songid", ring.onlineSongId);
        v.put("uri", ring.uri);
        return v;
    }

    /**
     * Callbacks fired synchronously on whatever thread changes the box; the ring argument is null
     * when the whole list was reloaded or cleared.
     */
    public static interface RingBoxListener {
        public void onRingsChanged(RingBox box, RingWrapper song);

        public void onRingRemoved(RingBox box, RingWrapper song);

        public void onRingUpdated(RingBox box, RingWrapper song);

        public void onEnabledChanged(RingBox box, boolean enable);
    }
}
