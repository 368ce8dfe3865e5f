/*
 * Sets and reads the device's default ringtone, notification, alarm, SMS and per-contact sounds
 * through MediaStore and RingtoneManager, keeps static caches of the current choices, and binds to
 * the music playback service. A setter looks up the media row by id or URI, marks its MediaStore
 * role flag and writes the system default. It then refreshes the cached RingWrapper, reports the
 * change through notifyTypeChanged, shows a toast and broadcasts ACTION_SET_RINGTONE. Second-SIM
 * and SMS slots use type ids read by reflection in the load*TypeId methods, which must run before
 * those slots can be used; while an id is -1 the setters fall back to the primary ringtone or
 * notification slot. Service bindings are tracked per ContextWrapper in a static map, the bound
 * service handle is shared through musicService, and a 100-entry ring buffer holds debug records
 * for dumping.
 */
package com.alnoto.nemo.ringtone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.Time;
import android.widget.Toast;

import com.alnoto.nemo.R;
import com.alnoto.nemo.AppConfig;
import com.alnoto.nemo.api.ApiConfig;
import com.alnoto.nemo.api.ApiConstants;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.stats.RingtoneStats;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringbox.RingBox;
import com.alnoto.nemo.service.IMusicService;
import com.alnoto.nemo.service.MediaPlaybackService;
import com.alnoto.nemo.widget.ToastUtil;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

/**
 * Every member is static, and state is kept in static fields, so all callers in the process share
 * the same cached ringtones, type ids and service handle.
 */
@SuppressWarnings({ "unused" })
public class RingtoneUtils {
	// Platform type id for the second ringtone slot, read by loadRingtoneTypeId through
	// reflection; -1 means it was not found, and the setters then use
	// RingtoneManager.TYPE_RINGTONE instead.
	public static int ringtoneTypeId = -1;
	// Platform type id for the second notification slot, read by loadNotificationTypeId; -1 makes
	// the setters fall back to RingtoneManager.TYPE_NOTIFICATION.
	public static int notificationTypeId = -1;
	// Platform type id for the SMS sound, read by loadSmsTypeId; while it is -1, FLAG_SMS requests
	// write TYPE_NOTIFICATION and update notificationSong instead of smsSong.
	public static int smsTypeId = -1;

	// Playback service handle, set by ConnectionProxy when a binding connects and cleared on
	// disconnect or when the last binding is released; while it is null, getCurrentSong returns
	// null.
	public static IMusicService musicService = null;

	private static final String TAG = "MusicUtils";
	// Next write position in debugLog, kept in 0..99 by logDebugEntry.
	private static int debugLogIndex = 0;

	// Column names used verbatim in MediaStore selection strings built below, e.g. "is_music != 0"
	// in getMusicSongs.
	public static final String KEY_DURATION = "duration";
	public static final String KEY_IS_MUSIC = "is_music";
	public static final String KEY_IS_RINGTONE = "is_ringtone";
	public static final String KEY_IS_NOTIFICATION = "is_notification";
	public static final String KEY_IS_ALARM = "is_alarm";
	public static final String KEY_MIME_TYPE = "mime_type";

	// Sentinel media id that the setters treat as "make this slot silent": no content URI is built
	// and the system default is set to null.
	public static final long SILENT_ID = -1000;
	public static final long RESERVED_ID = -2000;

	public static final String ACTION_SET_RINGTONE = "com.alnoto.nemo.setringtone";
	public static final String ACTION_DELETE_FILE = "com.alnoto.nemo.deletefile";

	// Bit flags combined into the type mask of setAllRingtonesInternal, notifyTypeChanged and the
	// "type" extra of the ACTION_SET_RINGTONE broadcast. Each is a distinct power of two, so
	// FLAG_RINGTONE | FLAG_ALARM is 5 and each bit can be tested on its own.
	public static final int FLAG_RINGTONE = 1;
	public static final int FLAG_NOTIFICATION = 1 << 1;
	public static final int FLAG_ALARM = 1 << 2;
	public static final int FLAG_RINGTONE2 = 1 << 3;
	public static final int FLAG_NOTIFICATION2 = 1 << 4;
	public static final int FLAG_MUSIC = 1 << 5;
	public static final int FLAG_RINGBOX = 1 << 6;
	public static final int FLAG_128 = 1 << 7;
	public static final int FLAG_CONTACT = 1 << 8;
	public static final int FLAG_SMS = 1 << 9; // 短信、彩信

	// Cached current sound per slot: SILENT_SONG when the system value is null, the resolved
	// wrapper otherwise, or null when getContactRingWrapper could not resolve the URI to a valid
	// file. Filled by refreshDefaultRingtones, refreshRingtones and the setters.
	public static RingWrapper ringtoneSong;
	public static RingWrapper ringtone2Song;
	public static RingWrapper notificationSong;
	public static RingWrapper notification2Song;
	public static RingWrapper alarmSong;
	public static RingWrapper smsSong;

	private static final boolean DEBUG = AppConfig.DEBUG;
	// A single shared instance stored in the caches for silent slots, so a silent slot can be told
	// apart by reference from a resolved wrapper.
	public static RingWrapper SILENT_SONG = new RingWrapper();
	// Maps each ContextWrapper created by bindToService to its ConnectionProxy. The key is the
	// same wrapper held by the returned ServiceToken, so unbinding needs that token.
	private static HashMap<Context, ConnectionProxy> connectionsByContext = new HashMap<Context, ConnectionProxy>();

	// Shared output buffer for formatDuration; the method resets its length before each use.
	private static StringBuilder formatBuilder = new StringBuilder();
	// Writes into formatBuilder and is reused by formatDuration.
	private static Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
	// Five arguments handed to every duration format string; the format resource decides which of
	// them it prints.
	private static final Object[] formatArgs = new Object[5];

	// Bitmap decode options, both set in the static block to RGB_565 without dithering.
	private static final BitmapFactory.Options shortDecodeOptions = new BitmapFactory.Options();
	private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	static {
		shortDecodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		shortDecodeOptions.inDither = false;

		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		decodeOptions.inDither = false;
	}

	// Sixteen integer constants numbered 0 to 15.
	public interface Slots {
		public static final int SLOT_0 = 0;
		public static final int SLOT_1 = 1;
		public static final int SLOT_2 = 2;
		public static final int SLOT_3 = 3;
		public static final int SLOT_4 = 4;
		public static final int SLOT_5 = 5;
		public static final int SLOT_6 = 6;
		public static final int SLOT_7 = 7;
		public static final int SLOT_8 = 8;
		public static final int SLOT_9 = 9;
		public static final int SLOT_10 = 10;
		public static final int SLOT_11 = 11;
		public static final int SLOT_12 = 12;
		public static final int SLOT_13 = 13;
		public static final int SLOT_14 = 14;
		public static final int SLOT_15 = 15;
	}

	// One debug log record: the logged object plus the wall-clock time at which it was created.
	static class DebugEntry {
		Object value;
		long timestamp;

		DebugEntry(Object v) {
			value = v;
			this.timestamp = System.currentTimeMillis();
		}

		/**
		 * Writes the time and then either the exception's stack trace or the value's string form.
		 * It reuses the static logTime, so two dumps must not run at the same time.
		 */
		void dump(PrintWriter writer) {
			logTime.set(timestamp);
			writer.print(logTime.toString() + " : ");
			if (value instanceof Exception) {
				((Exception) value).printStackTrace(writer);
			} else {
				writer.println(value);
			}
		}
	}

	// Ring buffer of 100 debug records written by logDebugEntry and read by dumpDebugLog; a slot
	// stays null until it is first written.
	private static DebugEntry[] debugLog = new DebugEntry[100];
	// Shared Time object reused by every DebugEntry.dump to format its timestamp.
	private static Time logTime = new Time();

