/*
 * Manages one ring item, built either from an online category entry or from a local RingWrapper,
 * through download, media scanning, ringtone setup and ring-back-tone ordering. applyRing first
 * looks for an already downloaded file. Failing that, it runs FetchUrlTask when no URL is known,
 * and then DownloadRingTask. Both the download path and ScanMediaTask connect the media scanner
 * and wait for onScanCompleted to fill mediaStoreId before saveDownloadedRing records the ring and
 * applies the flags bitmask. The tasks and scanner callbacks share state through the fields
 * destFile, flags, mediaStoreId, ringWrapper and downloading, so destFile, flags and activity must
 * be set before a scan starts. Ordering goes through confirmOrder and OrderCrbtTask, or, for
 * operator "ct", through a phone-number dialog and CustomRingOrderTask, with result codes
 * branching into status-query, verification-code and open flows.
 */
package com.alnoto.nemo.api;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoto.nemo.AppConfig;
import com.alnoto.nemo.DialogHelper;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.activity.EveContactsAddActivity;
import com.alnoto.nemo.activity.EveShareActivity;
import com.alnoto.nemo.api.net.RingApi;
import com.alnoto.nemo.api.net.RingDownloader;
import com.alnoto.nemo.client.CategoryClient;
import com.alnoto.nemo.client.OrderClient;
import com.alnoto.nemo.dialog.AlertDialogBuilder;
import com.alnoto.nemo.dialog.LoadingDialog;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringbox.RingBox;
import com.alnoto.nemo.ringtone.AppUtils;
import com.alnoto.nemo.ringtone.Logger;
import com.alnoto.nemo.ringtone.PrefsStore;
import com.alnoto.nemo.ringtone.RingtoneUtils;
import com.alnoto.nemo.stats.RingtoneStats;
import com.alnoto.nemo.telecom.ApiClient;
import com.alnoto.nemo.telecom.ApiClientImpl;
import com.alnoto.nemo.widget.ToastUtil;

import java.io.Serializable;

/**
 * Most fields are public and are written both by callers and by the background tasks below; the
 * scan and download paths read activity, which only applyRing and showSetRingtoneDialog assign.
 */