	// Reads the first row of the given content URI into a new RingWrapper, or returns null when
	// the query returns no cursor or no rows. The resolver is called directly, so provider
	// exceptions are not caught here as they are in the query helper.
	static public RingWrapper getSongFromUri(Context context, Uri uri) {
		RingWrapper song = null;

		Cursor c = context.getContentResolver().query(uri, RingWrapper.PROJECTION, null, null, null);

		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				song = new RingWrapper();
				song.readFromCursor(c);
			}
			c.close();
			c = null;
		}
		return song;
	}

	// Deletes the row with this _ID from the external audio table only; the id is concatenated
	// into the selection.
	static public void deleteFromMediaStore(Context context, long id) {
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		context.getContentResolver().delete(uri, MediaStore.Audio.Media._ID + "=" + id, null);
	}

	/**
	 * 要求path的文件已经存在，且以保存在MediaStore数据库
	 */
	static public RingWrapper getSongFromPath(Context context, String path) {
		// A null or empty path returns null before any query. The content URI is chosen from the
		// path itself, so a path on the internal volume queries the internal table, and the row is
		// matched on a DATA column equal to the full path.
		if (path == null || path.length() == 0) {
			return null;
		}
		RingWrapper song = null;

		Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(path), RingWrapper.PROJECTION, MediaStore.Audio.Media.DATA + "=?", new String[] { path }, null);

		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				song = new RingWrapper();
				song.readFromCursor(c);
			}
			c.close();
			c = null;
		}
		return song;
	}

	// Inserts an audio row describing song and returns its new URI, or null when song or its path
	// is null or the insert throws. The MIME type is always written as audio/mpeg and
	// IS_NOTIFICATION as false, while IS_RINGTONE, IS_ALARM and IS_MUSIC all take the value of the
	// ringtone argument.
	static public Uri insertIntoMediaStore(Context context, RingWrapper song, boolean ringtone) {
		Uri newSongUri = null;
		if (song == null || song.path == null) {
			return null;
		}

		ContentValues cv = new ContentValues();
		cv.put(MediaStore.Audio.Media.DATA, song.path);
		cv.put(MediaStore.Audio.Media.TITLE, song.title);
		cv.put(MediaStore.Audio.Media.SIZE, song.size);
		cv.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
		cv.put(MediaStore.Audio.Media.ARTIST, song.artist);
		cv.put(MediaStore.Audio.Media.DURATION, song.duration);
		cv.put(MediaStore.Audio.Media.IS_RINGTONE, ringtone);
		cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		cv.put(MediaStore.Audio.Media.IS_ALARM, ringtone);
		cv.put(MediaStore.Audio.Media.IS_MUSIC, ringtone);
		ContentResolver resolver = context.getContentResolver();
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(song.path);
		Logger.d("MusicUtils","insertMediaDatabase path=" + song.path);

		try {
			newSongUri = resolver.insert(uri, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newSongUri;
	}

	// Writes only the duration column, for the row whose DATA equals song.path. A null song or
	// path does nothing, and provider errors are printed and swallowed.
	static public void updateMediaStoreDuration(Context context, RingWrapper song) {
		if (song == null || song.path == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put(MediaStore.Audio.Media.DURATION, song.duration);
		ContentResolver resolver = context.getContentResolver();
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(song.path);
		Logger.d(TAG, "updateMediaStoreDatabase uri = " + uri + " path = " + song.path);

		try {
			resolver.update(uri, cv, MediaStore.Audio.Media.DATA + "=?", new String[] { song.path });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Starts the playback service, then binds to it through a ConnectionProxy that wraps callback.
	// Returns a token for unbindFromService, or null when bindService fails.
	static public ServiceToken bindToService(Context context, ServiceConnection callback) {
		// A fresh ContextWrapper per call gives each binding its own map key, so several bindings
		// made from the same context are tracked separately.
		ContextWrapper cw = new ContextWrapper(context);
		// The binding below passes flag 0 rather than BIND_AUTO_CREATE, so it only connects to a
		// running service; starting the service first makes sure it exists and keeps it running
		// after unbinding.
		cw.startService(new Intent(cw, MediaPlaybackService.class));
		ConnectionProxy cp = new ConnectionProxy(callback);
		if (cw.bindService((new Intent()).setClass(cw, MediaPlaybackService.class), cp, 0)) {
			// Registered only when binding succeeds, so a failed bind leaves nothing to unbind.
			connectionsByContext.put(cw, cp);
			return new ServiceToken(cw);
		}
		Logger.e("Music", "Failed to bind to service");
		return null;
	}

	// Binds with no callback, so a connection only updates the shared musicService handle.
	static public ServiceToken bindToService(Activity context) {
		return bindToService(context, null);
	}

	// Same as the Context overload, except that an activity hosted inside a parent activity binds
	// through the parent, which ties the binding to the host.
	static public ServiceToken bindToService(Activity context, ServiceConnection callback) {
		Activity realActivity = context.getParent();
		if (realActivity == null) {
			realActivity = context;
		}
		ContextWrapper cw = new ContextWrapper(realActivity);
		cw.startService(new Intent(cw, MediaPlaybackService.class));
		ConnectionProxy cp = new ConnectionProxy(callback);
		if (cw.bindService((new Intent()).setClass(cw, MediaPlaybackService.class), cp, 0)) {
			connectionsByContext.put(cw, cp);
			return new ServiceToken(cw);
		}
		Logger.e("Music", "Failed to bind to service");
		return null;
	}

	// Releases a binding made by bindToService. A null token, or a token whose wrapper is no
	// longer in the map, only logs. When the last binding goes, musicService is cleared right away
	// instead of waiting for onServiceDisconnected.
	static public void unbindFromService(ServiceToken token) {
		Logger.e("MusicUtils", "Trying to unbindFromService");

		if (token == null) {
			Logger.e("MusicUtils", "Trying to unbind with null token");
			return;
		}

		ContextWrapper cw = token.context;
		// Removing the entry makes a second unbind with the same token take the unknown-Context
		// path instead of calling unbindService twice.
		ConnectionProxy cp = connectionsByContext.remove(cw);

		if (cp == null) {
			Logger.e("MusicUtils", "Trying to unbind for unknown Context");
			return;
		}
		cw.unbindService(cp);
		if (connectionsByContext.isEmpty()) {
			musicService = null;
		}
	}

	static public Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int limit) {
		try {
			ContentResolver resolver = context.getContentResolver();
			if (resolver == null) {
				return null;
			}
			if (limit > 0) {
				uri = uri.buildUpon().appendQueryParameter("limit", "" + limit).build();
			}

			return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (UnsupportedOperationException ex) {
			return null;
		} catch (Exception ex) {
			return null;
		}
	}

	// Same query with limit 0, so no limit parameter is added.
	static public Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return query(context, uri, projection, selection, selectionArgs, sortOrder, 0);
	}

	// Asks the media scanner URI which volume is being scanned. The result is true only when
	// exactly one row comes back and its volume column equals "external"; a null cursor, no rows,
	// several rows or any other value give false.
	static public boolean isExternalVolume(Context context) {
		Cursor cursor = query(context, MediaStore.getMediaScannerUri(), new String[] { "volume" }, null, null, null);
		if (cursor != null) {
			boolean external = false;
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				String vol = cursor.getString(0);
				external = "external".equals(vol);
			}
			cursor.close();
			cursor = null;
			return external;
		}
		return false;
	}

	// Builds a duration string from a value in seconds using one of two format resources: the long
	// form from 3600 seconds upward, the short form below that.
	static public String formatDuration(Context context, long duration) {
		int res = R.string.durationformatshort;
		if (duration >= 3600) {
			res = R.string.durationformatlong;
		}
		String durationformat = context.getString(res);

		// The formatter appends to the shared formatBuilder, so it must be emptied first. Because the
		// builder and argument array are shared statics, calls must not overlap.
		formatBuilder.setLength(0);
		// Worked example for 3725 seconds: the long format is chosen and the arguments are 1 hour,
		// 62 total minutes, 2 minutes within the hour, 3725 total seconds and 5 seconds within the
		// minute.
		formatArgs[0] = duration / 3600;
		formatArgs[1] = duration / 60;
		formatArgs[2] = (duration / 60) % 60;
		formatArgs[3] = duration;
		formatArgs[4] = duration % 60;
		return formatter.format(durationformat, formatArgs).toString();
	}

	// Sets the primary notification sound from the external audio table.
	static public void setNotificationTone(Context context, long srclid) {
		setNotificationToneInternal(context, srclid, true, false);
	}

	// Sets either the primary notification sound or, when isNotification2 is true and
	// notificationTypeId is known, the second-slot sound. SILENT_ID clears the slot; any other id
	// is looked up in the external or internal table chosen by inExternal, flagged as a
	// notification, made the default and cached. Each outcome shows a toast, and success or
	// silencing also broadcasts ACTION_SET_RINGTONE with the flag of the slot that was written.
	static public void setNotificationToneInternal(Context context, long srclid, boolean inExternal, boolean isNotification2) {
		final ContentResolver resolver = context.getContentResolver();

		final Uri external = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final Uri internal = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		final Uri base = inExternal ? external : internal;
		Uri ringUri = null;
		// For a silent request ringUri stays null; the silent branch below never uses it.
		if (srclid != SILENT_ID) {
			ringUri = ContentUris.withAppendedId(base, srclid);
		}

		// Current default of the slot being changed, used both for the already-silent check and
		// for the same-sound check.
		Uri defRingtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);

		if (notificationTypeId != -1 && isNotification2) {
			defRingtone = RingtoneManager.getActualDefaultRingtoneUri(context, notificationTypeId);
		}

		// Clearing a slot that is already null only informs the user; no setting is written and no
		// broadcast is sent.
		if (srclid == SILENT_ID && defRingtone == null) {
			ToastUtil.makeText(context, "当前通知铃声已经是“静音”", Toast.LENGTH_SHORT).show();
			return;
		}

		if (srclid == SILENT_ID) {
			if (notificationTypeId != -1 && isNotification2) {
				RingtoneManager.setActualDefaultRingtoneUri(context, notificationTypeId, null);
				notification2Song = SILENT_SONG;
			} else {
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, null);
				notificationSong = SILENT_SONG;
			}
			ToastUtil.makeText(context, context.getString(R.string.notice_tone_set, "静音"), Toast.LENGTH_SHORT).show();
			// The silencing broadcast carries only the type extra, without a uri.
			Intent intent = new Intent(ACTION_SET_RINGTONE);
			if (notificationTypeId != -1 && isNotification2) {
				intent.putExtra("type", FLAG_NOTIFICATION2);
			} else {
				intent.putExtra("type", FLAG_NOTIFICATION);
			}

			context.sendBroadcast(intent);
			return;
		}
		// Choosing the sound that is already the default stops here with a toast, so a no-op
		// produces no stats report and no broadcast.
		if (defRingtone != null) {
			if (defRingtone.equals(ringUri)) {
				ToastUtil.makeText(context, context.getString(R.string.playback_setnotification_same), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// The lookup by _ID must return exactly one row; zero rows or a null cursor from the query
		// helper fall through to the failure toast after this block.
		Cursor cursor = query(context, base, RingWrapper.PROJECTION, MediaStore.Audio.Media._ID + "=" + srclid, null, null);
		try {
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();

				try {
					ContentValues values = new ContentValues(1);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, "1");
					// The row is marked IS_NOTIFICATION before it becomes the default; if the
					// provider refuses with UnsupportedOperationException, the default is left
					// unchanged.
					resolver.update(ringUri, values, null, null);
				} catch (UnsupportedOperationException ex) {
					Logger.e("MusicUtils", "couldn't set ringtone flag for id " + srclid);
					ToastUtil.makeText(context, context.getString(R.string.playback_infobox_ringtone_failed), Toast.LENGTH_SHORT).show();
					return;
				}

				if (notificationTypeId != -1 && isNotification2) {
					RingtoneManager.setActualDefaultRingtoneUri(context, notificationTypeId, ringUri);
					// The cache is filled through getContactRingWrapper, so it becomes null when
					// the row's path is not a valid music file.
					notification2Song = getContactRingWrapper(AppConfig.getContext(), ringUri);
				} else {
					RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, ringUri);
					notificationSong = getContactRingWrapper(AppConfig.getContext(), ringUri);
				}

				// A separate wrapper is read from the open cursor and tag-corrected for the stats
				// report, so the report does not depend on the cache lookup succeeding;
				// FLAG_NOTIFICATION is reported for either slot.
				RingWrapper wrapper = new RingWrapper();
				wrapper.readFromCursor(cursor);
				fillSongInfo(wrapper);

				notifyTypeChanged(context, FLAG_NOTIFICATION, wrapper);

				ToastUtil.makeText(context, context.getString(R.string.playback_infobox_notification_success), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(ACTION_SET_RINGTONE);
				if (notificationTypeId != -1 && isNotification2) {
					intent.putExtra("type", FLAG_NOTIFICATION2);
				} else {
					intent.putExtra("type", FLAG_NOTIFICATION);
				}
				intent.putExtra("uri", ringUri);
				context.sendBroadcast(intent);
				return;
			}
			Logger.e("MusicUtils", "setRingtone couldn't set ringtone cannot find the id in media databases " + srclid);
			ToastUtil.makeText(context, context.getString(R.string.playback_infobox_ringtone_failed), Toast.LENGTH_SHORT).show();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	// Sets the alarm sound from the external audio table.
	static public void setAlarmTone(Context context, long srclid) {
		setAlarmToneInternal(context, srclid, true);
	}

	// Alarm counterpart of setNotificationToneInternal with a single slot: SILENT_ID clears
	// TYPE_ALARM, choosing the current sound only shows a toast, and otherwise the row is flagged
	// IS_ALARM, made the default, cached and broadcast with FLAG_ALARM.
	static public void setAlarmToneInternal(Context context, long srclid, boolean inExternal) {
		final ContentResolver resolver = context.getContentResolver();

		final Uri external = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final Uri internal = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		final Uri base = inExternal ? external : internal;
		Uri ringUri = null;
		if (srclid != SILENT_ID) {
			ringUri = ContentUris.withAppendedId(base, srclid);
		}

		Uri defRingtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
		if (srclid == SILENT_ID && defRingtone == null) {
			ToastUtil.makeText(context, "当前闹钟铃声已经是“静音”", Toast.LENGTH_SHORT).show();
			return;
		}
		if (srclid == SILENT_ID) {
			RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, null);
			alarmSong = SILENT_SONG;
			ToastUtil.makeText(context, context.getString(R.string.playback_infobox_alarm_success), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(ACTION_SET_RINGTONE);
			intent.putExtra("type", FLAG_ALARM);
			context.sendBroadcast(intent);
			return;
		}
		if (defRingtone != null) {
			if (defRingtone.equals(ringUri)) {
				ToastUtil.makeText(context, context.getString(R.string.playback_setalarm_same), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// Only _ID, DATA and TITLE are read here, because the stats report uses the cached
		// alarmSong rather than this cursor.
		Cursor cursor = query(context, base, new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE }, MediaStore.Audio.Media._ID + "=" + srclid, null, null);
		try {
			if (cursor != null && cursor.getCount() == 1) {
				// Set the system setting to make this the current ringtone
				cursor.moveToFirst();

				try {
					ContentValues values = new ContentValues(1);
					values.put(MediaStore.Audio.Media.IS_ALARM, "1");
					resolver.update(ringUri, values, null, null);
				} catch (UnsupportedOperationException ex) {
					Logger.e("MusicUtils", "setAlarmTone couldn't set flag for id " + srclid);
					ToastUtil.makeText(context, context.getString(R.string.playback_infobox_alarm_failed), Toast.LENGTH_SHORT).show();
					return;
				}
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, ringUri);
				alarmSong = getContactRingWrapper(AppConfig.getContext(), ringUri);
				// When alarmSong resolves to null, notifyTypeChanged returns at once and no alarm
				// report is sent.
				notifyTypeChanged(context, FLAG_ALARM, alarmSong);
				ToastUtil.makeText(context, context.getString(R.string.playback_infobox_alarm_success), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(ACTION_SET_RINGTONE);
				intent.putExtra("type", FLAG_ALARM);
				intent.putExtra("uri", ringUri);
				context.sendBroadcast(intent);
				return;
			} else {
				Logger.e("MusicUtils", "setAlarmTone couldn't set ringtone cannot find the id in media databases " + srclid);
				ToastUtil.makeText(context, context.getString(R.string.playback_infobox_alarm_failed), Toast.LENGTH_SHORT).show();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	// Reads the second ringtone slot id from a static field of RingtoneManager by reflection,
	// trying one field name and then a second. Any failure, including a missing second field
	// thrown from inside the fallback, is caught by the outer handlers and leaves ringtoneTypeId
	// as it was, -1 unless set earlier.
	static public void loadRingtoneTypeId() {
		try {
			Class<?> c = Class.forName("android.media.RingtoneManager");
			Field f;
			try {
				f = c.getDeclaredField("TYPE_RINGTONE_2");
			} catch (NoSuchFieldException e) {
				if (DEBUG) {
					e.printStackTrace();
				}
				f = c.getDeclaredField("TYPE_RINGTONE1");
			}
			f.setAccessible(true);
			// The field is static, so get takes null as the receiver; the cast unboxes the value
			// as an Integer.
			ringtoneTypeId = (Integer) f.get(null);
			if (AppConfig.DEBUG) {
				Logger.d(TAG, "getRingTone2 TYPE_RINGTONE_2=" + ringtoneTypeId);
			}
		} catch (ClassNotFoundException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (NoSuchFieldException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (IllegalArgumentException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (IllegalAccessException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}
	}

	// Same reflection lookup for the second notification slot, with its own pair of field names;
	// on any failure notificationTypeId keeps its previous value.
	static public void loadNotificationTypeId() {
		try {
			Class<?> c = Class.forName("android.media.RingtoneManager");
			Field f;
			try {
				f = c.getDeclaredField("TYPE_NOTIFICATION_2");
			} catch (NoSuchFieldException e) {
				if (DEBUG) {
					e.printStackTrace();
				}
				f = c.getDeclaredField("TYPE_NOTIFICATION_1");
			}
			f.setAccessible(true);
			notificationTypeId = (Integer) f.get(null);
			if (AppConfig.DEBUG) {
				Logger.d(TAG, "getRingTone2 TYPE_NOTIFICATION_2=" + notificationTypeId);
			}
		} catch (ClassNotFoundException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (NoSuchFieldException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (IllegalArgumentException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (IllegalAccessException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}
	}

	// Prefers TYPE_MMS and tries TYPE_SMS only when smsTypeId is still -1 afterwards. If an
	// earlier call already set smsTypeId and TYPE_MMS is missing, the earlier value stays and
	// TYPE_SMS is not read.
	static public void loadSmsTypeId() {
		loadSmsTypeField("TYPE_MMS");
		if (smsTypeId == -1) {
			loadSmsTypeField("TYPE_SMS");
		}
	}

	// Stores the named RingtoneManager static int in smsTypeId; a missing field or any other error
	// is swallowed and leaves smsTypeId unchanged.
	static public void loadSmsTypeField(String fieldName) {
		try {
			Class<?> c = Class.forName("android.media.RingtoneManager");
			Field f = c.getDeclaredField(fieldName);
			f.setAccessible(true);
			smsTypeId = (Integer) f.get(null);
			if (AppConfig.DEBUG) {
				Logger.d(TAG, "getSMSRingtone TYPE_SMS = " + smsTypeId);
			}
		} catch (ClassNotFoundException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (NoSuchFieldException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (IllegalArgumentException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (IllegalAccessException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}
	}

	// Applies one sound to every slot in the type mask, with toasts enabled.
	static public void setAllRingtones(Context context, long srclid, boolean inExternal, int type) {
		setAllRingtonesInternal(context, srclid, inExternal, type, true);
	}

	// Sends one stats report per sound category present in type, and nothing for a null wrapper.
	// Several bits can fire in one call: FLAG_RINGTONE | FLAG_ALARM gives a "ringtone" and an
	// "alarm" report, FLAG_SMS counts as "notification", and FLAG_MUSIC alone gives no report.
	static public void notifyTypeChanged(Context context, int type, RingWrapper ringWrapper) {
		if (ringWrapper == null) {
			return;
		}

		if ((type & FLAG_RINGTONE) != 0 || (type & FLAG_RINGTONE2) != 0) {
			RingtoneStats.report(context, ringWrapper.title, ringWrapper.artist, "ringtone");
		}
		if ((type & FLAG_ALARM) != 0) {
			RingtoneStats.report(context, ringWrapper.title, ringWrapper.artist, "alarm");
		}
		if ((type & FLAG_NOTIFICATION) != 0 || (type & FLAG_NOTIFICATION2) != 0 || (type & FLAG_SMS) != 0) {
			RingtoneStats.report(context, ringWrapper.title, ringWrapper.artist, "notification");
		}
		if ((type & FLAG_CONTACT) != 0) {
			RingtoneStats.report(context, ringWrapper.title, ringWrapper.artist, "contact");
		}
	}

	// Applies one media row to every slot in the type mask; a mask of 0 or less does nothing.
	// SILENT_ID clears each selected slot; otherwise the row is flagged for each role, reported,
	// written as each selected default and cached, and one broadcast carries the whole mask plus
	// the URI. Any exception ends in the failure toast when showtoast is set.
	static public void setAllRingtonesInternal(Context context, long srclid, boolean inExternal, int type, boolean showtoast) {
		if (type <= 0) {
			return;
		}
		if (AppConfig.DEBUG) {
			Logger.d(TAG, "setAllRingTone type=" + type + " TYPE_RINGTONE_2=" + ringtoneTypeId + " TYPE_NOTIFICATION_2=" + notificationTypeId + " TYPE_SMS = " + smsTypeId);
		}
		try {
			final ContentResolver resolver = context.getContentResolver();

			final Uri external = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			final Uri internal = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
			final Uri base = inExternal ? external : internal;
			Uri ringUri = null;
			if (srclid != SILENT_ID) {
				ringUri = ContentUris.withAppendedId(base, srclid);
			}

			// The silent path needs no media lookup: each selected bit nulls its system slot and
			// stores SILENT_SONG in the matching cache, then the toast and a broadcast without a
			// uri extra follow.
			if (srclid == SILENT_ID) {
				if ((type & FLAG_RINGTONE) == FLAG_RINGTONE) {
					RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, null);
					ringtoneSong = SILENT_SONG;
				}
				if ((type & FLAG_RINGTONE2) == FLAG_RINGTONE2) {
					// The second ringtone slot needs both the reflected id and dual-SIM mode 1;
					// otherwise the primary ringtone is silenced instead.
					if (ringtoneTypeId != -1 && ApiConfig.dualSimMode == 1) {
						RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneTypeId, null);
						ringtone2Song = SILENT_SONG;
					} else {
						RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, null);
						ringtoneSong = SILENT_SONG;
					}
				}
				if ((type & FLAG_NOTIFICATION) == FLAG_NOTIFICATION) {
					RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, null);
					notificationSong = SILENT_SONG;
				}

				if ((type & FLAG_NOTIFICATION2) == FLAG_NOTIFICATION2) {
					if (notificationTypeId != -1 && ApiConfig.dualSimMode == 1) {
						RingtoneManager.setActualDefaultRingtoneUri(context, notificationTypeId, null);
						notification2Song = SILENT_SONG;
					} else {
						RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, null);
						notificationSong = SILENT_SONG;
					}
				}
				// Without a reflected SMS id the primary notification slot is silenced instead.
				if ((type & FLAG_SMS) == FLAG_SMS) {
					if (smsTypeId == -1) {
						RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, null);
						notificationSong = SILENT_SONG;
					} else {
						RingtoneManager.setActualDefaultRingtoneUri(context, smsTypeId, null);
						smsSong = SILENT_SONG;
					}
				}

				if ((type & FLAG_ALARM) == FLAG_ALARM) {
					RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, null);
					alarmSong = SILENT_SONG;
				}
				String str = context.getString(R.string.playback_setringtone_success);
				if (showtoast) {
					ToastUtil.makeText(context, str, Toast.LENGTH_SHORT).show();
				}
				Intent intent = new Intent(ACTION_SET_RINGTONE);
				intent.putExtra("type", type);
				context.sendBroadcast(intent);
				return;
			}

			// Exactly one row with this _ID must exist in the chosen table; otherwise the failure
			// toast is shown whatever showtoast says.
			Cursor cursor = query(context, base, new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE }, MediaStore.Audio.Media._ID + "=" + srclid, null, null);

			try {
				if (cursor != null && cursor.getCount() == 1) {
					// Set the system setting to make this the current ringtone
					cursor.moveToFirst();

					// Builds one ContentValues with a role flag per selected category: type
					// FLAG_RINGTONE | FLAG_SMS (513) sets IS_RINGTONE and IS_NOTIFICATION, and
					// FLAG_MUSIC (32) alone sets IS_RINGTONE. Errors from the update itself are
					// printed and ignored, so the defaults below are still written when flagging
					// fails.
					try {
						ContentValues values = new ContentValues(1);
						if ((type & FLAG_RINGTONE) == FLAG_RINGTONE || (type & FLAG_RINGTONE2) == FLAG_RINGTONE2 || (type & FLAG_MUSIC) == FLAG_MUSIC) {
							values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
						}
						if ((type & FLAG_NOTIFICATION) == FLAG_NOTIFICATION || (type & FLAG_NOTIFICATION2) == FLAG_NOTIFICATION2 || (type & FLAG_SMS) == FLAG_SMS) {
							values.put(MediaStore.Audio.Media.IS_NOTIFICATION, "1");
						}
						if ((type & FLAG_ALARM) == FLAG_ALARM) {
							values.put(MediaStore.Audio.Media.IS_ALARM, "1");
						}
						try {
							resolver.update(ringUri, values, null, null);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} catch (UnsupportedOperationException ex) {
						Logger.e("MusicUtils", "setAllRingTone couldn't set flag for id " + srclid);
						ToastUtil.makeText(context, context.getString(R.string.playback_setringtone_failed), Toast.LENGTH_SHORT).show();
						return;
					}
					// Resolved once, shared by every cache set below and used for the stats report
					// before any default is written; a null result skips the report but the
					// defaults are still set.
					RingWrapper ringWrapper = getContactRingWrapper(AppConfig.getContext(), ringUri);
					notifyTypeChanged(context, type, ringWrapper);
					if ((type & FLAG_RINGTONE) == FLAG_RINGTONE) {
						RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringUri);
						ringtoneSong = ringWrapper;
					}
					if ((type & FLAG_RINGTONE2) == FLAG_RINGTONE2) {
						if (ringtoneTypeId != -1 && ApiConfig.dualSimMode == 1) {
							RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneTypeId, ringUri);
							ringtone2Song = ringWrapper;
						} else {
							RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringUri);
							ringtoneSong = ringWrapper;
						}
					}
					if ((type & FLAG_NOTIFICATION) == FLAG_NOTIFICATION) {
						RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, ringUri);
						notificationSong = ringWrapper;
					}
					if ((type & FLAG_NOTIFICATION2) == FLAG_NOTIFICATION2) {
						// On this path only the reflected id is checked, so a known
						// second-notification id is used whatever ApiConfig.dualSimMode is.
						if (notificationTypeId == -1) {
							RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, ringUri);
							notificationSong = ringWrapper;
						} else {
							RingtoneManager.setActualDefaultRingtoneUri(context, notificationTypeId, ringUri);
							notification2Song = ringWrapper;
						}
					}
					if ((type & FLAG_SMS) == FLAG_SMS) {
						if (smsTypeId == -1) {
							RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, ringUri);
							notificationSong = ringWrapper;
						} else {
							RingtoneManager.setActualDefaultRingtoneUri(context, smsTypeId, ringUri);
							smsSong = ringWrapper;
						}
					}
					if ((type & FLAG_ALARM) == FLAG_ALARM) {
						RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, ringUri);
						alarmSong = ringWrapper;
					}
					Logger.d(TAG, "setAllRingTone --- type=" + type + " ");
					// A request of exactly FLAG_MUSIC gets no success toast; any other mask,
					// including FLAG_MUSIC combined with other bits, shows it when showtoast is
					// set.
					if (type != FLAG_MUSIC) {
						if (showtoast) {
							ToastUtil.makeText(context, context.getString(R.string.playback_setringtone_success), Toast.LENGTH_SHORT).show();
						}
					}
					Intent intent = new Intent(ACTION_SET_RINGTONE);
					intent.putExtra("type", type);
					intent.putExtra("uri", ringUri);
					context.sendBroadcast(intent);
					return;
				} else {
					Logger.e("MusicUtils", "setAllRingTone couldn't set ringtone cannot find the id in media databases uri=" + base);
					ToastUtil.makeText(context, context.getString(R.string.playback_setringtone_failed), Toast.LENGTH_SHORT).show();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (showtoast) {
				ToastUtil.makeText(context, context.getString(R.string.playback_setringtone_failed), Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Gives one contact a sound from the external audio table.
	static public boolean setContactRingtone(Context context, long srclid, long contactid) {
		return setContactRingtoneInternal(context, srclid, contactid, true);
	}

	// Flags the media row as a ringtone and stores its content URI string in the contact's
	// CUSTOM_RINGTONE column. Returns false when the row is missing, not unique or cannot be
	// flagged, and true once the contact update returns, without checking how many rows changed.
	// System defaults and caches are not touched, and no report or broadcast is sent.
	static public boolean setContactRingtoneInternal(Context context, long srclid, long contactid, boolean inExternal) {
		final ContentResolver resolver = context.getContentResolver();

		final Uri external = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final Uri internal = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		final Uri base = inExternal ? external : internal;
		final Uri ringUri = ContentUris.withAppendedId(base, srclid);

		Cursor cursor = query(context, base, new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE }, MediaStore.Audio.Media._ID + "=" + srclid, null, null);

		try {
			if (cursor != null && cursor.getCount() == 1) {
				// Set the system setting to make this the current ringtone
				cursor.moveToFirst();

				try {
					ContentValues values = new ContentValues(1);
					values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
					resolver.update(ringUri, values, null, null);
				} catch (UnsupportedOperationException ex) {
					Logger.e("MusicUtils", "setContactRing couldn't set flag for id " + srclid);
					return false;
				}

				ContentValues values = new ContentValues();
				values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringUri.toString());
				// The contact row is chosen by _id, with the id concatenated into the selection.
				resolver.update(ContactsContract.Contacts.CONTENT_URI, values, "_id = " + contactid, null);

				return true;
			} else {
				Logger.e("MusicUtils", "setContactRing couldn't set ringtone cannot find the id in media databases " + srclid);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return false;
	}

	// Assigns a sound given by URI to one contact. The system default ringtone URI is stored as it
	// is, with no media lookup; any other URI must resolve to exactly one row, which is flagged
	// IS_RINGTONE, written to CUSTOM_RINGTONE and reported as a contact change.
	static public boolean setContactRingtoneFromUri(Context context, Uri srcUri, long contactid) {
		final ContentResolver resolver = context.getContentResolver();
		if (srcUri.equals(Settings.System.DEFAULT_RINGTONE_URI)) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, srcUri.toString());
			resolver.update(ContactsContract.Contacts.CONTENT_URI, values, "_id = " + contactid, null);
			return true;
		}
		Cursor cursor = query(context, srcUri, new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE }, null, null, null);
		try {
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();

				try {
					ContentValues values = new ContentValues(1);
					values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
					resolver.update(srcUri, values, null, null);
				} catch (UnsupportedOperationException ex) {
					return false;
				}

				ContentValues values = new ContentValues();
				values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, srcUri.toString());
				resolver.update(ContactsContract.Contacts.CONTENT_URI, values, "_id = " + contactid, null);
				// Closed and nulled here so the finally block skips a second close; the stats
				// lookup that follows opens its own cursor.
				cursor.close();
				cursor = null;

				notifyTypeChanged(context, FLAG_CONTACT, getContactRingWrapper(context, srcUri));
				return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return false;
	}

	// Sets the primary incoming-call ringtone from the external audio table.
	static public void setRingtone(Context context, long srclid) {
		setRingtoneInternal(context, srclid, true, false);
	}

	// Sets the primary ringtone, or the second slot when isRingtone2 is true and ringtoneTypeId is
	// known, through the same silent, same-sound, lookup, flag, set, cache, report, toast and
	// broadcast steps as setNotificationToneInternal.
	static public void setRingtoneInternal(Context context, long srclid, boolean inExternal, boolean isRingtone2) {
		// Set the flag in the database to mark this as a ringtone
		final ContentResolver resolver = context.getContentResolver();
		final Uri external = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final Uri internal = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		final Uri base = inExternal ? external : internal;
		Uri ringUri = null;
		if (srclid != SILENT_ID) {
			ringUri = ContentUris.withAppendedId(base, srclid);
		}
		Logger.d(TAG, "setRingtone id:" + srclid + " ,ringUri:" + ringUri + " isExternal:" + inExternal);

		Uri defRingtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		// The second-slot default is read only when the caller asks for it and the platform id is
		// known; otherwise the primary default is compared.
		if (ringtoneTypeId != -1 && isRingtone2) {
			defRingtone = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneTypeId);
		}
		if (srclid == SILENT_ID && defRingtone == null) {
			ToastUtil.makeText(context, "当前来电铃声已经是“静音”", Toast.LENGTH_SHORT).show();
			return;
		}
		if (srclid == SILENT_ID) {
			if (ringtoneTypeId != -1 && isRingtone2) {
				RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneTypeId, null);
				ringtone2Song = SILENT_SONG;
			} else {
				RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, null);
				ringtoneSong = SILENT_SONG;
			}
			ToastUtil.makeText(context, context.getString(R.string.ring_tone_set, "静音"), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(ACTION_SET_RINGTONE);
			if (ringtoneTypeId != -1 && isRingtone2) {
				intent.putExtra("type", FLAG_RINGTONE2);
			} else {
				intent.putExtra("type", FLAG_RINGTONE);
			}

			context.sendBroadcast(intent);
			return;
		}
		// The same-sound shortcut applies only while RingBox is disabled; with it enabled the
		// current default is written again and the success path runs.
		if (defRingtone != null && defRingtone.equals(ringUri) && (RingBox.getInstance(context).isEnabled() == false)) {
			ToastUtil.makeText(context, context.getString(R.string.playback_setringtone_same), Toast.LENGTH_SHORT).show();
			return;
		}
		Cursor cursor = query(context, base, RingWrapper.PROJECTION, MediaStore.Audio.Media._ID + "=" + srclid, null, null);
		try {
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				try {
					ContentValues values = new ContentValues(2);
					values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
					resolver.update(ringUri, values, null, null);
				} catch (UnsupportedOperationException ex) {
					Logger.e("MusicUtils", "setRingtone couldn't set ringtone flag for id " + srclid);
					ToastUtil.makeText(context, context.getString(R.string.playback_setringtone_failed), Toast.LENGTH_SHORT).show();
					return;
				}

				if (ringtoneTypeId != -1 && isRingtone2) {
					RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneTypeId, ringUri);
					ringtone2Song = getContactRingWrapper(AppConfig.getContext(), ringUri);
				} else {
					RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringUri);
					ringtoneSong = getContactRingWrapper(AppConfig.getContext(), ringUri);
				}

				RingWrapper wrapper = new RingWrapper();
				wrapper.readFromCursor(cursor);
				fillSongInfo(wrapper);

				notifyTypeChanged(context, FLAG_RINGTONE, wrapper);

				// The toast text is picked in order, so later checks win: the generic message,
				// then the first-SIM message when dual SIM is active, then the second-slot message
				// when the second slot was actually written.
				String str = context.getString(R.string.playback_infobox_ringtone_success);
				if (ApiConfig.dualSimMode == 1 && ApiConfig.dualSimEnabled) {
					str = context.getString(R.string.playback_infobox_ringtone1_success);
				}

				if (isRingtone2 && ringtoneTypeId != -1) {
					str = context.getString(R.string.playback_infobox_ringtone2_success);
				}
				ToastUtil.makeText(context, str, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(ACTION_SET_RINGTONE);
				if (ringtoneTypeId != -1 && isRingtone2) {
					intent.putExtra("type", FLAG_RINGTONE2);
				} else {
					intent.putExtra("type", FLAG_RINGTONE);
				}
				intent.putExtra("uri", ringUri);
				context.sendBroadcast(intent);
				return;
			} else {
				Logger.e("MusicUtils", "setRingtone couldn't set ringtone cannot find the id in media databases " + srclid);
				ToastUtil.makeText(context, context.getString(R.string.playback_setringtone_failed), Toast.LENGTH_SHORT).show();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	// Sets a ringtone from a content URI string; a null or empty string does nothing. Only the
	// FLAG_RINGTONE2 bit of type picks the slot, falling back to the primary slot while
	// ringtoneTypeId is -1, and the whole type goes on to the stats report and the broadcast.
	// Toasts depend on showtoast.
	static public void setRingtoneFromUri(Context context, String uriString, int type, boolean showtoast) {
		if (uriString == null || uriString.length() == 0) {
			return;
		}
		final ContentResolver resolver = context.getContentResolver();
		// uriString must be a content URI string, not a file path. There is no same-ringtone check,
		// so the default is always rewritten.
		Uri ringUri = Uri.parse(uriString);
		Cursor cursor = query(context, ringUri, RingWrapper.PROJECTION, null, null, null);
		try {
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				try {
					ContentValues values = new ContentValues(2);
					values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
					resolver.update(ringUri, values, null, null);
				} catch (UnsupportedOperationException ex) {
					Logger.e("MusicUtils", "setRingtone couldn't set ringtone flag for ringUri " + uriString);
					if (showtoast) {
						ToastUtil.makeText(context, context.getString(R.string.playback_setringtone_failed), Toast.LENGTH_SHORT).show();
					}
					return;
				}

				if (ringtoneTypeId != -1 && (type & FLAG_RINGTONE2) == FLAG_RINGTONE2) {
					RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneTypeId, ringUri);
					ringtone2Song = getContactRingWrapper(AppConfig.getContext(), ringUri);
				} else {
					RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringUri);
					ringtoneSong = getContactRingWrapper(AppConfig.getContext(), ringUri);
				}

				RingWrapper wrapper = new RingWrapper();
				wrapper.readFromCursor(cursor);
				fillSongInfo(wrapper);

				notifyTypeChanged(context, type, wrapper);

				String str = context.getString(R.string.playback_infobox_ringtone_success);
				if (ApiConfig.dualSimMode == 1 && ApiConfig.dualSimEnabled) {
					str = context.getString(R.string.playback_infobox_ringtone1_success);
				}

				if ((type & FLAG_RINGTONE2) == FLAG_RINGTONE2 && ringtoneTypeId != -1) {
					str = context.getString(R.string.playback_infobox_ringtone2_success);
				}
				if (showtoast) {
					ToastUtil.makeText(context, str, Toast.LENGTH_SHORT).show();
				}
				Intent intent = new Intent(ACTION_SET_RINGTONE);
				intent.putExtra("type", type);
				intent.putExtra("uri", ringUri);
				context.sendBroadcast(intent);
				return;
			} else {
				Logger.e("MusicUtils", "setRingtone couldn't set ringtone cannot find the id in media databases Uri:" + uriString);
				if (showtoast) {
					ToastUtil.makeText(context, context.getString(R.string.playback_setringtone_failed), Toast.LENGTH_SHORT).show();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	// Returns the tag-corrected title of the sound at uriString. A null string, a RingtoneManager
	// default URI or a URI with no row all yield the fixed default label.
	static public String getRingtoneTitle(Context context, String uriString) {
		String str = "默认铃声";
		if (uriString == null) {
			return str;
		}

		Uri ringUri = Uri.parse(uriString);

		// Default URIs name a system setting rather than a media row, so they are not queried.
		if (RingtoneManager.isDefault(ringUri)) {
			return str;
		}

		Cursor cursor = query(context, ringUri, RingWrapper.PROJECTION, null, null, null);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					RingWrapper wrapper = new RingWrapper();
					wrapper.readFromCursor(cursor);
					fillSongInfo(wrapper);
					str = wrapper.title;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return str;
	}

	// Same lookup as getRingtoneTitle but returns the whole wrapper, or null in those cases;
	// unlike getContactRingWrapper it does not check that the file is a valid music file.
	static public RingWrapper getRingWrapperFromUri(Context context, String uriString) {
		RingWrapper wrapper = null;
		if (uriString == null) {
			return wrapper;
		}

		Uri ringUri = Uri.parse(uriString);

		if (RingtoneManager.isDefault(ringUri)) {
			return wrapper;
		}

		Cursor cursor = query(context, ringUri, RingWrapper.PROJECTION, null, null, null);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					wrapper = new RingWrapper();
					wrapper.readFromCursor(cursor);
					fillSongInfo(wrapper);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return wrapper;
	}

	static public Uri getMediaUri(Context context, long mediaId, boolean isExternal) {
		final Uri external = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final Uri internal = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		return ContentUris.withAppendedId(isExternal ? external : internal, mediaId);
	}

	// Resolves a sound URI to a tag-corrected RingWrapper for the slot caches. Returns null for a
	// null or RingtoneManager default URI, for a URI with no row, and for a row whose path fails
	// AppUtils.isValidMusicFile.
	static public RingWrapper getContactRingWrapper(Context context, Uri ringtoneUri) {
		RingWrapper wrapper = null;
		if (ringtoneUri == null) {
			return wrapper;
		}

		if (RingtoneManager.isDefault(ringtoneUri)) {
			return wrapper;
		}

		Cursor cursor = query(context, ringtoneUri, RingWrapper.PROJECTION, null, null, null);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					wrapper = new RingWrapper();
					wrapper.readFromCursor(cursor);
					fillSongInfo(wrapper);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		// only entries with a valid file path are returned
		if (wrapper == null || wrapper.path == null || !AppUtils.isValidMusicFile(wrapper.path)) {
			wrapper = null;
		}
		Logger.d(TAG, "getContactRing:" + ringtoneUri + " song:" + wrapper);
		return wrapper;
	}

	static public void logDebugEntry(Object v) {
		// Fixed-size ring buffer. Once all 100 slots are used, each new entry replaces the oldest
		// one, and debugLogIndex always stays in 0..length-1.
		debugLog[debugLogIndex] = new DebugEntry(v);
		++debugLogIndex;
		if (debugLogIndex >= debugLog.length) {
			debugLogIndex = 0;
		}
	}

	// Prints each written record once; null slots, which remain until the buffer has wrapped for
	// the first time, are skipped.
	static public void dumpDebugLog(PrintWriter writer) {
		for (int i = 0; i < debugLog.length; ++i) {
			// Reading starts at debugLogIndex, the slot that will be overwritten next and so holds
			// the oldest entry, then wraps. Entries print oldest to newest. With 100 slots and
			// debugLogIndex 37, slots 37..99 print first, then 0..36.
			int targetIndex = debugLogIndex + i;
			if (targetIndex >= debugLog.length) {
				targetIndex -= debugLog.length;
			}
			DebugEntry entry = debugLog[targetIndex];
			if (entry != null) {
				entry.dump(writer);
			}
		}
	}

	// Reads the songs of one folder from the app's own database, sorted by title; a null result
	// becomes an empty list, so callers never receive null.
	static public ArrayList<RingWrapper> getSongsInFolder(String folder) {
		ArrayList<RingWrapper> songs = AppConfig.getInstance().getDatabase().query("folder=?", new String[] { folder }, "title");
		if (songs == null) {
			songs = new ArrayList<RingWrapper>();
		}
		return songs;
	}

	// Music entries from the external audio table whose files still exist.
	static public ArrayList<RingWrapper> getMusicSongs(Context context) {
		return querySongs(context, KEY_IS_MUSIC + " != 0", null, null);
	}

	// Ringtone, notification and alarm entries from the internal audio table, kept only when the
	// file exists and sorted with RingWrapper.COMPARATOR.
	static public ArrayList<RingWrapper> getRingtoneSongs(Context context) {
		ArrayList<RingWrapper> songs = getSongsFromMediaStore(context, KEY_IS_RINGTONE + " != 0 OR " + KEY_IS_NOTIFICATION + " != 0 OR " + KEY_IS_ALARM + " != 0", null, null, MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
		Collections.sort(songs, RingWrapper.COMPARATOR);
		return songs;
	}

	/**
	 * 根据时长过滤，min和max的单位都是“秒”
	 */
	static public ArrayList<RingWrapper> getRingtoneSongsByDuration(Context context, long minDuration, long maxDuration) {
		// Both bounds negative means no duration filter. MediaStore durations are milliseconds, so
		// seconds are multiplied by 1000: min 10 with max -1 gives duration > 10000, while min -1
		// with max 30 takes the else branch and gives duration > -1000 AND duration < 30000.
		if (minDuration < 0 && maxDuration < 0) {
			return getRingtoneSongs(context);
		}

		String ringtoneSelect = KEY_IS_RINGTONE + " != 0 OR " + KEY_IS_NOTIFICATION + " != 0 OR " + KEY_IS_ALARM + " != 0";
		String durationSelect = "";

		if (minDuration >= 0 && maxDuration < 0) {
			durationSelect = MediaStore.Audio.Media.DURATION + " > " + minDuration * 1000;
		} else {
			durationSelect = MediaStore.Audio.Media.DURATION + " > " + minDuration * 1000 + " AND " + MediaStore.Audio.Media.DURATION + " < " + maxDuration * 1000;
		}

		// The parentheses keep the OR of the role flags from binding to the duration terms.
		String selection = "(" + ringtoneSelect + ") AND (" + durationSelect + ")";

		ArrayList<RingWrapper> songs = getSongsFromMediaStore(context, selection, null, null, MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
		Collections.sort(songs, RingWrapper.COMPARATOR);
		return songs;
	}

	// Queries the resolver directly, so provider exceptions propagate. Each row becomes a
	// RingWrapper and is kept only when its path exists on disk; a null cursor or no rows give an
	// empty list.
	static public ArrayList<RingWrapper> getSongsFromMediaStore(Context context, String selection, String[] selectionArgs, String sortOrder, Uri contentUri) {
		Cursor c = context.getContentResolver().query(contentUri, RingWrapper.PROJECTION, selection, selectionArgs, sortOrder);
		ArrayList<RingWrapper> songs = new ArrayList<RingWrapper>();
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					RingWrapper wrapper = new RingWrapper();
					wrapper.readFromCursor(c);
					File file = new File(wrapper.path);

					if (file.exists()) {
						songs.add(wrapper);
					}
				} while (c.moveToNext());
			}

			c.close();
			c = null;
		}
		Logger.d(TAG, "getSongsFromMediaStore find " + songs.size() + " songs");
		return songs;
	}

	// Song query against the external audio table.
	static public ArrayList<RingWrapper> querySongs(Context context, String filter, String[] selectArgs, String sortOrder) {
		return getSongsFromMediaStore(context, filter, selectArgs, sortOrder, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
	}

	// Rewrites title, artist and album for rows in a few hard-coded download folders and saves
	// them with saveTags; song.folder must be non-null. Rows in the first folder always go through
	// EveCategoryEntry, the other folders are parsed from the file name only when the artist is
	// null or "<unknown>", and any other row is left unchanged.
	static public void fillSongInfo(RingWrapper song) {
		if (song.folder.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath() + "/kaolamusic/download")) {
			// When no entry can be built from the path, the song is left as it is.
			EveCategoryEntry entry = EveCategoryEntry.fromPath(song.path);
			if (entry != null) {
				song.title = entry.getTitle();
				song.artist = entry.getArtist();
				song.album = entry.getAlbum();
				song.type = 2;
				song.saveTags();
			}

		} else if (song.artist == null || song.artist.equalsIgnoreCase("<unknown>")) {

			if (song.folder.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath() + "/kugou/download") || song.folder.equalsIgnoreCase(ApiConstants.DEFAULT_DOWNLOAD_PATH)) {

				// Takes the text after the last slash; with no slash lastIndexOf gives -1 and the
				// whole path is used.
				String fileName = song.path.substring(song.path.lastIndexOf("/") + 1);

				if (fileName == null) {
					return;
				}

				// "Artist - Title.mp3" gives artist "Artist" and title "Title"; a name with no
				// separator or with two, like "A - B - C.mp3", splits into other than two parts
				// and is left untouched.
				String[] names = fileName.split(" - ");

				if (names.length != 2) {
					return;
				}

				song.artist = names[0].trim();

				// Only the last extension is stripped; a name without a dot keeps the whole second
				// part.
				int last = names[1].lastIndexOf(".");
				String title = names[1].substring(0, last < 0 ? names[1].length() : last).trim();
				song.title = title;
				song.saveTags();
			} else if (song.folder.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DUOMI/music")) {

				String fileName = song.path.substring(song.path.lastIndexOf("/") + 1);

				if (fileName == null) {
					return;
				}

				// Here the order is reversed: "Title_Artist.mp3" gives title "Title" and artist
				// "Artist", and any extra underscore makes the split length other than two, so
				// nothing changes.
				String[] names = fileName.split("_");

				if (names.length != 2) {
					return;
				}

				song.title = names[0].trim();

				int last = names[1].lastIndexOf(".");
				String artist = names[1].substring(0, last < 0 ? names[1].length() : last).trim();
				song.artist = artist;
				song.saveTags();
			}
		}
	}

	// Returns the service's current song, or null when not bound or when the remote call fails
	// with RemoteException.
	static public RingWrapper getCurrentSong() {
		RingWrapper song = null;
		if (musicService != null) {
			try {
				song = musicService.getCurrentSong();
			} catch (RemoteException e) {
			}
		}
		return song;
	}

	// Id of the current song, or -1 when none is available.
	static public long getCurrentSongId() {
		RingWrapper song = getCurrentSong();
		if (song == null) {
			return -1;
		}
		return song.id;
	}

	// Reloads every slot cache from the system settings: a null system URI becomes SILENT_SONG,
	// anything else goes through getContactRingWrapper and may become null. The second ringtone
	// and notification slots are read only in dual-SIM mode 1 with a known type id, and the SMS
	// slot only when smsTypeId is known; otherwise those caches keep their values.
	static public void refreshDefaultRingtones() {
		Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(AppConfig.getContext(), RingtoneManager.TYPE_RINGTONE);
		if (ringtoneUri == null) {
			ringtoneSong = SILENT_SONG;
		} else {
			ringtoneSong = getContactRingWrapper(AppConfig.getContext(), ringtoneUri);
		}

		if (ringtoneTypeId != -1 && ApiConfig.dualSimMode == 1) {
			Uri ringtone2Uri = RingtoneManager.getActualDefaultRingtoneUri(AppConfig.getContext(), ringtoneTypeId);
			if (ringtone2Uri == null) {
				ringtone2Song = SILENT_SONG;
			} else {
				ringtone2Song = getContactRingWrapper(AppConfig.getContext(), ringtone2Uri);
			}
		}

		Uri notificationUri = RingtoneManager.getActualDefaultRingtoneUri(AppConfig.getContext(), RingtoneManager.TYPE_NOTIFICATION);
		if (notificationUri == null) {
			notificationSong = SILENT_SONG;
		} else {
			notificationSong = getContactRingWrapper(AppConfig.getContext(), notificationUri);
		}

		if (notificationTypeId != -1 && ApiConfig.dualSimMode == 1) {
			Uri notification2Uri = RingtoneManager.getActualDefaultRingtoneUri(AppConfig.getContext(), notificationTypeId);
			if (notification2Uri == null) {
				notification2Song = SILENT_SONG;
			} else {
				notification2Song = getContactRingWrapper(AppConfig.getContext(), notification2Uri);
			}
		}

		Uri alarmUri = RingtoneManager.getActualDefaultRingtoneUri(AppConfig.getContext(), RingtoneManager.TYPE_ALARM);
		if (alarmUri == null) {
			alarmSong = SILENT_SONG;
		} else {
			alarmSong = getContactRingWrapper(AppConfig.getContext(), alarmUri);
		}

		if (smsTypeId != -1) {
			Uri smsUri = RingtoneManager.getActualDefaultRingtoneUri(AppConfig.getContext(), smsTypeId);
			if (smsUri == null) {
				smsSong = SILENT_SONG;
			} else {
				smsSong = getContactRingWrapper(AppConfig.getContext(), smsUri);
			}
		}
	}

	// Reloads only the caches selected by type, with the same null-to-SILENT_SONG rule as
	// refreshDefaultRingtones. The second-slot and SMS caches are refreshed when every bit of the
	// reflected type id is also set in type, not by testing a FLAG_ constant.
	static public void refreshRingtones(int type) {
		if ((type & FLAG_RINGTONE) == FLAG_RINGTONE) {
			Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(AppConfig.getContext(), RingtoneManager.TYPE_RINGTONE);
			if (ringtoneUri == null) {
				ringtoneSong = SILENT_SONG;
			} else {
				ringtoneSong = getContactRingWrapper(AppConfig.getContext(), ringtoneUri);
			}
		}

		if (ringtoneTypeId != -1 && ApiConfig.dualSimMode == 1 && (ringtoneTypeId & type) == ringtoneTypeId) {
			Uri ringtone2Uri = RingtoneManager.getActualDefaultRingtoneUri(AppConfig.getContext(), ringtoneTypeId);
			if (ringtone2Uri == null) {
				ringtone2Song = SILENT_SONG;
			} else {
				ringtone2Song = getContactRingWrapper(AppConfig.getContext(), ringtone2Uri);
			}
		}

		if ((type & FLAG_NOTIFICATION) == FLAG_NOTIFICATION) {
			Uri notificationUri = RingtoneManager.getActualDefaultRingtoneUri(AppConfig.getContext(), RingtoneManager.TYPE_NOTIFICATION);
			if (notificationUri == null) {
				notificationSong = SILENT_SONG;
			} else {
				notificationSong = getContactRingWrapper(AppConfig.getContext(), notificationUri);
			}
		}

		if (notificationTypeId != -1 && ApiConfig.dualSimMode == 1 && (notificationTypeId & type) == notificationTypeId) {
			Uri notification2Uri = RingtoneManager.getActualDefaultRingtoneUri(AppConfig.getContext(), notificationTypeId);
			if (notification2Uri == null) {
				notification2Song = SILENT_SONG;
			} else {
				notification2Song = getContactRingWrapper(AppConfig.getContext(), notification2Uri);
			}
		}

		if (smsTypeId != -1 && (smsTypeId & type) == smsTypeId) {
			Uri smsUri = RingtoneManager.getActualDefaultRingtoneUri(AppConfig.getContext(), smsTypeId);
			if (smsUri == null) {
				smsSong = SILENT_SONG;
			} else {
				smsSong = getContactRingWrapper(AppConfig.getContext(), smsUri);
			}
		}

		if ((type & FLAG_ALARM) == FLAG_ALARM) {
			Uri alarmUri = RingtoneManager.getActualDefaultRingtoneUri(AppConfig.getContext(), RingtoneManager.TYPE_ALARM);
			if (alarmUri == null) {
				alarmSong = SILENT_SONG;
			} else {
				alarmSong = getContactRingWrapper(AppConfig.getContext(), alarmUri);
			}
		}
	}

	// Forwards service connection events to an optional listener and keeps the static musicService
	// in step with the binding.
	private static class ConnectionProxy implements ServiceConnection {
		ServiceConnection listener;

		ConnectionProxy(ServiceConnection listener) {
			this.listener = listener;
		}

		/**
		 * The service interface is published before the listener runs, so the listener can already
		 * use musicService.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.d("MusicUtils", "onServiceConnected");
			musicService = IMusicService.IMusicServiceStub.asInterface(service);
			if (listener != null) {
				listener.onServiceConnected(name, service);
			}
		}

		/**
		 * The listener is told first and musicService is cleared afterwards, so the old handle is
		 * still set during the callback.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (listener != null) {
				listener.onServiceDisconnected(name);
			}
			musicService = null;
		}
	}

	// Handle returned by bindToService; its wrapper is the key that unbindFromService removes from
	// connectionsByContext.
	public static class ServiceToken {
		ContextWrapper context;

		ServiceToken(ContextWrapper context) {
			this.context = context;
		}
	}

}