public class ColorRingManager implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "EveCailing";
	/**
	 * Stays -1 unless the manager is built from a RingWrapper, which copies its kind;
	 * OrderCrbtTask sends it as text in the stats report, e.g. "-1".
	 */
	public int ringKind = -1;
	/**
	 * Assigned by casting the caller's Activity to EveBaseActivity in applyRing and
	 * showSetRingtoneDialog, so those callers must pass that subtype; ScanMediaTask uses it as
	 * scanner context and broadcast sender, and saveDownloadedRing uses it for toasts.
	 */
	EveBaseActivity activity;

	/**
	 * Serves both as the broadcast action and as the extra key that carries ringId, sent after
	 * both the scan path and the download path finish.
	 */
	public static final String ACTION_DOWNLOAD_FINISHED = "download_finished";
	/**
	 * Broadcast by OpenCrbtTask after every open attempt, with EXTRA_OPEN_CRBT_SUCCESS holding the
	 * boolean outcome.
	 */
	public static final String ACTION_OPEN_CRBT = "com.alnoto.nemo.open.crbt";
	public static final String EXTRA_OPEN_CRBT_SUCCESS = "isOpenCrbtSuccess";
	public static final String ACTION_SET_RINGTONE_SUCCESS = "com.alnoto.nemo.SET_RINGTONE_SUCCESS";

	public String ringId;
	public String ringName;
	public String singer;
	/**
	 * When null, applyRing runs FetchUrlTask first, which counts as successful only if
	 * RingApi.fetchRingInfo leaves a non-null value here; DownloadRingTask also takes the file
	 * extension from it.
	 */
	public String downloadUrl;
	public String ringSource;
	/**
	 * productId and contentId are sent to OrderClient.orderRing; a null contentId makes orderRing
	 * refuse before any dialog.
	 */
	public String productId;
	public String contentId;
	public int ringFlags;
	public String ringAudio;
	/**
	 * Set in startDownload and cleared in DownloadRingTask.onPostExecute; while true, applyRing
	 * only shows a hint instead of starting a second download.
	 */
	public boolean downloading = false;
	public String ringUrl;

	// Local ring
	public RingWrapper localRing;

	public String localExtra;
	// Online ring
	public EveCategoryEntry category;

	/**
	 * Created lazily and reused by both scan loops; onScanCompleted runs on another thread and
	 * reaches the same connection through this field.
	 */
	private MediaScannerConnection scanner;
	private ScanConnectionClient scannerClient;
	/**
	 * Filled by onScanCompleted when the scanner returns a URI; if it is still null after the
	 * wait, the post-execute steps build one and insert it into the MediaStore.
	 */
	public RingWrapper ringWrapper;
	/**
	 * -1 means not yet known; the two waiting loops poll this field until onScanCompleted writes
	 * it or 5 seconds pass.
	 */
	public long mediaStoreId = -1;

	// Destination file state
	public String destFile;

	/**
	 * Bitmask of RingtoneUtils FLAG_* values: 0 means download only, exactly FLAG_RINGBOX means
	 * add to the ring box, and any other value is tested bit by bit in saveDownloadedRing.
	 */
	public int flags;
	/**
	 * Starts from the user-selected SIM unless that is -1, then the default; DownloadRingTask
	 * reads it to label the dialog and pick the quota values.
	 */
	private int simSlot = (ApiConfig.selectedSim != -1) ? ApiConfig.selectedSim : ApiConfig.defaultSim;

	/**
	 * Leaves every field at its default (ringKind -1, mediaStoreId -1), so callers must fill
	 * ringId, ringName and the rest themselves.
	 */
	public ColorRingManager() {

	}

	/**
	 * Keeps the entry in category and leaves localRing null, so the later branches track download
	 * state on category.downloading and use it for contact setup, sharing and stats.
	 */
	public ColorRingManager(EveCategoryEntry category) {
		this.ringId = category.getId();
		this.ringName = category.getName();
		this.singer = category.getSinger();
		this.ringSource = category.source;
		this.productId = category.productId;
		this.contentId = category.contentId;
		this.ringFlags = category.flags;
		this.ringAudio = category.audio;
		this.localRing = null;

		ringKind = -1;
		this.category = category;
	}

	/**
	 * Keeps the song as localRing, so downloading state and contact setup go through it; ringKind
	 * is reset to -1 first and then replaced with the song's kind.
	 */
	public ColorRingManager(RingWrapper song) {
		this.ringId = song.ringId;
		this.ringName = song.title;
		this.singer = song.artist;
		this.ringSource = song.source;
		this.ringFlags = song.flags;
		this.ringAudio = song.audio;
		ringKind = -1;

		this.localRing = song;
		this.localExtra = song.extra;
		this.ringKind = song.kind;
	}

	public void setSimSlot(int simSlot) {
		this.simSlot = simSlot;
	}

	/**
	 * Lets the user pick a SIM by radio button; on OK, simSlot becomes 0 when sim1 is checked and
	 * 1 in every other case, then ordering starts.
	 */
	public void showSimSelectDialog(final Activity activity) {
		AlertDialogBuilder builder = new AlertDialogBuilder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View v = inflater.inflate(R.layout.eve_select_sim_dialog, null);
		builder.setView(v);

		final RadioButton sim1 = (RadioButton) v.findViewById(R.id.sim1);
		builder.setTitle(R.string.online_cailing);
		builder.setButton2(activity.getResources().getString(
				R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (sim1.isChecked())
					simSlot = 0;
				else
					simSlot = 1;
				Logger.debug(TAG,"showSelectOrderCRBT mSim1.isChecked()=" + sim1.isChecked());
				// A null operator fails the "ct" test, so this always goes to orderRing with no
				// success callback.
				orderByOperator(null,activity);
			}
		});
		builder.setButton(activity.getResources().getString(
				R.string.dialog_cancel), (DialogInterface.OnClickListener) null);
		builder.show();
	}

	/**
	 * Only "ct", in any letter case, goes to the phone-number dialog; every other value goes to
	 * orderRing. The literal is the receiver, so a null operator is simply not equal.
	 */
	public void orderByOperator(String operator,final Activity activity){
		if("ct".equalsIgnoreCase(operator)){
			inputCtPhoneNumber(activity);
		}else{
			orderRing(activity, null);
		}
	}
	/**
	 * Chooses the toast by exact equality with single flags, so a combined mask such as
	 * FLAG_RINGTONE | FLAG_ALARM matches none of them and gets the last, generic toast.
	 */
	public void showDownloadingHint(Activity activity, int flags, String ringName) {
		if (flags == RingtoneUtils.FLAG_RINGTONE) {
			ToastUtil.makeText(activity, "\u94c3\u58f0\"" + ringName
					+ "\"\u8fd8\u672a\u4e0b\u8f7d\u5b8c\u6210, \u4e0b\u8f7d\u5b8c\u6210\u540e\u5c06\u88ab\u81ea\u52a8\u8bbe\u4e3a\u6765\u7535\u94c3\u58f0", Toast.LENGTH_LONG).show();
		} else if (flags == RingtoneUtils.FLAG_NOTIFICATION) {
			ToastUtil.makeText(activity, "\u94c3\u58f0\"" + ringName
					+ "\"\u8fd8\u672a\u4e0b\u8f7d\u5b8c\u6210, \u4e0b\u8f7d\u5b8c\u6210\u540e\u5c06\u88ab\u81ea\u52a8\u8bbe\u4e3a\u901a\u77e5\u94c3\u58f0", Toast.LENGTH_LONG).show();
		} else if (flags == RingtoneUtils.FLAG_ALARM) {
			ToastUtil.makeText(activity, "\u94c3\u58f0\"" + ringName
					+ "\"\u8fd8\u672a\u4e0b\u8f7d\u5b8c\u6210, \u4e0b\u8f7d\u5b8c\u6210\u540e\u5c06\u88ab\u81ea\u52a8\u8bbe\u4e3a\u95f9\u949f\u94c3\u58f0", Toast.LENGTH_LONG).show();
		} else {
			ToastUtil.makeText(activity, "\u94c3\u58f0\"" + ringName + "\"\u6b63\u5728\u4e0b\u8f7d\u4e2d", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Tries an existing downloaded file first, then refuses while a download is running or storage
	 * is missing or full, and otherwise downloads, fetching the URL first if needed.
	 */
	public void applyRing(final Activity activity, int flags) {
		this.activity = (EveBaseActivity) activity;
		// Check if we have the ring in local cache, if
		// so try to set the ring on the device directly.
		final String ringName = this.ringName;
		// A found file returns early below whatever the downloading state is, so a finished file
		// is reused even if the field was never cleared.
		final String downFile = AppUtils.findDownloadedFile(ringName, singer);
		if (downFile != null) {
			RingWrapper song = AppConfig.getInstance().getRingDatabase().findByPath(downFile);
			// A database row without a MediaStore id is handled like no row: the file is
			// rescanned, and ScanMediaTask then saves it with these flags through
			// saveDownloadedRing.
			boolean songValid = (song != null) && (song.mediaStoreId != -1);
			if (!songValid) {
				this.flags = flags;
				this.destFile = downFile;
				scanMediaFile();
			} else {
				// With flags 0 the known file only triggers a toast; FLAG_RINGBOX adds it to the
				// ring box, and any other mask is passed whole in one setRingtone call, unlike
				// saveDownloadedRing which splits it per bit.
				if (flags == 0) {
					ToastUtil.makeText(activity, "\u94c3\u58f0\"" + ringName + "\"\u5df2\u4e0b\u8f7d",
							Toast.LENGTH_LONG).show();
				} else if (flags == RingtoneUtils.FLAG_RINGBOX) {
					AppUtils.addToRingBox(activity, song);
				} else {
					AppUtils.setRingtone(activity, flags, song.mediaStoreId, ringName);
				}
			}
			return;
		}

		// The field is updated before the downloading check, so a repeat request during a download
		// replaces the mask the running task will apply when it calls saveDownloadedRing.
		this.flags = flags;

		if (downloading) {
			showDownloadingHint(activity, flags, ringName);
			return;
		}

		// Both storage checks stop before any network call and show an alert instead.
		if (!AppUtils.isSdCardReady()) {
			DialogHelper.showAlert(activity, "SD\u5361\u4e0d\u5b58\u5728",
					"\u8bf7\u68c0\u67e5SD\u5361\u662f\u5426\u5df2\u63d2\u5165!", "\u786e\u5b9a");
			return;
		}

		if (AppUtils.isStorageFull()) {
			DialogHelper.showAlert(activity, "\u5b58\u50a8\u5361\u7a7a\u95f4\u5df2\u6ee1",
					"\u624b\u673a\u7684\u5b58\u50a8\u5361\u7a7a\u95f4\u5df2\u6ee1\uff0c\u8bf7\u6e05\u7406\u7a7a\u95f4\u540e\u518d\u4e0b\u8f7d!",
					"\u786e\u5b9a");
			return;
		}

		this.flags = flags;

		// With a known URL the download starts at once; otherwise FetchUrlTask runs and calls this
		// listener, with a null View, only after it succeeds.
		if (downloadUrl != null) {
			startDownload(activity);
		} else {
			fetchDownloadUrl(activity, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startDownload(activity);
				}
			});
		}
	}

	private void fetchDownloadUrl(Activity activity,
			View.OnClickListener successListener) {
		new FetchUrlTask(activity, successListener).execute(new Void[0]);
	}

	/**
	 * Marks downloading before the task is created so a repeat applyRing sees it at once; a bound
	 * music service is paused, and a RemoteException from it is ignored.
	 */
	private void startDownload(Activity activity) {
		downloading = true;
		if (RingtoneUtils.musicService != null) {
			try {
				RingtoneUtils.musicService.pause();
			} catch (RemoteException ignored) {
			}
		}

		// The activity goes both to the constructor and to execute; doInBackground takes it again
		// from the parameters.
		new DownloadRingTask(activity).execute(activity);
	}

	/**
	 * Requires destFile and activity to be set first, since the task reads both; it serves files
	 * already on disk that lack a MediaStore id.
	 */
	public void scanMediaFile() {
		Logger.debug(TAG, "scanMediaFile mDestinationRingFile:" + destFile);
		new ScanMediaTask().execute();
	}

	/**
	 * Blocks its background thread until the scanner reports a MediaStore id, then on the UI
	 * thread saves the ring, clears the downloading state and broadcasts completion.
	 */
	private class ScanMediaTask extends AsyncTask<Void, Integer, Boolean> {

		public ScanMediaTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			final String filePath = ColorRingManager.this.destFile;
			// Reset so the loop waits for this scan's result rather than one left from an earlier
			// scan.
			ColorRingManager.this.mediaStoreId = -1;

			if (ColorRingManager.this.scannerClient == null) {
				ColorRingManager.this.scannerClient = new ScanConnectionClient();
			}

			if (ColorRingManager.this.scanner == null) {
				ColorRingManager.this.scanner = new MediaScannerConnection(
						ColorRingManager.this.activity,
						ColorRingManager.this.scannerClient);
			}

			ColorRingManager.this.scannerClient.setScanPath(filePath);
			// connect is asynchronous: the client starts scanFile in onMediaScannerConnected, and
			// the result arrives later in onScanCompleted, which is why the loop below polls the
			// field.
			ColorRingManager.this.scanner.connect();
			long start = System.currentTimeMillis();
			// Polls every 200 ms with a 5000 ms cap, so it gives up after about 25 checks with
			// mediaStoreId still -1.
			while (ColorRingManager.this.mediaStoreId == -1) {
				if ((System.currentTimeMillis() - start) > 5000) {
					break;
				}

				try {
					Thread.sleep(200);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			// onScanCompleted disconnects itself, so this mainly closes a connection still open
			// after the timeout.
			if (ColorRingManager.this.scanner.isConnected()) {
				ColorRingManager.this.scanner.disconnect();
			}

			// Returns true whether or not an id arrived; onPostExecute ignores the result and
			// covers the missing case by inserting a new record.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Without a scanned ring, a wrapper is built from the category or from name and
			// singer, pointed at destFile and inserted into the MediaStore; a null URI keeps the
			// built wrapper as is.
			if (ColorRingManager.this.ringWrapper == null) {
				if (ColorRingManager.this.category != null) {
					ColorRingManager.this.ringWrapper = new RingWrapper(ColorRingManager.this.category);
					ColorRingManager.this.ringWrapper.duration =	ColorRingManager.this.category.duration;
				}else{
					ColorRingManager.this.ringWrapper = new RingWrapper();
					ColorRingManager.this.ringWrapper.title=ColorRingManager.this.ringName;
					ColorRingManager.this.ringWrapper.artist=ColorRingManager.this.singer;
				}
				ColorRingManager.this.ringWrapper.path = ColorRingManager.this.destFile;
				final Uri newUri = RingtoneUtils.insertIntoMediaStore(
						ColorRingManager.this.activity,ColorRingManager. this.ringWrapper, true);

				if (newUri != null) {
					ColorRingManager.this.ringWrapper = RingtoneUtils
							.getSongFromUri(AppConfig.getContext(), newUri);
				}
			}
			saveDownloadedRing(ColorRingManager.this.ringWrapper);
			// localRing takes precedence over category, matching how DownloadRingTask sets and
			// clears the same flag.
			if (ColorRingManager.this.localRing != null) {
				ColorRingManager.this.localRing.downloading = false;
			} else if (ColorRingManager.this.category != null) {
				ColorRingManager.this.category.downloading = false;
			}

			Intent intent = new Intent();
			intent.setAction(ACTION_DOWNLOAD_FINISHED);
			intent.putExtra(ACTION_DOWNLOAD_FINISHED, ColorRingManager.this.ringId);

			ColorRingManager.this.activity.sendBroadcast(intent);
			
		}

	}

	/**
	 * Stores the path because the connection callback takes no argument; setScanPath must run
	 * before connect.
	 */
	private final class ScanConnectionClient implements
			MediaScannerConnection.MediaScannerConnectionClient {

		private String path;

		public void setScanPath(final String newPath) {
			this.path = newPath;
		}

		@Override
		public void onMediaScannerConnected() {
			// A null MIME type lets the media scanner infer the type from the file extension.
			ColorRingManager.this.scanner.scanFile(this.path, null);
		}

		@Override
		public void onScanCompleted(final String path, final Uri uri) {
			Logger.info(TAG, "onScanCompleted");
			ColorRingManager.this.scanner.disconnect();
			// uri is null when the scan produced no entry; the waiting loop then runs on to its
			// 5-second timeout.
			if (uri != null) {
				ColorRingManager.this.ringWrapper = RingtoneUtils
						.getSongFromUri(AppConfig.getContext(), uri);
				// Writing this field is what ends the waiting loop in ScanMediaTask or
				// DownloadRingTask.
				ColorRingManager.this.mediaStoreId = ringWrapper.mediaStoreId;
			}
		}
	}

	/**
	 * Overwrites the song's type, ringId, artist and title with this manager's values, stores it
	 * in the ring database, then applies the flags field.
	 */
	public void saveDownloadedRing(RingWrapper song) {
		Logger.info(TAG, "saveDownloadedFile");

		AppConfig config = AppConfig.getInstance();

		String ringName = ColorRingManager.this.ringName;
		song.type = 2;
		song.ringId = ColorRingManager.this.ringId;
		song.artist = ColorRingManager.this.singer;
		song.title = ringName;
		config.getRingDatabase().insert(song);
		// The local key is looked up by path after the insert, so it is only available once the
		// row exists; the update then stores it on that row.
		song.localKey = config.getRingDatabase().getLocalKey(song.path);

		config.getRingDatabase().update(song);
		// Without a MediaStore id no system sound can be set, so this falls back to the plain
		// completion toast even when flags were chosen.
		if (flags == 0 || (song.mediaStoreId == -1)) {
			ToastUtil.makeText(activity,
					"\u94c3\u58f0\"" + ringName
							+ "\"\u4e0b\u8f7d\u5b8c\u6210, \u4f60\u53ef\u4ee5\u5230\u3010\u6211\u7684\u94c3\u58f0\u3011\u5217\u8868\u4e2d\u7ba1\u7406\u4f60\u7684\u94c3\u58f0",
					Toast.LENGTH_LONG).show();
		} else if (flags == RingtoneUtils.FLAG_RINGBOX) {
			AppUtils.addToRingBox(activity, song);
		} else {
			// Each bit is tested on its own and applied in this fixed order; for example flags =
			// FLAG_RINGTONE | FLAG_ALARM makes two setRingtone calls, ringtone first, then alarm.
			if ((flags & RingtoneUtils.FLAG_RINGTONE) == RingtoneUtils.FLAG_RINGTONE) {
				AppUtils.setRingtone(activity, RingtoneUtils.FLAG_RINGTONE,
						song.mediaStoreId, ringName);
			}
			if ((flags & RingtoneUtils.FLAG_RINGTONE2) == RingtoneUtils.FLAG_RINGTONE2) {
				AppUtils.setRingtone(activity, RingtoneUtils.FLAG_RINGTONE2,
						song.mediaStoreId, ringName);
			}
			if ((flags & RingtoneUtils.FLAG_NOTIFICATION) == RingtoneUtils.FLAG_NOTIFICATION) {
				AppUtils.setRingtone(activity, RingtoneUtils.FLAG_NOTIFICATION, song.mediaStoreId, ringName);
			}
			if ((flags & RingtoneUtils.FLAG_NOTIFICATION2) == RingtoneUtils.FLAG_NOTIFICATION2) {
				AppUtils.setRingtone(activity, RingtoneUtils.FLAG_NOTIFICATION2, song.mediaStoreId, ringName);
			}
			if ((flags & RingtoneUtils.FLAG_ALARM) == RingtoneUtils.FLAG_ALARM) {
				AppUtils.setRingtone(activity, RingtoneUtils.FLAG_ALARM, song.mediaStoreId, ringName);
			}
			if ((flags & RingtoneUtils.FLAG_SMS) == RingtoneUtils.FLAG_SMS) {
				AppUtils.setRingtone(activity, RingtoneUtils.FLAG_SMS, song.mediaStoreId, ringName);
			}
			if ((flags & RingtoneUtils.FLAG_MUSIC) == RingtoneUtils.FLAG_MUSIC) {
				AppUtils.setRingtone(activity, RingtoneUtils.FLAG_MUSIC,song.mediaStoreId, ringName);
			}
		}
	}

	/**
	 * Shows a checkbox dialog of sound targets; OK turns the ticks into a flags mask and applies
	 * or queues it, the contact button sends the same mask to EveContactsAddActivity, and the
	 * boxes start ticked where this ring is already the current sound.
	 */
	public void showSetRingtoneDialog(final Activity activity) {
		final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
		this.activity = (EveBaseActivity) activity;
		LayoutInflater inflater = activity.getLayoutInflater();
		View v = inflater.inflate(R.layout.eve_setringtone_dialog, null);
		builder.setView(v);
		final CheckBox ringtoneBox = (CheckBox) v.findViewById(R.id.ringtoneCheckBox);
		final CheckBox ringtoneBox2 = (CheckBox) v.findViewById(R.id.ringtoneCheckBox2);
		final CheckBox notificationBox = (CheckBox) v.findViewById(R.id.notificationCheckBox);
		final CheckBox notificationBox2 = (CheckBox) v.findViewById(R.id.notificationCheckBox2);
		final CheckBox smsBox = (CheckBox) v.findViewById(R.id.smsCheckBox);
		final CheckBox alarmBox = (CheckBox) v.findViewById(R.id.alarmCheckBox);
		final TextView contactBtn = (TextView) v.findViewById(R.id.contactBtn);
		contactBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// type combines the same bits as the OK handler; FLAG_CONTACT is added only for
				// online categories below.
				int type = 0;
				if (ringtoneBox.isChecked()) {
					type |= RingtoneUtils.FLAG_RINGTONE;
				}
				if (ringtoneBox2.isChecked()) {
					type |= RingtoneUtils.FLAG_RINGTONE2;
				}
				if (notificationBox.isChecked()) {
					type |= RingtoneUtils.FLAG_NOTIFICATION;
				}
				if (notificationBox2.isChecked()) {
					type |= RingtoneUtils.FLAG_NOTIFICATION2;
				}
				if (alarmBox.isChecked()) {
					type |= RingtoneUtils.FLAG_ALARM;
				}
				if (smsBox.isChecked()) {
					type |= RingtoneUtils.FLAG_SMS;
				}

				Intent i = new Intent(AppConfig.getContext(), EveContactsAddActivity.class);
				if (category != null) {
					// A local category needs a database row to supply the MediaStore id; without
					// one the user is told to retry and the dialog stays open.
					if (category.isLocal()) {
						String path = category.localPath;
						RingWrapper song = AppConfig.getInstance().getRingDatabase()
								.findByPath(path);
						if (song == null) {
							ToastUtil.makeText(activity, "\u8bf7\u7a0d\u540e\u518d\u8bd5", Toast.LENGTH_LONG).show();
							return;
						}
						i.putExtra("type", type);
						i.putExtra("media_store_id", song.mediaStoreId);
					} else {
						// Online entries travel whole as an extra, with the chosen types plus
						// FLAG_CONTACT stored in pendingFlags.
						category.pendingFlags = type | RingtoneUtils.FLAG_CONTACT;
						i.putExtra("online_category", category);
					}

				} else if (localRing != null) {
					i.putExtra("type", type);
					i.putExtra("media_store_id", localRing.mediaStoreId);
				}
				// When neither category nor localRing is set, the activity starts with no ring
				// extras.
				activity.startActivity(i);
				builder.dismiss();
			}
		});
		// Second-SIM ringtone and notification boxes appear only when their type id is known and
		// dual-SIM mode is 1; the SMS box depends only on its own type id.
		if (RingtoneUtils.ringtoneTypeId != -1
				&& ApiConfig.dualSimMode == 1) {
			ringtoneBox2.setVisibility(View.VISIBLE);
		}

		if((ApiConfig.dualSimMode == 1)&&(ApiConfig.dualSimSupported == true)){
			ringtoneBox.setText(R.string.option_item_tophonering1);
		}
		if (RingtoneUtils.notificationTypeId != -1
				&& ApiConfig.dualSimMode == 1) {
			notificationBox2.setVisibility(View.VISIBLE);
			notificationBox.setText(R.string.option_item_tonotification1);
		}
		if (RingtoneUtils.smsTypeId != -1) {
			smsBox.setVisibility(View.VISIBLE);
		}

		// Disables the BUTTON_NEGATIVE slot whenever all six boxes are clear and enables it
		// otherwise; it also fires when the setChecked calls after show change a box.
		CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (!ringtoneBox.isChecked()
						&& !ringtoneBox2.isChecked()
						&& !notificationBox.isChecked()
						&& !notificationBox2.isChecked()
						&& !alarmBox.isChecked() && !smsBox.isChecked()) {
					builder.setButtonEnabled(DialogInterface.BUTTON_NEGATIVE,
							false);
				} else {
					builder.setButtonEnabled(DialogInterface.BUTTON_NEGATIVE,
							true);
				}
			}
		};

		ringtoneBox.setOnCheckedChangeListener(checkListener);
		ringtoneBox2.setOnCheckedChangeListener(checkListener);
		notificationBox.setOnCheckedChangeListener(checkListener);
		notificationBox2.setOnCheckedChangeListener(checkListener);
		alarmBox.setOnCheckedChangeListener(checkListener);
		smsBox.setOnCheckedChangeListener(checkListener);

		builder.setTitle(R.string.option_item_toringtone);
		builder.setButton2(activity.getResources().getString(
				R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int flags = 0;
				if (ringtoneBox.isChecked()) {
					flags |= RingtoneUtils.FLAG_RINGTONE;
				}
				if (ringtoneBox2.isChecked()) {
					flags |= RingtoneUtils.FLAG_RINGTONE2;
				}
				if (notificationBox.isChecked()) {
					flags |= RingtoneUtils.FLAG_NOTIFICATION;
				}
				if (notificationBox2.isChecked()) {
					flags |= RingtoneUtils.FLAG_NOTIFICATION2;
				}
				if (alarmBox.isChecked()) {
					flags |= RingtoneUtils.FLAG_ALARM;
				}
				if (smsBox.isChecked()) {
					flags |= RingtoneUtils.FLAG_SMS;
				}
				// An empty selection does nothing.
				if(flags>0){
					if (category != null) {
						// Known local files are applied directly; an unknown one is scanned, and
						// ScanMediaTask's saveDownloadedRing then applies the mask.
						if (category.isLocal()) {
							String path = category.localPath;
							RingWrapper song = AppConfig
									.getInstance().getRingDatabase()
									.findByPath(path);
							if (song != null) {
								RingtoneUtils.setAllRingtonesInternal(
										AppConfig.getContext(),song.mediaStoreId, true,
										flags, true);
							} else {
								// Both fields must be written before scanMediaFile, because the
								// task and saveDownloadedRing read them rather than taking
								// arguments.
								ColorRingManager.this.flags = flags;
								destFile = category.localPath;
								scanMediaFile();
							}
						}  else if (category.host != null
								&& category.host.equalsIgnoreCase("nemo_host")) {
							// This branch parses getId with Long.parseLong as a database id, so it
							// must be numeric; if no row is found, nothing is applied.
							RingWrapper wrapper = AppConfig.getInstance().getRingDatabase()
									.findById(Long.parseLong(category.getId()));
							if (wrapper != null) {
								RingtoneUtils.setAllRingtonesInternal(
										AppConfig.getContext(), wrapper.mediaStoreId, true,
										flags, true);
							}
						} else if (category.sourceType == 8) {
							RingWrapper wrapper = AppConfig.getInstance().getRingDatabase()
									.findByName(category.getName(), null);
							if (wrapper != null) {
								RingtoneUtils.setAllRingtonesInternal(
										AppConfig.getContext(), wrapper.mediaStoreId, true, flags, true);
							} else {
								category.pendingFlags = flags;
								AppConfig.getInstance().getDownloadQueue().add(category);
							}
						} else {
							// Every other online entry is queued for download, carrying the mask
							// in pendingFlags.
							category.pendingFlags = flags;
							AppConfig.getInstance().getDownloadQueue().add(category);
						}

					}else if(localRing!=null){
						RingtoneUtils.setAllRingtonesInternal(AppConfig.getContext(),localRing.mediaStoreId, true, flags, true);
					}
				}
			}
		});
		builder.setButton(activity.getResources().getString(
				R.string.dialog_cancel), (DialogInterface.OnClickListener) null);
		builder.show();

		// Each box starts ticked when the current sound of that type has the same path as this
		// ring; the first box also requires the RingBox to be disabled.
		if (category != null && category.isLocal()) {
			ringtoneBox
					.setChecked((RingtoneUtils.ringtoneSong != null
							&& RingtoneUtils.ringtoneSong.path != null && RingtoneUtils.ringtoneSong.path
								.equals(category.localPath))
							&& !RingBox.getInstance(activity).isEnabled());
			ringtoneBox2.setChecked((RingtoneUtils.ringtone2Song != null
					&& RingtoneUtils.ringtone2Song.path != null && RingtoneUtils.ringtone2Song.path
						.equals(category.localPath)));

				notificationBox.setChecked((RingtoneUtils.notificationSong != null
						&& RingtoneUtils.notificationSong.path != null && RingtoneUtils.notificationSong.path
							.equals(category.localPath)));


				notificationBox2.setChecked((RingtoneUtils.notification2Song != null
						&& RingtoneUtils.notification2Song.path != null && RingtoneUtils.notification2Song.path
							.equals(category.localPath)));


				alarmBox.setChecked((RingtoneUtils.alarmSong != null
						&& RingtoneUtils.alarmSong.path != null && RingtoneUtils.alarmSong.path
							.equals(category.localPath)));


			smsBox
					.setChecked((RingtoneUtils.smsSong != null
							&& RingtoneUtils.smsSong.path != null && RingtoneUtils.smsSong.path
								.equals(category.localPath)));

		} else if (localRing != null) {
			ringtoneBox
					.setChecked((RingtoneUtils.ringtoneSong != null
							&& RingtoneUtils.ringtoneSong.path != null && RingtoneUtils.ringtoneSong.path
								.equals(localRing.path))
							&& !RingBox.getInstance(activity).isEnabled());
			ringtoneBox2.setChecked((RingtoneUtils.ringtone2Song != null
					&& RingtoneUtils.ringtone2Song.path != null && RingtoneUtils.ringtone2Song.path
						.equals(localRing.path)));

				notificationBox.setChecked((RingtoneUtils.notificationSong != null
						&& RingtoneUtils.notificationSong.path != null && RingtoneUtils.notificationSong.path
							.equals(localRing.path)));


				notificationBox2.setChecked((RingtoneUtils.notification2Song != null
						&& RingtoneUtils.notification2Song.path != null && RingtoneUtils.notification2Song.path
							.equals(localRing.path)));


				alarmBox.setChecked((RingtoneUtils.alarmSong != null
						&& RingtoneUtils.alarmSong.path != null && RingtoneUtils.alarmSong.path
							.equals(localRing.path)));


			smsBox
					.setChecked((RingtoneUtils.smsSong != null
							&& RingtoneUtils.smsSong.path != null && RingtoneUtils.smsSong.path
								.equals(localRing.path)));

		} else {
			ringtoneBox.setChecked(false);
			ringtoneBox2.setChecked(false);
			notificationBox.setChecked(false);
			notificationBox2.setChecked(false);
			alarmBox.setChecked(false);
			smsBox.setChecked(false);
		}
	}

	/**
	 * Looks up a download URL for a category by ringType in the background, then queues the entry
	 * for download or toasts an error.
	 */
	private class LoadUrlTask extends LoadingDialog {
		CategoryClient categoryApi;
		EveCategoryEntry category;

		@Override
		public void onResult(Object result) {
			onUrlFetched((Boolean) result);
		}

		@Override
		public Object doInBackground(Object[] params) {
			return fetchUrl((EveCategoryEntry[]) params);
		}

		public LoadUrlTask(Activity activity, int messageId,
				int flags) {
			super(activity, messageId, flags);
			this.activity = activity;
			categoryApi = new CategoryClient(this.activity);
		}

		public Boolean fetchUrl(EveCategoryEntry... category) {
			this.category = category[0];
			boolean isRetSuccess = false;
			// Only ringType 0, 1, 3 and 4 make a type-specific query; other values rely on the
			// client's stored URL below.
			if (this.category.ringType == 0) {
				this.category.downloadUrl = categoryApi.queryHotRingUrl(this.category.source, false);
			} else if (this.category.ringType == 1) {
				this.category.downloadUrl = categoryApi.queryNewRingUrl(this.category.source, false);
			} else if (this.category.ringType == 3) {
				this.category.downloadUrl = categoryApi.queryRecommendRingUrl(this.category.source, false);
			} else if (this.category.ringType == 4) {
				this.category.downloadUrl = categoryApi.queryWeeklyRingUrl(this.category.source, false);
			}
			while (!categoryApi.isFinished()) {
				Logger.debug(TAG,"QueryLoadingDialog,mCategory.mRingType = "
						+ this.category.ringType + " waitting...");
			}
			// Falls back to the client's stored URL when the query left the field null.
			if (this.category.downloadUrl == null) {
				this.category.downloadUrl = categoryApi.getDownloadUrl();
			}
			Logger.debug(TAG,"QueryDownloadUrLLoadingDialog mCategory.mDownloadUrl = "+ this.category.downloadUrl);
			// An empty string counts as failure, the same as null.
			if ((this.category.downloadUrl != null)&& (this.category.downloadUrl.length() > 0)) {
				isRetSuccess = true;
			}
			return isRetSuccess;
		}

		@Override
		public void onCancelled() {
			Logger.debug(TAG,"QueryCategoryLoadingDialog,onCancelled");
		}

		public void onUrlFetched(Boolean ret) {
			if (ret) {
				AppConfig.getInstance().getDownloadQueue().add(category);
			} else {
				String errorMsg = activity.getString(R.string.downloading_geturl_failed);
				// A non-empty server message replaces the default failure text.
				if ((categoryApi.getErrorMessage() != null) && (categoryApi.getErrorMessage().length() > 0)) {
					errorMsg = categoryApi.getErrorMessage();
				}

				ToastUtil.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();	

			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

	}

	// 加载url
	public void loadCategoryUrl(Activity activity,
			EveCategoryEntry downloadCategory) {
		// Wraps the entry in an array because fetchUrl reads only its first element.
		LoadUrlTask task = new LoadUrlTask(activity, R.string.online_loading,
				0);
		task.execute(new EveCategoryEntry[]{downloadCategory});
	}

	/**
	 * Uses localRing directly when its MediaStore id is positive; otherwise it resolves a file,
	 * first the downloaded copy by name and singer, then localRing's own path if that file exists,
	 * and adds the row only when its id is positive.
	 */
	public void addToRingBox(Activity context) {
		if(localRing!=null&&localRing.mediaStoreId>0){
			AppUtils.addToRingBox(context, localRing);
			return;
		}
		String downFile = AppUtils.findDownloadedFile(ringName, singer);
		if (downFile == null && localRing != null
				&& AppUtils.fileExists(localRing.path)) {
			downFile = localRing.path;
		}
		if (downFile != null) {
			RingWrapper song = AppConfig.getInstance().getRingDatabase().findByPath(downFile);
			if (song!=null&&song.mediaStoreId > 0) {
				AppUtils.addToRingBox(context, song);
			} else {
				// Every unresolved case only logs; the user sees no message.
				Logger.debug(TAG, "file:"
						+ downFile
						+ ","
						+ (song!=null ? "mediaStoreId:" + song.mediaStoreId
								: "song is null"));
			}
		} else {
			Logger.debug(TAG, "addToRingBox downFile is null");
		}
	}

	/**
	 * A manager built from a RingWrapper has a null category, so the share screen then receives a
	 * null extra.
	 */
	public void shareRing(Activity context) {
		Intent intent = new Intent(context, EveShareActivity.class);
		intent.putExtra("ShareRing", category);
		context.startActivity(intent);
	}

	/**
	 * Only a null contentId is rejected; an empty string passes on to the confirmation dialog.
	 */
	public void orderRing(Activity context, View.OnClickListener successCallback) {
		if (contentId == null) {
			ToastUtil.makeText(context,
							"\u8be5\u6b4c\u66f2\u5185\u5bb9id\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6b4c\u66f2\u3002",
							Toast.LENGTH_LONG).show();
			return;
		} else {
			confirmOrder(context, successCallback);
		}
	}

	/**
	 * The order task starts only on confirm; cancelling does nothing.
	 */
	public void confirmOrder(final Activity context,
			final View.OnClickListener successCallback) {
		DialogHelper.DialogCallback okCallback = new DialogHelper.DialogCallback() {
			@Override
			public void onConfirm() {
				new OrderCrbtTask(context, successCallback).execute(new Void[0]);
			}

			@Override
			public void onCancel() {

			}
		};
		// The dialog text takes ringName through its single %s placeholder.
		String dialogMessage = String
				.format("\u6b22\u8fce\u4f7f\u7528\u4e2d\u56fd\u8054\u901a\u97f3\u4e50\u70ab\u94c3\u4e1a\u52a1\u3002\u60a8\u5c06\u8981\u4f7f\u7528\u300a%s\u300b\u4f5c\u4e3a\u60a8\u7684\u70ab\u94c3\uff0c\u611f\u8c22\u60a8\u7684\u652f\u6301\u3002",
						ringName);
		DialogHelper.showConfirm(context, null, dialogMessage,
						"\u786e\u5b9a",okCallback);
	}

	/**
	 * A null status means no server reply and shows a network toast; known codes pick a specific
	 * response, and any other code shows the server message in an alert.
	 */
	public void handleOrderResult(Activity context, String status, String message) {
		if (status == null) {
					ToastUtil.makeText(context,
									"\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
									Toast.LENGTH_LONG).show();
		} else {
			if ("400033".equalsIgnoreCase(status)) {
				ToastUtil.makeText(context,
								"\u60a8\u5df2\u7ecf\u8ba2\u8d2d\u8fc7\u8be5\u5f69\u94c3\uff0c\u65e0\u9700\u91cd\u590d\u8ba2\u8d2d\u3002",
								Toast.LENGTH_LONG).show();
			} else {
				// "301001", or a message that contains the user-not-exist text anywhere, queries
				// the ring-back-tone status.
				if (status.equals("301001") || (message != null
						&& message.indexOf("\u7528\u6237\u4e0d\u5b58\u5728") >= 0)) {
					// This opens the status query, which can lead on to openCrbt.
					new QueryCrbtTask(context).execute();
				} else {
					DialogHelper.showAlert(context,
							"\u8ba2\u5236\u5f69\u94c3\u5931\u8d25", message,
							"\u786e\u5b9a");

				}
			}
		}
	}

	/**
	 * Orders productId and contentId with the stored access token; on success it runs the
	 * callback, shows an alert and broadcasts ACTION_RING_ORDERED, and on failure it hands the
	 * last error to handleOrderResult.
	 */
	private class OrderCrbtTask extends LoadingDialog {
		public OrderCrbtTask(Activity activity, View.OnClickListener successCallback) {
			super(activity, R.string.online_loading, 0);
			this.activity = activity;
			this.successCallback = successCallback;
			prefs = new PrefsStore(this.activity);
		}

		private OrderClient orderApi = new OrderClient();
		private View.OnClickListener successCallback = null;
		private Activity activity;
		private PrefsStore prefs;

		@Override
		public void onResult(Object result) {
			onOrderCrbtResult((Boolean) result);
		}

		@Override
		public Object doInBackground(Object[] params) {
			return orderCrbt((Void[]) params);
		}

		public Boolean orderCrbt(Void... params) {
			// A missing token is passed on as null.
			String accessToken = prefs.getString("cuAccess_token", null);
			if (orderApi.orderRing(productId, contentId,
					accessToken)) {
				return true;
			} else {
				return false;
			}
		}



		public void onOrderCrbtResult(Boolean ret) {
			if (ret) {
				// The callback runs before the success alert and receives a null View.
				if (successCallback!=null){
					successCallback.onClick(null);
				}
					DialogHelper.showAlert(activity,"\u8ba2\u5236\u5f69\u94c3",
											"\u60a8\u6210\u529f\u8ba2\u5236\u4e86\u300a"
													+ ringName + "\u300b!",
											"\u786e\u5b9a");

					Intent intent = new Intent(
									CategoryClient.ACTION_RING_ORDERED);
					activity. sendBroadcast(intent);

			} else {
				// The error code and message are static fields on OrderClient, so they hold
				// whatever the last order call stored.
				handleOrderResult(activity,
						OrderClient.lastErrorCode,
						OrderClient.lastErrorMessage);
			}

			// Stats are reported only for category-based rings, with status "success" or "failed"
			// and ringKind as text.
			if (category != null) {
				String status =ret ? "success" : "failed";
				RingtoneStats.report(AppConfig.getContext(), category.ringId,
						category.categoryTag, AppConfig.channel, ringKind+"",
						status);
			}
		}
	}

	/**
	 * Pre-fills the last accepted number, then on OK trims the input, checks it against
	 * phonePattern, stores it and starts customOrder.
	 */
	public void inputCtPhoneNumber(final Activity activity) {

		LayoutInflater factory = LayoutInflater.from(activity);
		final View textEntryView = factory
				.inflate(R.layout.inputphone_ct, null);
		final EditText tPhoneNumber = (EditText) textEntryView
				.findViewById(R.id.et_input_phnum);
		final PrefsStore prefs = new PrefsStore(activity);
		String phoneNumber = prefs.getString("CtPhoneNumber",null);
		if (phoneNumber!=null){
			tPhoneNumber.setText(phoneNumber);
		}
		AlertDialogBuilder builder = new AlertDialogBuilder(activity);
		builder.setTitle("\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u7801");
		builder.setView(textEntryView);
		builder.setButton("\u53d6\u6d88",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		builder.setButton2(
						"\u786e\u5b9a",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String inputPhoneNumber = tPhoneNumber
										.getText().toString().trim();
								 // A number that does not match only shows a short toast, and
								 // nothing is stored or ordered.
								 if (!inputPhoneNumber
										 .matches(phonePattern)) {
									 Toast.makeText(
												activity,
												"\u8f93\u5165\u7684\u7535\u8bdd\u53f7\u7801\u4e0d\u6b63\u786e\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002",
												Toast.LENGTH_SHORT).show();
									 return;
								 }
								 // The number is saved only after it passes the pattern, so a
								 // rejected entry does not replace the stored one.
								 prefs.putString("CtPhoneNumber",inputPhoneNumber);
								 prefs.commit();
								
								customOrder(activity,inputPhoneNumber);
							}
						});
		builder.show();
	}

	/**
	 * String.matches must match the whole input: 11 digits starting with 1, with the second drawn
	 * from the bracket class; "13000000000" is 1, 3 and nine more digits, so it matches.
	 */
	String phonePattern = "^1[3,8,5,7]{1}\\d{9}$";

	public void customOrder(final Activity activity,final String phoneNumber) {
		new CustomRingOrderTask(activity, phoneNumber).execute(new Void[0]);
	}
	
	/**
	 * Orders ringSource for the entered phone number through ApiClient; SUCCESS_CODE shows an
	 * alert, and anything else goes to handleCustomOrderResult with ApiClientImpl's static last
	 * message.
	 */
	private class CustomRingOrderTask extends LoadingDialog{
		private ApiClient api = new ApiClientImpl();
		private Activity activity;
		private String phoneNumber;

		@Override
		public void onResult(Object result) {
			onOrderResult((String) result);
		}

		@Override
		public Object doInBackground(Object[] params) {
			return requestOrder((Void[]) params);
		}

		public CustomRingOrderTask(Activity activity,String phoneNumber) {
			super(activity, R.string.online_loading, 0);
			this.activity = activity;
			this.phoneNumber = phoneNumber;
		}

		public String requestOrder(Void... params) {
			return api.orderRing(ringSource, phoneNumber);
		}

		public void onOrderResult(String ret) {
			if (ApiClientImpl.SUCCESS_CODE.equals(ret)) {
				DialogHelper.showAlert(activity, "\u8ba2\u5236\u94c3\u97f3", "\u60a8\u6210\u529f\u8ba2\u5236\u4e86\u300a" + ringName + "\u300b!",  "\u786e\u5b9a");
			} else {
				handleCustomOrderResult(activity, phoneNumber, ret, ApiClientImpl.lastMessage);
			}
		}
	}

	/**
	 * null shows a network toast, an empty string one fixed toast, and "0015" a confirm dialog
	 * that leads to showOpenMouthDialog; any other code shows a toast with the server message, or
	 * default text when it is null.
	 */
	private void handleCustomOrderResult(final Activity activity,
			final String phoneNumber, String status, String message) {
		if (status == null) {
					ToastUtil.makeText(activity,
									"\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
									Toast.LENGTH_LONG).show();
		} else if (status.equals("")) {
					ToastUtil.makeText(activity,
									"\u8ba2\u8d2d\u5931\u8d25,\u60a8\u5df2\u7ecf\u8ba2\u8d2d\u4e86\u8be5\u97f3\u94c3",
									Toast.LENGTH_LONG).show();
		} else if (status.equals("0015")) {

			DialogHelper.DialogCallback okCallback = new DialogHelper.DialogCallback() {
				@Override
				public void onConfirm() {
					showOpenMouthDialog(activity, phoneNumber);
				}

				@Override
				public void onCancel() {
				}
			};
			String dialogMessage = "\u60a8\u5c1a\u672a\u5f00\u901a\u5f69\u94c3"
					+ "\u5305\u6708!"
					+ "\n"
					+ "\u662f\u5426\u7acb\u5373\u5f00\u901a\u5f69\u94c3\u5305\u6708\uff1f";
			DialogHelper.showConfirm(activity,"\u8ba2\u5236\u5f69\u94c3\u5931\u8d25",dialogMessage,"\u7acb\u5373\u5f00\u901a", okCallback);
		} else {

					ToastUtil.makeText(activity,
									"\u8ba2\u8d2d\u5931\u8d25,"
											+ (message != null ? message
													: "\u8bf7\u68c0\u67e5\u7f51\u7edc\uff0c\u7a0d\u540e\u91cd\u65b0\u8ba2\u8d2d"),
									Toast.LENGTH_LONG).show();
		}
	}


	// Shows the dialog for requesting a verification code
	private void showOpenMouthDialog(final Activity activity, final String phoneNumber) {
		// The description comes from an HTML resource, the verification section is made visible
		// after show, and tapping the get-code text starts VerifyCodeTask for the same phone
		// number.
		LayoutInflater factory = LayoutInflater.from(activity);
		final View mOpenMouth = factory.inflate(R.layout.activity_dialog_openmouth, null);
		LinearLayout ll_openMouth = (LinearLayout) mOpenMouth.findViewById(R.id.ll_openMouth);
		LinearLayout ll_getIdentity = (LinearLayout) mOpenMouth.findViewById(R.id.ll_getIdentify);
		TextView tv_openMouthDecription = (TextView) mOpenMouth.findViewById(R.id.openMouth_decrition);
		final EditText edt_identify = (EditText) mOpenMouth.findViewById(R.id.edt_identify);
		TextView tv_getIdentify = (TextView) mOpenMouth.findViewById(R.id.tv_getIdentify);
		String mOpenMouthDecription = activity.getResources().getString(R.string.openMouth_decrition_ct);
		// Html.fromHtml turns the resource's markup into styled text.
		tv_openMouthDecription.setText(Html.fromHtml(mOpenMouthDecription));

		final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
		builder.setTitle(R.string.member_dialog_openMouth);
		builder.setView(mOpenMouth);
		builder.show();
			ll_getIdentity.setVisibility(View.VISIBLE);

		tv_getIdentify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new VerifyCodeTask(activity, phoneNumber).execute(new Void[0]);
			}
		});
		ll_openMouth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				edt_identify.getText().toString().trim();
			}
		});
	}

	/**
	 * Requests a verification code for the given phone number.
	 */
	public class VerifyCodeTask extends LoadingDialog {
		private ApiClient api = new ApiClientImpl();
		private Activity activity;
		private String phoneNumber;

		@Override
		public void onResult(Object result) {
			handleCodeResult((String) result);
		}

		@Override
		public Object doInBackground(Object[] params) {
			return requestCode((Void[]) params);
		}

		public VerifyCodeTask(Activity activity, String phoneNumber) {
			super(activity, R.string.online_loading,
					0);
			this.activity = activity;
			this.phoneNumber = phoneNumber;
		}

		public String requestCode(Void... params) {
			return api.requestVerifyCode(phoneNumber);
		}

		/**
		 * Only SUCCESS_CODE gives feedback, a short toast; every other result is silent.
		 */
		public void handleCodeResult(String ret) {
			if (ApiClientImpl.SUCCESS_CODE.equals(ret)) {
						ToastUtil.makeText(activity,
										"\u8bf7\u586b\u5199\u9a8c\u8bc1\u7801",
										Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Calls openCrbt with the given access token and broadcasts the outcome.
	 */
	private class OpenCrbtTask extends LoadingDialog {
		OrderClient crbtApi = new OrderClient();
		private Activity activity;
		private String accessToken;

		@Override
		public void onResult(Object result) {
			onOpenCrbtResult((Boolean) result);
		}

		@Override
		public Object doInBackground(Object[] params) {
			return openCrbtRequest((ColorRingManager[]) params);
		}

		public OpenCrbtTask(Activity activity, String accessToken) {
			super(activity, R.string.playback_open_cailing, 0);
			this.activity = activity;
			this.accessToken = accessToken;
		}

		/**
		 * The ColorRingManager parameters are not read; only the token given to the constructor
		 * reaches openCrbt.
		 */
		public Boolean openCrbtRequest(ColorRingManager... params) {

			if (crbtApi.openCrbt(accessToken)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * The alert shows the server message when the client has an error code and generic text
		 * when not; ACTION_OPEN_CRBT is broadcast with the boolean for both outcomes.
		 */
		public void onOpenCrbtResult(Boolean ret) {
			boolean isResultSuccess = false;
			if (ret) {
				DialogHelper.showAlert(activity,"\u5f00\u901a\u5f69\u94c3\u6210\u529f","\u5f00\u901a\u5f69\u94c3\u6210\u529f!", "\u786e\u5b9a");
				isResultSuccess = true;
			} else {
				if (crbtApi.getErrorCode() == null) {
					DialogHelper.showAlert(activity,"\u5f00\u901a\u5f69\u94c3\u5931\u8d25","\u5f00\u901a\u5f69\u94c3\u5931\u8d25!\n\u8bf7\u68c0\u67e5\u7f51\u7edc\u6216\u7a0d\u540e\u91cd\u8bd5",
											"\u786e\u5b9a");
				} else {
					String errorMessage = crbtApi.getErrorMessage();
									DialogHelper.showAlert(activity, "\u5f00\u901a\u5f69\u94c3\u5931\u8d25", errorMessage, "\u786e\u5b9a");
				}
				isResultSuccess = false;
			}
			Intent intent = new Intent(ACTION_OPEN_CRBT);
			intent.putExtra(EXTRA_OPEN_CRBT_SUCCESS, isResultSuccess);
			activity.sendBroadcast(intent);
		}
	}

	/**
	 * Views are bound in the constructor, so setProgress can be called as soon as the dialog is
	 * built.
	 */
	public class DownloadingDialog extends AlertDialogBuilder {
		private Activity activity;
		private TextView hintView;
		private TextView bytesView;
		private TextView progressView;
		private ProgressBar progressBar;
		private String hint;
		private String title;

		public DownloadingDialog(Activity activity,String title, String hint) {
			super(activity);
			this.activity = activity;
			this.hint = hint;
			this.title = title;
			initViews();
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		private void initViews() {
			setTitle(title);
			View layout = View.inflate(activity,R.layout.dialog_downloading, null);
			setView(layout);
			hintView = (TextView) layout.findViewById(R.id.textHint);
			bytesView = (TextView) layout.findViewById(R.id.textBytes);
			progressView = (TextView) layout.findViewById(R.id.textProgress);
			progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
			hintView.setText(hint);
		}

		/**
		 * With a positive total it shows "done/total", an integer percent and a byte-scaled bar;
		 * e.g. 51200 of 204800 gives 5120000/204800 = 25%. The percent is int arithmetic, exact
		 * while downloadedSize*100 fits in an int. A total of 0 or less shows placeholders and 0%.
		 */
		public void setProgress(int totalSize, int downloadedSize) {
			if (totalSize > 0) {
				String progressText = String.format("%s/%s",
						AppUtils.formatSize(downloadedSize), AppUtils.formatSize(totalSize));
				bytesView.setText(progressText);
				progressText = String.format("%d%%", downloadedSize * 100
						/ totalSize);
				progressView.setText(progressText);
				progressBar.setMax(totalSize);
				progressBar.setProgress(downloadedSize);
			} else {
				bytesView.setText("-/-");
				progressView.setText("0%");
				progressBar.setMax(100);
				progressBar.setProgress(0);
			}
		}
	}

	/**
	 * Downloads destFile behind a non-cancellable dialog, scans it like ScanMediaTask, then saves
	 * and applies it, clears downloading, broadcasts completion and reports stats.
	 */
	private class DownloadRingTask extends AsyncTask<Activity, Integer, Boolean> {
		private Activity activity;
		private DownloadingDialog dialog;

		public DownloadRingTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			String titleString = ringName;
			String messageString = activity.getResources().getString(
					R.string.option_item_download);
			boolean showPbar = false;
			int phoneTotalSize = 0;
			// In dual-SIM mode the title gets the chosen slot's name, or a generic SIM label when
			// the name is null or empty.
			if ((ApiConfig.dualSimMode == 1)&&(ApiConfig.dualSimSupported == true)) {
				Resources res = activity.getResources();
				if (simSlot == 0) {
					if (ApiConfig.sim1Name == null || ApiConfig.sim1Name.length() == 0) {
						messageString += res.getString(R.string.string_simple_sim1);
					} else {
						messageString += "(" + ApiConfig.sim1Name + ")";
					}
					// phoneTotalSize takes the slot's used value only when that slot's quota is
					// positive, which also decides whether the extra call after show runs.
					if (ApiConfig.sim1Quota > 0) {
						phoneTotalSize = ApiConfig.sim1Used;
						showPbar = true;
					}
				} else {
					if (ApiConfig.sim2Name == null || ApiConfig.sim2Name.length() == 0) {
						messageString += res.getString(R.string.string_simple_sim2);
					} else {
						messageString += "(" + ApiConfig.sim2Name + ")";
					}
					if (ApiConfig.sim2Quota > 0) {
						phoneTotalSize = ApiConfig.sim2Used;
						showPbar = true;
					}
				}
			}
			String hintString = String.format(activity.getResources()
					.getString(R.string.downloading_hint), titleString);
			dialog = new DownloadingDialog(activity, messageString, hintString);
			dialog.setCancelable(false);
			dialog.show();
			if (showPbar) {
				dialog.setPhoneTotalSize(phoneTotalSize);
			}
			// A total of 0 puts the dialog in its placeholder state until real progress arrives.
			dialog.setProgress(0, 0);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Values arrive as (downloaded, total), while setProgress takes total first, so the
			// order is swapped here.
			int downloadedSize = values[0];
			int totalSize = values[1];
			dialog.setProgress(totalSize, downloadedSize);
			super.onProgressUpdate(values);
		}

		/**
		 * Lets the listener publish progress in (downloaded, total) order; both the existing-file
		 * shortcut and the downloader use it.
		 */
		public void reportProgress(int downloadedSize, int totalSize) {
			publishProgress(downloadedSize, totalSize);
		}

		@Override
		protected Boolean doInBackground(Activity... params) {
			activity = params[0];
			String titleString = ringName;
			Boolean fileReady = false;
			// destFile is written on the background thread and read later by onPostExecute and
			// saveDownloadedRing.
			destFile = AppUtils.buildRingFilePath(titleString, singer,AppUtils.getFileExtension(downloadUrl));
			int fileTotalSize = (int) AppUtils.getFileSize(destFile);
			// Any file larger than 5 * 1024 = 5120 bytes counts as complete and skips the network;
			// a file of 5120 bytes or less is downloaded again.
			if (fileTotalSize > 5 * 1024) {// the file is already present, no download needed
				reportProgress(fileTotalSize, fileTotalSize);
				fileReady = true;
			}
			// With no usable file and no URL the task fails, and onPostExecute shows the failure
			// toast.
			if(!fileReady){// nothing to download from
				if(downloadUrl == null){
					return false;
				}
			}


			int updateDownloadSize = 200 * 1024;
			RingDownloader.DownloadListener listener = new RingDownloader.DownloadListener() {
				@Override
				public boolean isCancelled() {
					if(localRing!=null&&!localRing.downloading){
						return true;
					}
					if(category!=null&&!category.downloading){
						return true;
					}
					return false;
				}

				@Override
				public void onProgress(int progress, int totalSize,
						String contentType) {
					reportProgress(progress, totalSize);
				}

				@Override
				public void onError(int progress, String destFile) {
					// Only a status report to RingApi is sent here; the failure itself reaches the
					// user through download returning false.
					new RingApi().reportStatus(ringId, 2, 0);
				}

				@Override
				public void onCancelled() {
					Logger.info(TAG, "download is cancelled");
				}

				@Override
				public void onFinished() {
					if(localRing!=null){
						localRing.downloading = false;
					}else if (category != null) {
						category.downloading = false;
					}
				}
			};
			if (!fileReady) {
				Logger.info(TAG, "begin downloading ring file");
				// The flag is raised only for a real download, just before it starts, so
				// isCancelled does not report a cancel at once.
				if(localRing!=null){
					localRing.downloading = true;
				}else if (category != null) {
					category.downloading = true;
				}
				fileReady = RingDownloader.download(downloadUrl, destFile,true,updateDownloadSize,listener);
			}


			// A failed or cancelled download skips the scan and leaves the failure to
			// onPostExecute.
			if (!fileReady) {
				return false;
			}

			final String filePath = destFile;
			// Same wait-for-scan sequence as ScanMediaTask: reset the id, connect, poll every 200
			// ms for at most 5 seconds, then disconnect if still connected.
			mediaStoreId = -1;

			if (scannerClient == null) {
				scannerClient = new ScanConnectionClient();
			}

			if (scanner == null) {
				scanner = new MediaScannerConnection(activity, scannerClient);
			}
			scannerClient.setScanPath(filePath);
			scanner.connect();
			long start = System.currentTimeMillis();

			while (mediaStoreId == -1) {
				if ((System.currentTimeMillis() - start) > 5 * 1000) {
					break;
				}

				try {
					Thread.sleep(200);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (scanner.isConnected()) {
				scanner.disconnect();
			}

			return true;
		}

		/**
		 * Runs on the UI thread whatever the result: dismisses the dialog, clears downloading, and
		 * saves on success or toasts on failure.
		 */
		protected void onPostExecute(Boolean result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			downloading = false;
			if (result) {
				if (ringWrapper == null) {

					if (category != null) {
						ringWrapper = new RingWrapper(category);
						ringWrapper.duration = category.duration;
					}else{
						ringWrapper = new RingWrapper();
						ringWrapper.title = ringName;
						ringWrapper.artist = singer;
					}
					ringWrapper.path = destFile;
					// A wrapper with no duration gets the fixed value 48000 before the MediaStore
					// insert, but only when ringSource is non-empty.
					if(ringWrapper.duration==0&&!TextUtils.isEmpty(ringSource)){
						ringWrapper.duration = 48000L;
					}
					final Uri newUri = RingtoneUtils.insertIntoMediaStore(
							activity, ringWrapper, true);

					if (newUri != null) {
						ringWrapper = RingtoneUtils.getSongFromUri(
								AppConfig.getContext(), newUri);
					}
				}
				saveDownloadedRing(ringWrapper);
			} else {
				ToastUtil.makeText(activity,
								"\u4e0b\u8f7d\u94c3\u58f0\""
										+ ringName
										+ "\"\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u91cd\u8bd5\u6216\u7a0d\u540e\u91cd\u8bd5!",
								Toast.LENGTH_LONG).show();
			}
			// Cleared again here because the task can end without the listener's onFinished having
			// run.
			if(localRing!=null){
				localRing.downloading = false;
			}else if (category != null) {
				category.downloading = false;
			}


			// The broadcast goes out on failure as well, so receivers cannot take it as a sign of
			// success.
			Intent intent = new Intent();
			intent.setAction(ACTION_DOWNLOAD_FINISHED);
			intent.putExtra(ACTION_DOWNLOAD_FINISHED, ringId);

			activity.sendBroadcast(intent);

			// Kind is always "0" here and the tag is empty for rings without a category.
			RingtoneStats.report(AppConfig.getContext(), ringId,
					category != null ? category.categoryTag : "",
					AppConfig.channel, "0",
					result ? "success" : "failed");
		}
	}

	/**
	 * fetchRingInfo receives this manager, and success also needs downloadUrl to be non-null
	 * afterwards; the listener then starts the download.
	 */
	private class FetchUrlTask extends LoadingDialog {
		private Activity activity;
		private View.OnClickListener clickListener = null;

		@Override
		public void onResult(Object result) {
			onUrlResult((Boolean) result);
		}

		@Override
		public Object doInBackground(Object[] params) {
			return fetchUrl((Void[]) params);
		}

		public FetchUrlTask(Activity activity,
				View.OnClickListener successListener) {
			super(activity, R.string.online_loading, 0);
			this.activity = activity;
			this.clickListener = successListener;
		}

		public Boolean fetchUrl(Void... params) {
			if (new RingApi().fetchRingInfo(ringId, ColorRingManager.this)) {
				if (downloadUrl == null) {
					return false;
				}
				return true;
			} else {
				return false;
			}

		}

		public void onUrlResult(Boolean ret) {
			if (ret) {
				if (clickListener != null) {
					clickListener.onClick(null);
				}
			} else {
						ToastUtil.makeText(activity,
										"\u83b7\u53d6\u94c3\u58f0\u4e0b\u8f7d\u5730\u5740\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u6216\u7a0d\u540e\u518d\u8bd5",
										Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Checks the ring-back-tone status using the stored token and phone number; true leads to a
	 * confirm dialog whose confirm runs openCrbt, and false to an error alert.
	 */
	private class QueryCrbtTask extends AsyncTask<Void, Void, Boolean> {
		private OrderClient crbtApi = new OrderClient();
		private Activity activity;
		private String accessToken;

		public QueryCrbtTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return checkCrbtStatus(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onCrbtStatus(result);
		}

		protected Boolean checkCrbtStatus(Void... params) {
			PrefsStore prefs = new PrefsStore(activity);
			// Kept in a field so the confirm callback built later on the UI thread can pass the
			// same token to openCrbt.
			accessToken = prefs.getString("cuAccess_token", null);
			String phoneNumber = prefs.getString("cuPhoneNumber", null);
			return crbtApi.queryCrbtStatus(accessToken, phoneNumber);
		}

		protected void onCrbtStatus(Boolean ret) {
			if (ret) {
				DialogHelper.DialogCallback okCallback = new DialogHelper.DialogCallback() {
							@Override
							public void onConfirm() {
								openCrbt(activity, accessToken);
							}
							@Override
							public void onCancel() {
							}
						};
				String status = OrderClient.networkType;
				String dialogMessage = null;
				// networkType is parsed as an int to choose the template and also put into the
				// text as the original string.
				switch (Integer.parseInt(status)) {
				case 2:
					dialogMessage = String
							.format("\u60a8\u6682\u672a\u5f00\u901a\u70ab\u94c3\u529f\u80fd!\n\u5f53\u524d\u624b\u673a\u4e3a%s\u7701\u8054\u901a%sG\u5361\uff0c\u5f00\u901a\u70ab\u94c3\u529f\u80fd5\u5143/\u6708\uff0c\u786e\u5b9a\u73b0\u5728\u5f00\u901a\u5417\uff1f",
									OrderClient.provinceName, status);

					break;
				case 3:
					// Within case 3, these four province codes pick one message template and every
					// other code picks the other.
					if ("51".equals(OrderClient.provinceCode)
							|| "31".equals(OrderClient.provinceCode)
							|| "90".equals(OrderClient.provinceCode)
							|| "87".equals(OrderClient.provinceCode)) {

						dialogMessage = String
								.format("\u60a8\u6682\u672a\u5f00\u901a\u70ab\u94c3\u529f\u80fd!\n\n\u5f53\u524d\u624b\u673a\u4e3a%s\u7701\u8054\u901a%sG\u5361\uff0c\u53ef\u4ee5\u4e3a\u60a8\u514d\u8d39\u5f00\u901a\u70ab\u94c3,\u662f\u5426\u73b0\u5728\u5f00\u901a\u70ab\u94c3\u4e1a\u52a1\uff1f",
										OrderClient.provinceName, status);
					} else {

						dialogMessage = String
								.format("\u60a8\u6682\u672a\u5f00\u901a\u70ab\u94c3\u529f\u80fd!\n\n\u5f53\u524d\u624b\u673a\u4e3a%s\u7701\u8054\u901a%sG\u5361\uff0c\u5f00\u901a\u70ab\u94c3\u529f\u80fd5\u5143/\u6708\uff0c\u786e\u5b9a\u73b0\u5728\u5f00\u901a\u5417\uff1f",
										OrderClient.provinceName, status);
					}
					break;
				case 4:

					dialogMessage = String
							.format("\u60a8\u6682\u672a\u5f00\u901a\u70ab\u94c3\u529f\u80fd!\n\u5f53\u524d\u624b\u673a\u4e3a%s\u7701\u8054\u901a%sG\u5361\uff0c\u53ef\u4ee5\u4e3a\u60a8\u514d\u8d39\u5f00\u901a\u70ab\u94c3,\u662f\u5426\u73b0\u5728\u5f00\u901a\u70ab\u94c3\u4e1a\u52a1\uff1f",
									OrderClient.provinceName, status);
					break;
				default:
					break;
				}
					DialogHelper.showConfirm(activity,
							"\u8ba2\u5236\u70ab\u94c3\u5931\u8d25", dialogMessage,
											"\u5f00\u901a", okCallback);
			} else {
				DialogHelper
						.showAlert(activity,
										"\u67e5\u8be2\u70ab\u94c3\u4e1a\u52a1",
										"\u67e5\u8be2\u70ab\u94c3\u4e1a\u52a1\u5931\u8d25!\u8bf7\u7a0d\u540e\u91cd\u8bd5",
										"\u786e\u5b9a");
			}
		}
	}

	/**
	 * Passes this manager as the execute argument, though OpenCrbtTask calls openCrbt with the
	 * token only.
	 */
	public void openCrbt(Activity activity, String accessToken) {
		new OpenCrbtTask(activity, accessToken).execute(new ColorRingManager[]{this});
	}
}
