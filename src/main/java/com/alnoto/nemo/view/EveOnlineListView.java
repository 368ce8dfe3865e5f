/*
 * Shows one online category as a scrolling list. setOnlineList takes the entries and their parent
 * category, then chooses between two layouts: a plain ListView backed by CategoryGridAdapter, or
 * the main category list with optional gallery, info and theme-tip headers. headerCount tracks the
 * headers so click positions map back to indices in entries. Clicks and per-row option buttons go
 * through handleEntryClick, which opens a sub-category with QueryCategoryDialog, fetches the next
 * page with MoreCategoryTask, or plays a ring. Ring actions share one cached ColorRingManager
 * keyed by ring id. The constructor registers a broadcast receiver, which release() unregisters.
 */
package com.alnoto.nemo.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.alnoto.nemo.AppConfig;
import com.alnoto.nemo.DialogHelper;
import com.alnoto.nemo.R;
import com.alnoto.nemo.adapter.CategoryGridAdapter;
import com.alnoto.nemo.adapter.CategoryGridViewAdapter;
import com.alnoto.nemo.adapter.CategoryListAdapter;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.activity.EveOnlineListActivity;
import com.alnoto.nemo.activity.EveShowCuLoginDialogActivity;
import com.alnoto.nemo.activity.EveThemeDetailActivity;
import com.alnoto.nemo.activity.EveUploadCategoryListActivity;
import com.alnoto.nemo.api.ApiCaller;
import com.alnoto.nemo.api.ApiConfig;
import com.alnoto.nemo.api.ApiConstants;
import com.alnoto.nemo.api.ColorRingManager;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.client.ApiClient;
import com.alnoto.nemo.api.client.ApiParser;
import com.alnoto.nemo.order.CategoryClient;
import com.alnoto.nemo.dialog.AlertDialogBuilder;
import com.alnoto.nemo.dialog.LoadingDialog;
import com.alnoto.nemo.http.HttpCallback;
import com.alnoto.nemo.http.HttpUtil;
import com.alnoto.nemo.stats.AppWallLauncher;
import com.alnoto.nemo.stats.RingtoneStats;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringtone.AppUtils;
import com.alnoto.nemo.ringtone.FileNameUtil;
import com.alnoto.nemo.ringtone.ImageCache;
import com.alnoto.nemo.ringtone.Logger;
import com.alnoto.nemo.ringtone.PrefsStore;
import com.alnoto.nemo.ringtone.RingtoneUtils;
import com.alnoto.nemo.ringtone.download.DownloadManager;
import com.alnoto.nemo.ringtone.download.DownloadTask;
import com.alnoto.nemo.widget.EveScrollScreen;
import com.alnoto.nemo.widget.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class EveOnlineListView extends LinearLayout {
	/**
	 * Pixel sizes that become part of cached image file names in setImageName and
	 * onImageDownloaded, so changing them makes earlier downloads miss the cache.
	 */
	public static final int SMALL_IMAGE_SIZE = 80;
	public static final int LARGE_IMAGE_SIZE = 200;
	public static final int MODE_LIST = 0;
	public static final int MODE_GRID = 1;
	public static final int MODE_GALLERY = 2;
	public static final boolean ALWAYS_ENABLED = true;
	/**
	 * Child indices of the "more" footer's ViewFlipper; setMoreState and the footer click listener
	 * pass them straight to setDisplayedChild.
	 */
	public static final int STATE_NORMAL = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_ERROR = 2;
	private static final String TAG = "EveOnlineListView";

	private Activity activity;
	private View headerView;
	private ImageView headerIcon;
	private TextView headerTitle;
	private TextView headerSubtitle;
	private EveCategoryListView categoryListView;
	private EveCategoryGridView categoryGridView;
	/**
	 * Plain list used only when the category is a simple list; setOnlineList hides the other two
	 * lists in that case.
	 */
	private ListView listView;
	private EveCategoryGalleryView galleryView;
	/**
	 * Header holding the gallery carousel and the four chart buttons; it is added to
	 * categoryListView only when gallery entries are supplied.
	 */
	private View galleryHeader;

	private EveCategoryEntry category;
	/**
	 * Shared with the caller and with categoryListView; when paging is active, the last element is
	 * a synthetic entry whose action is "more".
	 */
	private ArrayList<EveCategoryEntry> entries;
	/**
	 * Entries whose image file is not yet on disk, rebuilt by setImageName and consumed head-first
	 * by startImageDownload and onImageDownloaded.
	 */
	private ArrayList<EveCategoryEntry> pendingImages;
	private ArrayList<EveCategoryEntry> galleryEntries;
	private View moreView;
	private ViewFlipper moreFlipper;
	/**
	 * True while the trailing "more" marker may request another page; cleared before each page
	 * request so repeated scroll callbacks do not start duplicate loads.
	 */
	private boolean hasMore = false;

	/**
	 * Number of header views on categoryListView; adapter positions minus this value give indices
	 * into entries.
	 */
	private int headerCount = 0;
	private boolean imageDownloading = false;
	/**
	 * Mirrors this view's visibility; adapter refreshes and the image download chain only continue
	 * while it is true.
	 */
	private boolean visible = false;

	/**
	 * Reused across ring actions while the ring id matches, and replaced as soon as an action
	 * targets a different ring.
	 */
	private ColorRingManager ringOperation = null;
	private RingWrapper ringWrapper = null;
	private boolean showExtra = false;
	// 调用本类的手势滚动屏幕
	private EveScrollScreen scrollScreen = null;

	/**
	 * Builds a synthetic category entry for one of four fixed charts and loads it. Any view id
	 * other than the first three falls to the last branch, so the head_people button takes the
	 * else case.
	 */
	OnClickListener headerClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			EveCategoryEntry entry = new EveCategoryEntry();
			entry.type = "category";
			if (view.getId() == AppConfig.getIdRes("head_hotest")) {
				entry.sourceId = "nemo_zuirebang";
				entry.name = "最热榜";
				entry.id = "463";
			}else if (view.getId() == AppConfig.getIdRes("head_newest")) {
				entry.sourceId = "nemo_zuixinbang";
				entry.name = "最新榜";
				entry.id = "464";
			}else if (view.getId() == AppConfig.getIdRes("head_upfast")) {
				entry.sourceId = "nemo_biaosbang";
				entry.name = "飙升榜";
				entry.id = "465";
			}else {
				entry.sourceId = "nemo_darenbang";
				entry.name = "达人榜";
				entry.id = "466";
			}
			loadCategory(activity, entry);
		}
	};

	private EveCategoryEntry selectedEntry;
	private CategoryListAdapter adapter;
	private CategoryGridAdapter listAdapter;

	@SuppressWarnings("deprecation")
	public EveOnlineListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
		View view = View.inflate(context, R.layout.eve_online_listview, this);
		// settings is static, so each new instance replaces the store shared by every instance
		// with one built on its own activity.
		settings = new PrefsStore(activity);
		// header
		headerView = activity.getLayoutInflater().inflate(R.layout.eve_online_listview_header_infotitle, null);
		headerIcon = (ImageView) headerView.findViewById(R.id.iconView);
		headerTitle = (TextView) headerView.findViewById(R.id.titleView);
		headerSubtitle = (TextView) headerView.findViewById(R.id.subTitleView);
		headerView.setClickable(false);
		categoryListView = (EveCategoryListView) view.findViewById(R.id.categoryListView);
		categoryGridView = (EveCategoryGridView) view.findViewById(R.id.categoryGridView);
		listView = (ListView) view.findViewById(R.id.categoryListView1);
		categoryListView.setOnItemClickListener(itemClickListener);
		categoryGridView.setOnItemClickListener(itemClickListener);

		galleryHeader = activity.getLayoutInflater().inflate(AppConfig.getLayoutRes("eve_online_listview_header_gallery"), null);
		galleryView = (EveCategoryGalleryView) galleryHeader.findViewById(AppConfig.getIdRes("galleryView"));
		// 宽高比例 2.3
		int galleryHeight = (int) (context.getResources().getDisplayMetrics().widthPixels / 2.3);
		galleryView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, galleryHeight));
		// galleryEntries is assigned only in setOnlineList, so gallery clicks arrive after
		// category is set. Folder entries are ignored, and an entry with no list type gets
		// "category" when the parent category has an action.
		galleryView.setOnItemClickListener(new EveCategoryGalleryView.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				EveCategoryEntry entry = galleryEntries.get(position);
				if (!entry.isFolder()) {
					if (entry.getKind() == 7) {//kind=7特殊，打开应用界面
						AppWallLauncher.open(activity);
					} else {
						if (entry.getListType() == null) {
							if (category.getAction() != null) {
								entry.setListType("category");
							}
						}
						loadCategory(activity, entry);
					}
				}
			}
		});
		// 将轮播图的循环滚动加入到屏幕滚动队列中
		categoryListView.setEveScrollScreen(galleryView.getEveScrollScreen());
		scrollScreen = galleryView.getEveScrollScreen();

		((TextView) galleryHeader.findViewById(AppConfig.getIdRes("head_hotest"))).setOnClickListener(headerClickListener);
		((TextView) galleryHeader.findViewById(AppConfig.getIdRes("head_newest"))).setOnClickListener(headerClickListener);
		((TextView) galleryHeader.findViewById(AppConfig.getIdRes("head_upfast"))).setOnClickListener(headerClickListener);
		((TextView) galleryHeader.findViewById(AppConfig.getIdRes("head_people"))).setOnClickListener(headerClickListener);
		
		// On Android 13 and later the receiver is registered as not exported, so only broadcasts
		// from this app reach it. Each construction registers once, and release() must undo it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("REFRESH_ADAPTER"); // 列表刷新广播
		filter.addAction("OPEN_MOUTH_SUCCESS");
		filter.addAction("NOT_OPEN_CUMOUTH");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Theme categories ignore whole-row clicks, because their rows are driven by the option
	 * buttons. For other categories the header count is removed from the position; for example,
	 * with a gallery and an info header (headerCount 2), position 5 maps to entries[3].
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
			Logger.debug(TAG, String.format("onItemClick, index=%d,time=%d", pos, id));
			int index;
			if (category != null && category.isTheme()){
				return;
			}else {
				index = pos - headerCount;
			}
			// Also rejects taps on footer positions, which fall at or beyond entries.size().
			if (index < 0 || index >= entries.size()) {
				Logger.error(TAG, "ListView mItemClickListener error index = " + index);
				return;
			}
			if (index >= 0 && index < entries.size()) {
				EveCategoryEntry entry = entries.get(index);
				handleEntryClick(entry, index);
				if (view.getId() == R.id.weekly_magazine_entry){
					// 统计铃音猴周刊点击事件
					RingtoneStats.reportMagazineClick(activity, entry.weeklyUrl);
				}
			}
		}
	};

	/**
	 * Returns the gallery header even when setOnlineList did not attach it to the list.
	 */
	public View getHeaderView() {
		if (categoryListView == null) {
			return null;
		}
		return galleryHeader;
	}

	/**
	 * Fetches the adapter from categoryListView only on the first call and copies showExtra into
	 * it at that time. The listener receives indices into entries directly, with no header offset.
	 */
	public void setCallback_CategoryListView() {
		if (adapter == null) {
			adapter = categoryListView.getEveAdapter();
			adapter.showExtra = showExtra;
		}
		categoryListView.setOnOptionButtonClickListener(new CategoryListAdapter.OnOptionButtonClickListener() {
			@Override
			@RequiresApi(api = Build.VERSION_CODES.M)
			public void onOptionClick(int index, int option) {
				if (index < 0 || index >= entries.size()) {
					Logger.error(TAG, "mCategoryListView onItemClick error index = " + index);
					return;
				}
				selectedEntry = entries.get(index);
				if (selectedEntry == null)
					return;

				// Excludes the adapter's trailing extra item from row lookups; for example, 11
				// entries with an extra item give rowCount 10.
				int rowCount = adapter.hasExtraItem() ? entries.size() - 1 : entries.size();
				switch (option) {
					case 0:
						handleEntryClick(selectedEntry, index);
						// 当前正在播放该铃声时，累计次数并提交来源
						if (RingtoneUtils.getCurrentSongId() == Long.parseLong(selectedEntry.getRingId())) {
							// No count and no submit happen for the "nemo_host" source, or for the
							// "nemo_mobile_ring" source when the filter is on and the operator
							// code is "ct".
							if (category.sourceId != null) {
								if (AppConfig.ctFilterEnabled && category.sourceId.equals("nemo_mobile_ring")
										&& ApiConfig.getOperator().equals("ct")) {
									return;
								}
								if (category.sourceId.equals("nemo_host")) {
									return;
								}
							}
							// The play count rises only locally. SetCategoryTask then sends the
							// entry id with the category id and source id in the background.
							selectedEntry.playCount++;
							selectedEntry.sourceTag = category.id;
							selectedEntry.sourceId = category.sourceId;
							adapter.notifyDataSetChanged();
							new SetCategoryTask().execute(selectedEntry);
						}
						break;
					case 1:
						// Dispatches on the operator code; a null or unrecognised code does
						// nothing. For "cu" the user must be logged in and opened; otherwise a
						// login or open dialog is shown, and the receiver finishes the order once
						// OPEN_MOUTH_SUCCESS arrives.
						String orderCode = ApiConfig.getOperator();
						if (orderCode != null) {
							if (orderCode.equals("cm")) {
								new CategoryClient(activity).orderCm(selectedEntry.orderCode, false);
							} else if (orderCode.equals("cu")) {
								if(settings.getBoolean("cuIsLogin", false)){
									if(settings.getBoolean("cuIsOpenMouth", false)){
										orderRing(selectedEntry, "cu");
									}else{
										showOpenMouthDialog();
									}
								}else{
									showCuLogin();
								}
							} else if (orderCode.equals("ct")) {
								orderRing(selectedEntry, "ct");
							}
						}
						break;
					case 2:
						// A second tap while downloading only shows a toast. The task is rebuilt
						// with type 0 only if the download manager no longer has one under the
						// entry's key.
						if (selectedEntry.isDownloading()) {
							ToastUtil.makeText(activity, activity.getString(R.string.downloading_already, selectedEntry.name), Toast.LENGTH_SHORT).show();
							// 检查下载任务是否已经存在,如果不存在,重建下载任务
							if (AppConfig.getInstance().getDownloadManager().getTask(selectedEntry.downloadKey) == null) {
								DownloadTask downloadTask = new DownloadTask(selectedEntry);
								downloadTask.downloadType = 0;
								new DownloadManager(selectedEntry.downloadKey, downloadTask).start();
							}
						} else {
							// Starts a fresh download in mode 0. The ColorRingManager path is
							// taken only when ordering is enabled and the entry has a non-empty
							// order code.
							selectedEntry.orderState = 0;
							selectedEntry.downloadMode = 0;
							if (category != null)
								selectedEntry.sourceTag = category.id != null ? category.id : category.sourceId;
							if (selectedEntry.orderCode != null && AppConfig.orderEnabled && selectedEntry.orderCode.length() > 0) {
								new ColorRingManager(selectedEntry).loadCategoryUrl(activity, selectedEntry);
							} else {
								AppConfig.getInstance().getOrderManager().order(selectedEntry);
							}
						}
						break;
					case 3:
						// From Android M, writing the system ringtone needs the write-settings
						// grant. Without it, the system settings screen opens with request code
						// 4000 and this call does not set the ringtone.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (Settings.System.canWrite(activity)) {
								setSystemRingtone(selectedEntry);
								return;
							}
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
							activity.startActivityForResult(intent, 4000);
						} else {
							setSystemRingtone(selectedEntry);
						}
						break;
					case 4:
						setAsNotification(selectedEntry);
						break;
					case 5:
						setAsContactRing(selectedEntry);
						break;
					case 6:
						if (selectedEntry.isDownloading()) {
							// FLAG_MUSIC is passed while the entry is downloading, and type 0 is the
							// preview used otherwise.
							applyRing(selectedEntry, RingtoneUtils.FLAG_MUSIC);
							adapter.notifyDataSetChanged();
						} else if (selectedEntry.isCollected()) {
							clearPendingFlag(selectedEntry);
						} else {
							// 铃声预览
							applyRing(selectedEntry, 0);
						}
						break;
					case 7:
						// The row holds two entries: button 7 opens entries[index * 2] and button
						// 8 opens entries[index * 2 + 1]. For example, row 3 opens entries 6 and
						// 7. Both are bounded by rowCount, so the extra trailing item is never
						// opened.
						int rowIndex = index * 2;
						if (rowIndex < rowCount) {
							EveCategoryEntry rowEntry = entries.get(rowIndex);
							handleEntryClick(rowEntry, index);
						}
						break;
					case 8:
						rowIndex = index * 2 + 1;
						if (rowIndex < rowCount) {
							EveCategoryEntry rowEntry = entries.get(rowIndex);
							handleEntryClick(rowEntry, index);
						}
						break;
					case 9:
						// Full-song variant of option 2: it uses download type 3 and downloadMode
						// 1, and does not set sourceTag.
						if (selectedEntry.isFullDownloading()) {
							ToastUtil.makeText(activity, activity.getString(R.string.downloading_already, selectedEntry.name + "(全曲)"), Toast.LENGTH_SHORT).show();
							// 检查下载任务是否已经存在,如果不存在,重建下载任务
							if (AppConfig.getInstance().getDownloadManager().getTask(selectedEntry.downloadKey) == null) {
								DownloadTask downloadTask = new DownloadTask(selectedEntry);
								downloadTask.downloadType = 3;
								new DownloadManager(selectedEntry.downloadKey, downloadTask).start();
							}
						} else {
							selectedEntry.orderState = 0;
							selectedEntry.downloadMode = 1;
							if (selectedEntry.orderCode != null && AppConfig.orderEnabled && selectedEntry.orderCode.length() > 0) {
								new ColorRingManager(selectedEntry).loadCategoryUrl(activity, selectedEntry);
							} else {
								AppConfig.getInstance().getOrderManager().order(selectedEntry);
							}
						}
						break;
					case 10:
						new CategoryClient(activity).subscribe(selectedEntry.orderCode, null);
						break;
					case 11:
						// Passes the whole entry to the upload screen under the key "uploadRing".
						Intent uploadIntent = new Intent(activity, EveUploadCategoryListActivity.class);
						uploadIntent.putExtra("uploadRing", selectedEntry);
						activity.startActivity(uploadIntent);
						break;
					case 12:
						deleteRing(selectedEntry);
						break;
					// The reason field shows a fixed fallback text when approvalReason is null or
					// empty.
					case 13://查看审核结果
						AlertDialogBuilder builder = new AlertDialogBuilder(activity);
						builder.setTitle(R.string.upload_approval_detial);
						builder.setTitleColor(Color.rgb(47, 186, 253));
						View view = activity.getLayoutInflater().inflate(R.layout.eve_online_approval_detial, null);
						TextView uploadTime = (TextView)view.findViewById(R.id.tv_upload_time);
						TextView approvaleFlag = (TextView)view.findViewById(R.id.tv_approvale_flag);
						TextView approvaleReason = (TextView)view.findViewById(R.id.tv_approvale_reason);
						uploadTime.setText(selectedEntry.uploadTime);
						approvaleFlag.setText(selectedEntry.approvalStatus +"  "+ "理由：");
						approvaleReason.setText((TextUtils.isEmpty(selectedEntry.approvalReason))? "无" : selectedEntry.approvalReason);
						builder.setView(view);
						builder.show();
						break;
					default:
						break;
				}

			}
		});
	}

	/**
	 * Asks for confirmation, then calls the delete URL. Only a header result of "ok" (any case)
	 * shows success and broadcasts "update_upload_msg". Any other answer, or one that can't be
	 * read, shows that the delete failed.
	 */
	private void deleteRing(final EveCategoryEntry entry) {
		final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		builder.setMessage("确定要删除该铃声吗？");
		builder.setTitleColor(Color.rgb(47, 186, 253));
		builder.setTitle(R.string.upload_delete);
		builder.setButton2(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				progressDialog.setMessage(activity.getResources().getString(R.string.delete_loading));
				progressDialog.show();
				// The request URL is DELETE_URL followed directly by the upload key, then
				// "&ringId=" and the ring id. The progress dialog is dismissed before the response
				// is parsed.
				HttpUtil.get(ApiClient.DELETE_URL + entry.uploadKey + "&ringId=" + entry.getRingId(), new HttpCallback.Listener() {
					@Override
					public void onSuccess(String content) {
						progressDialog.dismiss();
						try {
							JSONObject object = new JSONObject(content);
							// The result is read from contents.header.result; a missing object
							// makes getJSONObject throw, which leads to the failure toast below.
							JSONObject contents = object.getJSONObject("contents");
							JSONObject header = contents.getJSONObject("header");
							String status = ApiParser.getString(header, "result", null);
							if (!TextUtils.isEmpty(status)) {
								if ("ok".equalsIgnoreCase(status)) {
									Toast.makeText(activity, activity.getString(R.string.upload_delete_succ), Toast.LENGTH_SHORT).show();
									Intent intent = new Intent("update_upload_msg");
									activity.sendBroadcast(intent);
									return;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Reached on any non-"ok" result, an empty result, or a parse error.
						Toast.makeText(activity, "删除失败，请检查网络或稍后再试", Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onFailure(HttpCallback.Response response, Exception error) {
						progressDialog.dismiss();
						// A transport failure shows the exception's own text, not the fixed
						// failure message.
						Toast.makeText(activity, error.toString(), Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		builder.setButton(activity.getResources().getString(R.string.dialog_cancel), (DialogInterface.OnClickListener) null);
		builder.show();
	}

	@Override
	public void setBackgroundColor(int pixel) {
		super.setBackgroundColor(pixel);
		if (categoryListView != null)
			categoryListView.setBackgroundColor(pixel);
		if (categoryGridView != null) {
			categoryGridView.setBackgroundColor(pixel);
		}
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		Logger.info(TAG, "view:" + changedView + " onVisibilityChanged=" + visibility);
		if (visibility == VISIBLE) {
			visible = true;
			if (pendingImages != null && pendingImages.size() > 0 && !imageDownloading) {
				// 图片下载不在此处启动
			}
			if (adapter != null)
				adapter.notifyDataSetChanged();
		} else {
			visible = false;
		}
		if (listAdapter != null) {
			listAdapter.setVisible(visible);
		}
	}

	/**
	 * A non-folder entry with no list type inherits the parent category's action, then loads as a
	 * new list or next page. Folders of kind 4 or 8 toggle open at index and play. Other folders
	 * do nothing. index must be the adapter position passed to toggleItem.
	 */
	private void handleEntryClick(final EveCategoryEntry entry, int index) {
		if (!entry.isFolder()) {
			if (entry.getListType() == null) {
				String action = category.getAction();
				if (action != null)
					entry.setListType(action);
			}
			loadCategory(activity, entry);
		} else if (entry.getKind() == 4 || entry.getKind() == 8) {
			adapter.toggleItem(index);
			adapter.notifyDataSetChanged();
			playRing(entry);
		}
	}

	public void setOnlineList(ArrayList<EveCategoryEntry> entries, EveCategoryEntry category) {
		setOnlineList(entries, category, null, false);
	}

	/**
	 * Must be called before most other methods, because category, entries and pendingImages are
	 * set here. The entries list is kept by reference and may gain a trailing "more" marker.
	 */
	public void setOnlineList(ArrayList<EveCategoryEntry> entries, EveCategoryEntry category, ArrayList<EveCategoryEntry> galleryEntries, boolean showExtra) {
		Logger.debug(TAG, "setOnlineList");
		this.entries = entries;
		this.category = category;
		this.showExtra = showExtra;
		// Every entry's list type is overwritten with the category action, even when that action
		// is null.
		if (this.entries != null && this.category != null) {
			for (EveCategoryEntry entry : this.entries) {
				entry.setListType(this.category.getAction());
			}
		}
		
		// Runs before the adapters are attached so image paths are ready when rows are first
		// drawn.
		setImageName();
		
		// 判断布局形式  几个专门进行简单列表显示的分类显示方式与其他不同
		if (category != null && category.isSimpleList()){
			listAdapter = new CategoryGridAdapter(activity, entries);
			listView.setAdapter(listAdapter);
			categoryGridView.setVisibility(View.GONE);
			categoryListView.setVisibility(View.GONE);
			headerCount = 0;
		}else {
			headerCount = 0;
			// 判断是否需要轮播图
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && this.category != null && galleryEntries != null && galleryEntries.size() > 0) {
				this.galleryEntries = galleryEntries;
				galleryView.setOnlineList(this.galleryEntries, this.category);
				categoryListView.addHeaderView(galleryHeader);
				// 设置是否需要判断轮播图不进行手势滑动
				if (scrollScreen != null)
					scrollScreen.setOnInterceptTouch(false,galleryHeader.getBottom());
				headerCount++;
			}

			categoryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Reaching the end of the list while hasMore is true treats the last entry,
					// the "more" marker, as clicked. hasMore stays false while a page is loading.
					if (firstVisibleItem + visibleItemCount >= totalItemCount && hasMore) {
						int pos = EveOnlineListView.this.entries.size() - 1;
						EveCategoryEntry entry = EveOnlineListView.this.entries.get(pos);
						handleEntryClick(entry, pos);
					}
				}
			});

			// Flag bit 0x80 is tested here and again in setImageName with the same three-part
			// condition, so the header and its image stay in sync.
			if ((this.category != null && this.category.isHeaderType()) // 显示分类介绍
					|| ((category.getFlags() & 0x80) != 0) // 显示Tag列表
					|| (category.isTheme() && category.getKind() == 3)) { // 分享赠送主题显示小标题
				buildInfoHeader();
				// The info header fills headerView; the theme tips below get a view of their own.
				categoryListView.addHeaderView(headerView);
				headerCount++;
			}
			// 主题Tips
			if (category != null && category.isTheme()) {
				boolean showTips = new PrefsStore(activity).getBoolean("key_need_show_tips_theme", true);
				categoryListView.setDivider(null); // 否则会有默认的分割线
				if(showTips) {
					categoryListView.addHeaderView(buildThemeHeader());
					headerCount++;
				}
			}
			categoryListView.setFooterDividersEnabled(false); // 取消footer的上下分割线 默认是true
			// Attaches the adapter first, then installs the option callbacks that read it.
			categoryListView.setAdapter();
			setCallback_CategoryListView();
			// Appends the synthetic "more" entry to the caller's list and arms hasMore. Theme
			// categories also get a footer whose flipper shows the loading state.
			if (this.category != null && this.category.hasMore()) {
				EveCategoryEntry entry = new EveCategoryEntry();
				entry.setAction("more");
				entries.add(entry);
				hasMore = true;
				if (this.category.isTheme()) {
					// 添加页脚
					buildMoreEntry();
					categoryListView.addFooterView(moreView);
				}
			}
			categoryListView.setOnlineList(entries, category);
			categoryGridView.setVisibility(View.GONE);
		}
		if (visible && !imageDownloading) {
			// 图片下载不在此处启动
		}
	}

	/**
	 * Uses the description when there is no subtitle. The icon is decoded on every call and
	 * replaced only if the image file exists.
	 */
	public void updateHeader() {
		headerTitle.setText(category.getTitle());
		if (category.getSubtitle() != null) {
			headerSubtitle.setText(category.getSubtitle());
		} else {
			headerSubtitle.setText(category.getDescription());
		}

		String imageFile = category.getImagePath();
		if (imageFile != null && AppUtils.fileExists(imageFile)) {
			Bitmap bitmap = BitmapFactory.decodeFile(imageFile);
			headerIcon.setImageBitmap(bitmap);
		}
	}

	/**
	 * Clears and rebuilds headerView in place, so it can run again when the category image
	 * finishes downloading. Decoded bitmaps go through the shared image cache keyed by path.
	 */
	private void buildInfoHeader() {
		ViewGroup container = (ViewGroup) headerView;
		container.removeAllViews();
		View infoTitle = View.inflate(getContext(), R.layout.weekly_content_infotitle, null);

		// title
		TextView infoTitleView = (TextView) infoTitle.findViewById(R.id.info_title);
		infoTitleView.setText(category.getTitle());

		TextView infoDetialTitleView = (TextView) infoTitle.findViewById(R.id.title_detail);
		// 主题无需显示详情字段，即介绍内容 但是其他的分享赠送 需要显示
		if (category != null && category.isTheme()) {
			infoDetialTitleView.setVisibility(View.GONE);
			((ImageView)infoTitle.findViewById(R.id.quote_start)).setVisibility(View.GONE);
			((ImageView)infoTitle.findViewById(R.id.quote_end)).setVisibility(View.GONE);
		}else {
			infoDetialTitleView.setText(category.getSubtitle());
		}
		ViewGroup imagebox = (ViewGroup) infoTitle.findViewById(R.id.image_container);

		String imagePath = category.getImagePath();
		ImageCache imageCache = AppConfig.getImageCache();
		BitmapDrawable drawable = null;
		if (imagePath != null && AppUtils.fileExists(imagePath)) {
			Bitmap bitmap;
			if (imageCache.contains(imagePath)) {
				bitmap = (Bitmap) imageCache.get(imagePath);
			} else {
				bitmap = BitmapFactory.decodeFile(imagePath);
				imageCache.put(imagePath, bitmap);
			}
			if (bitmap != null) {
				drawable = new BitmapDrawable(bitmap);
			}
		}
		// Every child of image_container must be an ImageView; each gets a third of the screen
		// height and weight 1. For example, a screenHeight of 1920 gives 640-pixel images, all
		// sharing one background drawable.
		int imagecount = imagebox.getChildCount();
		int imageheight = AppConfig.screenHeight / 3;
		for (int i = 0; i < imagecount; i++) {
			ImageView image = (ImageView) imagebox.getChildAt(i);
			ViewGroup.LayoutParams oldParams = image.getLayoutParams();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(oldParams);
			params.height = imageheight;
			params.weight = 1;
			image.setLayoutParams(params);
			if (drawable != null) {
				image.setBackgroundDrawable(drawable);
			}
		}
		container.addView(infoTitle);
	}
	
	/**
	 * "Got it" stores the dismissal, removes this header and decrements headerCount, so later
	 * clicks still map to the right entries.
	 */
	private View buildThemeHeader() {
		final View headView = View.inflate(getContext(), R.layout.eve_theme_header, null);
		// 知道了
		((Button)headView.findViewById(R.id.ringThemeBtn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new PrefsStore(activity).putBoolean("key_need_show_tips_theme", false).apply();
				categoryListView.removeHeaderView(headView);
				headerCount--;
			}
		});
		return headView;
	}

	/**
	 * The footer ignores taps while it shows the loading child. Otherwise it moves to the next
	 * page and starts MoreCategoryTask with the category as the query.
	 */
	public void buildMoreEntry() {
		moreView = View.inflate(getContext(), R.layout.eve_online_more_entry, null);
		moreFlipper = (ViewFlipper) moreView.findViewById(R.id.viewFlipper);
		moreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (moreFlipper.getDisplayedChild() == STATE_LOADING)
					return;
				moreFlipper.setDisplayedChild(STATE_LOADING);
				hasMore = false;
				category.setPage(category.getPage() + 1);
				new MoreCategoryTask().execute(new EveCategoryEntry[]{category});
			}
		});
	}

	/**
	 * No-op until buildMoreEntry has created the flipper, which happens only for theme categories.
	 */
	public void setMoreState(int state) {
		if (moreFlipper != null) {
			moreFlipper.setDisplayedChild(state);
		}
	}

	/**
	 * Kind 3 categories count as ring lists, and so does any list that holds at least one kind 4
	 * entry.
	 */
	public boolean isRingList() {
		if (category == null)
			return false;
		if (category.getKind() == 3) {
			return true;
		}
		if (entries == null)
			return false;
		for (int i = 0; i < entries.size(); i++) {
			EveCategoryEntry entry = entries.get(i);
			if (entry.getKind() == 4) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A "more" entry fetches the next page into this list and shows its own loading state. Any
	 * other entry opens a loading dialog that queries it and opens a new list screen. getAction
	 * must not be null.
	 */
	public void loadCategory(Activity activity, EveCategoryEntry entry) {
		Logger.debug(TAG, "queryCategory");
		if (entry.getAction().equalsIgnoreCase("more")) {
			hasMore = false;
			category.setPage(category.getPage() + 1);
			entry.setLoading(true);
			adapter.notifyDataSetChanged();
			new MoreCategoryTask().execute(new EveCategoryEntry[]{category});
		} else {
			new QueryCategoryDialog(activity, R.string.online_loading, 0).execute(new EveCategoryEntry[]{entry});
		}
	}

	/**
	 * Called on the main thread from MoreCategoryTask and locked on the entries list. On success,
	 * the trailing marker is removed, the new page is appended, and the marker is put back only if
	 * the page was non-empty and the category still has more. For example, 20 entries plus the
	 * marker, with a 20-item page, give 40 entries plus the marker.
	 */
	public void onMoreLoaded(boolean success, ArrayList<EveCategoryEntry> entries) {
		synchronized (this.entries) {
			if (success) {
				EveCategoryEntry entry = this.entries.remove(this.entries.size() - 1);
				for (int i = 0; i < entries.size(); i++) {
					this.entries.add(entries.get(i));
				}
				if (entries.size() > 0 && category.hasMore()) {
					entry.setLoading(false);
					this.entries.add(entry);
					if (category != null && category.isTheme()) {
						setMoreState(STATE_NORMAL);
					}
					hasMore = true;
				} else {
					category.setHasMore(false);
					if (category != null && category.isTheme()) {
						categoryListView.removeFooterView(moreView);
					}
					hasMore = false;
				}
				setImageName();
				if (visible && !imageDownloading) {
					// 图片下载不在此处启动
				}
				adapter.notifyDataSetChanged();
			} else {
				// The page number is rolled back so the same page is requested again. The marker
				// stays and hasMore becomes true, so reaching the end of the list retries.
				category.setPage(category.getPage() - 1);
				ToastUtil.makeText(activity, "获取更多数据失败，请检查网络或稍后再试", Toast.LENGTH_SHORT).show();
				EveCategoryEntry entry = this.entries.get(this.entries.size() - 1);
				entry.setLoading(false);
				hasMore = true;
				adapter.notifyDataSetChanged();
				if (category != null && category.isTheme()) {
					setMoreState(STATE_ERROR);
				}
			}
		}
	}
	
	/**
	 * Image files are named IMAGE_DIR/listType_ringId_size.ext, with the ring id sanitised. For
	 * example, list type "singer", ring id "12", size 80 and extension "jpg" give
	 * ".../singer_12_80.jpg". Only files missing on disk are queued.
	 */
	@SuppressLint("DefaultLocale") public void setImageName() {
		pendingImages = new ArrayList<EveCategoryEntry>();
		if (category != null) {
			if ((category.isHeaderType() && category.hasImage())
					|| ((category.getFlags() & 0x80) != 0)
					|| (category.isTheme() && category.getKind() == 3)) {
				// The category's own image is always queued at the large size. Categories that
				// show no header get a null image path.
				int imageSize = LARGE_IMAGE_SIZE;
				String imageFile = String.format("%s/%s_%s_%d.%s", ApiConstants.IMAGE_DIR, category.getListType(),
						FileNameUtil.sanitizeName(category.getRingId()), imageSize, category.getImageExt());
				category.setImagePath(imageFile);
				if (!AppUtils.fileExists(imageFile)) {
					Logger.debug(TAG, "setImagName,imageFile=" + imageFile);
					category.setImageSize(imageSize);
					pendingImages.add(category);
				}
			} else {
				category.setImagePath(null);
			}
		}
		if (entries == null)
			return;
		for (int i = 0; i < entries.size(); i++) {
			EveCategoryEntry entry = entries.get(i);
			// Entry images are only used in wide-card categories. They are large for simple lists,
			// themes and card images, and small otherwise, and the list type is reset to the
			// category action before the name is built.
			if (category.isWideCard() && (entry.hasImage() || entry.picUrl != null)) {
				int imageSize;
				if (category.isSimpleList() || category.isTheme() || category.hasCardImage()) {
					imageSize = LARGE_IMAGE_SIZE;
				} else {
					imageSize = SMALL_IMAGE_SIZE;
				}
				String action = category.getAction();
				if (action != null)
					entry.setListType(action);
				String imageFile = String.format("%s/%s_%s_%d.%s", ApiConstants.IMAGE_DIR, entry.getListType(),
						FileNameUtil.sanitizeName(entry.getRingId()), imageSize, entry.getImageExt());
				entry.setImagePath(imageFile);
				if (!AppUtils.fileExists(imageFile) ) {
					Logger.debug(TAG, "setImagName,imageFile=" + imageFile);
					entry.setImageSize(imageSize);
					pendingImages.add(entry);
				}
			} else if (entry.rankIcon > 0) {
				// Rank icons are shared: one placeholder entry per distinct missing icon file is
				// queued with list type "icon", the icon number as search key, and size 30.
				String imageFile = String.format("%s/rankicon%d.png", ApiConstants.IMAGE_DIR, entry.rankIcon);
				entry.setImagePath(imageFile);
				if (!AppUtils.fileExists(imageFile)) {
					boolean needDownload = true;
					for (EveCategoryEntry pending : pendingImages) {
						if (pending.getImagePath().equals(imageFile)) {
							needDownload = false;
							break;
						}
					}
					if (needDownload) {
						Logger.debug(TAG, "setImagName,imageFile=" + imageFile);
						EveCategoryEntry fakeEntry = new EveCategoryEntry();
						fakeEntry.setListType("icon");
						fakeEntry.setSearchKey(String.format("%d", entry.rankIcon));
						fakeEntry.setImagePath(imageFile);
						fakeEntry.setImageSize(30);
						pendingImages.add(fakeEntry);
						imageDownloading = false;
					}
				}
			} else {
				// Entries without an image get a null path, which clears any path left from an
				// earlier call.
				entry.setImagePath(null);
			}
		}
	}

	/**
	 * Downloads only the head of the queue. onImageDownloaded removes it and starts the next one,
	 * which forms a serial chain. setImageName must have run so that pendingImages is non-null.
	 */
	public void startImageDownload() {
		if (pendingImages.size() > 0) {
			Logger.info(TAG, "StartDownloadImgae");
			imageDownloading = true;
			new ImageDownloadTask().execute(new EveCategoryEntry[]{pendingImages.get(0)});
		}
	}

	@SuppressLint("DefaultLocale") public void onImageDownloaded(EveCategoryEntry entry, boolean success) {
		if (success) {
			// Singer and album images are also copied under a title-based name, such as
			// singer_<title>_80.jpg, unless that file already exists.
			if (entry.getListType() != null && (entry.getListType().equalsIgnoreCase("singerlist") || entry.getListType().equalsIgnoreCase("albumlist"))) {
				String ifile;
				if (entry.getListType().equalsIgnoreCase("singerlist")) {
					ifile = String.format("%s/singer_%s_%d.jpg", ApiConstants.IMAGE_DIR, FileNameUtil.sanitizeName(entry.getTitle()), SMALL_IMAGE_SIZE);
				} else {
					ifile = String.format("%s/album_%s_%d.jpg", ApiConstants.IMAGE_DIR, FileNameUtil.sanitizeName(entry.getTitle()), SMALL_IMAGE_SIZE);
				}
				if (!AppUtils.fileExists(ifile)) {
					AppUtils.copyFile(entry.getImagePath(), ifile);
				}
			}
			// Identity check: only the category object itself rebuilds the info header, whose
			// images show the category's picture.
			if (entry == category) {
				buildInfoHeader();
			} else if (categoryListView.getVisibility() == View.VISIBLE && adapter != null) {
				if (visible) adapter.notifyDataSetChanged();
			} else if (categoryGridView.getVisibility() == View.VISIBLE && categoryGridView.getAdapter() != null) {
				if (visible) ((CategoryGridViewAdapter) categoryGridView.getAdapter()).notifyDataSetChanged();
			}
		}
		// The entry is removed whether or not it succeeded, so a failed image is not retried in
		// this chain. The chain stops while the view is hidden.
		pendingImages.remove(entry);
		imageDownloading = false;
		if (visible) {
			startImageDownload();
		}
	}

	// ------------------------------订铃------------------------------

	private static PrefsStore settings;
	
	/**
	 * 联通登录
	 */
	private void showCuLogin(){
		Intent intent = new Intent(activity, EveShowCuLoginDialogActivity.class);
		intent.putExtra("ORDERSONG", selectedEntry);
		activity.startActivity(intent);
	}

	/**
	 * REFRESH_ADAPTER only redraws the simple-list adapter. The two open-state actions are acted
	 * on only when fromWhere is "fromOrderRing"; success orders the entry carried under "song"
	 * using the "cu" path.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null)
				return;
			if (action.equals("REFRESH_ADAPTER")) {
				if (listView != null && listAdapter!= null){
					listAdapter.notifyDataSetChanged();
				}
			}else if (action.equals("OPEN_MOUTH_SUCCESS")){
				String fromWhere = intent.getStringExtra("fromWhere");
				if(fromWhere != null && fromWhere.equals("fromOrderRing")){
					EveCategoryEntry selectedEntry = intent.getParcelableExtra("song");
					orderRing(selectedEntry, "cu");
				}
			}else if (action.equals("NOT_OPEN_CUMOUTH")){
				String fromWhere = intent.getStringExtra("fromWhere");
				if(fromWhere != null && fromWhere.equals("fromOrderRing")){
					showOpenMouthDialog();
				}
			}
		}

	};
	
	/**
	 * The button listener is attached after show(); this works because the dialog holds the same
	 * view object. A stored access token is checked first, and without one the login screen opens
	 * instead.
	 */
	private void showOpenMouthDialog(){
		View openMouthView = LayoutInflater.from(activity).inflate(R.layout.activity_dialog_openmouth, null);
		LinearLayout openMouth_btn = (LinearLayout) openMouthView.findViewById(R.id.ll_openMouth);

		TextView openMouth_decrition = (TextView)openMouthView.findViewById(R.id.openMouth_decrition);
		openMouth_decrition.setText(Html.fromHtml(getResources().getString(R.string.openMouth_decrition)));

		AlertDialogBuilder builder = new AlertDialogBuilder(activity);
		builder.setTitle(R.string.member_dialog_openMouth);
		builder.setView(openMouthView);
		builder.show();

		openMouth_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				String accessToken = settings.getString("cuAccess_token", null);

				if(accessToken != null){
					new EveBaseActivity.AccessTokenTask(activity, accessToken).execute(new Void[0]);
				}else{
					showCuLogin();
				}
			}
		});

	}

	/** 当前为铃声列表时刷新列表 */
	public void notifyRingListChanged() {
		if (adapter != null && isRingList()) {
			Logger.debug(TAG, "notifyDataSetChanged");
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Drops the cached manager when the ring id differs, compared without case, so manager state
	 * always belongs to the entry being acted on.
	 */
	public void orderRing(EveCategoryEntry entry, String type) {
		if(ringOperation != null && !entry.getRingId().equalsIgnoreCase(ringOperation.ringId)) {
			ringOperation = null;
		}
		if(ringOperation == null) {
			ringOperation = new ColorRingManager(entry);
		}
		ringOperation.orderByOperator(type, activity);
		
	}

	public void orderRing(EveCategoryEntry entry) {
		if(ringOperation != null && !entry.getRingId().equalsIgnoreCase(ringOperation.ringId)) {
			ringOperation = null;
		}
		if(ringOperation == null) {
			ringOperation = new ColorRingManager(entry);
		}
		ringOperation.orderRing(activity);
	}

	/** 设置铃声 */
	public void applyRing(EveCategoryEntry entry, int type) {
		applyRingTo(entry, type, false);
	}

	/**
	 * sourceTag is taken from the category id, or its source id, only when a new manager is
	 * created for this ring.
	 */
	public void applyRingTo(EveCategoryEntry entry, int type, boolean checkExpTime) {
		if(ringOperation != null && !entry.getRingId().equalsIgnoreCase(ringOperation.ringId)) {
			ringOperation = null;
		}
		if(ringOperation == null) {
			if (category != null) {
				entry.sourceTag = category.id != null ? category.id : category.sourceId;
			}
			ringOperation = new ColorRingManager(entry);
		}
		ringOperation.applyRing(activity, type);
	}

	/** 铃声预览 */
	public void previewRing(EveCategoryEntry entry){
		applyRing(entry, 0);
	}

	/** 铃声预览取消缓冲进度条状态 */
	public void clearPendingFlag(EveCategoryEntry entry) {
		if (entry == null)
			return;
		entry.pending = false;
	}

	public void setToPhoneRing(EveCategoryEntry entry) {
		applyRing(entry, RingtoneUtils.FLAG_RINGTONE);
	}

	public void setToSMSRing(EveCategoryEntry entry) {
		applyRing(entry, RingtoneUtils.FLAG_NOTIFICATION);
	}

	public void setToAlarmRing(EveCategoryEntry entry) {
		applyRing(entry, RingtoneUtils.FLAG_ALARM);
	}

	//------------------------------------------------------------------------
	
	/** 铃声播放 */
	public void playRing(final EveCategoryEntry entry) {
		if(ringOperation != null && !entry.getRingId().equalsIgnoreCase(ringOperation.ringId)) {
			ringOperation = null;
		}
		if(ringOperation == null) {
			if (category != null) {
				entry.sourceTag = category.id != null ? category.id : category.sourceId;
			}
			ringOperation = new ColorRingManager(entry);
		}
		
		boolean isPlaying = RingtoneUtils.getCurrentSongId() == Long.parseLong(entry.getRingId());
		if (isPlaying) {
			try {
				RingtoneUtils.musicService.stop();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (!entry.isDownloading() && !AppUtils.isNetworkAvailable()) {
				DialogHelper.showMessage(activity, "网络未连接", "请先连接网络后再重新点击试听!", "确定");
				return;
			}
			if (!AppUtils.isSdCardMounted()) {
				DialogHelper.showMessage(activity, "SD卡不存在", "请检查SD卡是否已插入!", "确定");
				return;
			}
			if (!entry.isDownloading() && AppUtils.isStorageFull()) {
				DialogHelper.showMessage(activity, "存储卡空间已满", "手机的存储卡空间已满，请清理空间后再重新点击试听!", "确定");
				return;
			}
			// The report source is the category id, then the source id, and falls back to an empty
			// string.
			String sourceName = "";
			if (category != null) {
				if(category.id != null && category.id.length() > 0){
					sourceName = category.id;
				}else{
					if(category.sourceId != null && category.sourceId.length() > 0){
						sourceName = category.sourceId;
					}
				}
			}
			RingtoneStats.reportDownload(activity, null != entry ? entry.id : "", sourceName, AppConfig.statsChannel);
			// If the service is still null after binding is requested, nothing plays on this call.
			if (RingtoneUtils.musicService == null) {
				RingtoneUtils.bindToService(activity);
			}

			if (RingtoneUtils.musicService != null) {
				ringWrapper = new RingWrapper(entry);
				try {
					// The current ring is stopped before the new wrapper is set and played.
					RingtoneUtils.musicService.stop();
					RingtoneUtils.musicService.setRing(ringWrapper);
					RingtoneUtils.musicService.play();
					adapter.notifyDataSetChanged();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Same manager reuse as applyRingTo, then sets the ring as the phone ringtone.
	 */
	private void setSystemRingtone(EveCategoryEntry entry) {
		if(ringOperation != null && !entry.getRingId().equalsIgnoreCase(ringOperation.ringId)) {
			ringOperation = null;
		}
		if(ringOperation == null) {
			if (category != null) {
				entry.sourceTag = category.id != null ? category.id : category.sourceId;
			}
			ringOperation = new ColorRingManager(entry);
		}
		ringOperation.setAsRingtone(activity);
	}


	/**
	 * Unlike the other setters, this one never sets sourceTag on the entry.
	 */
	private void setAsNotification(EveCategoryEntry entry) {
		if(ringOperation != null && !entry.getRingId().equalsIgnoreCase(ringOperation.ringId)) {
			ringOperation = null;
		}
		if(ringOperation == null) {
			ringOperation = new ColorRingManager(entry);
		}
		ringOperation.setAsNotification(activity);
	}

	/**
	 * A downloading entry goes through the shared manager. Otherwise the wrapper is saved, the
	 * download is reported with the category ring id or search key as source, and the entry is
	 * ordered.
	 */
	private void setAsContactRing(EveCategoryEntry entry) {
		if (entry.isDownloading()) {
			if(ringOperation != null && !entry.getRingId().equalsIgnoreCase(ringOperation.ringId)) {
				ringOperation = null;
			}
			if(ringOperation == null) {
				if (category != null) {
					entry.sourceTag = category.id != null ? category.id : category.sourceId;
				}
				ringOperation = new ColorRingManager(entry);
			}
			ringOperation.setAsContactRing(activity);
		} else {
			AppUtils.saveRingWrapper(activity, new RingWrapper(entry));
			String sourceTag = "";
			if (category != null) {
				if(category.getRingId() != null){
					sourceTag = category.getRingId();
				}else{
					sourceTag = category.getSearchKey();
				}
			}
			RingtoneStats.reportDownload(activity, entry.getRingId(), sourceTag, entry.getTitle(), entry.getDescription());
			entry.sourceTag = sourceTag;
			AppConfig.getInstance().getOrderManager().order(entry);
		}
	}

	// -------------------------------task method-------------------------------
	/** 根据关键字异步获取更多 */
	private class MoreCategoryTask extends AsyncTask<Object, Object, Object> {
		private EveCategoryEntry entry;
		private ArrayList<EveCategoryEntry> entries = new ArrayList<EveCategoryEntry>();

		@Override
		public Object doInBackground(Object... params) {
			return fetchCategoryPage((EveCategoryEntry[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			onPageFetched((Boolean) result);
		}

		public Boolean fetchCategoryPage(EveCategoryEntry... params) {
			entry = params[0];
			ApiCaller apiClient = new ApiClient();
			// Search categories run a text search on the title and store the returned key on the
			// category; keyed categories fetch by key, and others by action, list type and ring
			// id.
			if (entry.getAction().equalsIgnoreCase("search")) {
				boolean result = apiClient.search(entry.getTitle(), entry.getPage(), entries);
				entry.setSearchKey(apiClient.getLastKey());
				return result;
			} else if (entry.getSearchKey() != null) {
				return apiClient.fetchByKey(entry.getSearchKey(), entry.getPage(), false, entries, entry);
			} else {
				return apiClient.fetchCategory(entry.getAction(), entry.getListType(), entry.getRingId(), entry.getPage(), false, entries, entry);
			}
		}

		public void onPageFetched(Boolean res) {
			onMoreLoaded(res, entries);
		}
	}

	/** 获取云端分类字段，带LoadingDialog用于其他页面跳转至该List */
	public static class QueryCategoryDialog extends LoadingDialog {
		EveCategoryEntry entry;
		ArrayList<EveCategoryEntry> entries = new ArrayList<EveCategoryEntry>();
		ApiCaller apiClient = new ApiClient();
		private Activity activity;

		public QueryCategoryDialog(Activity activity, int resId, int flags) {
			super(activity, resId, flags);
			this.activity = activity;
		}

		@Override
		public Object doInBackground(Object... params) {
			return queryCategories((EveCategoryEntry[]) params);
		}

		@Override
		public void onResult(Object result) {
			showResult((Boolean) result);
		}

		public Boolean queryCategories(EveCategoryEntry... params) {
			entry = params[0];
			if (entry.getSearchKey() != null) {
				return apiClient.fetchByKey(entry.getSearchKey(), entry.getPage(), false, entries, entry);
			} else {
				return apiClient.fetchCategory(entry.getAction(), entry.getListType(), entry.getRingId(), entry.getPage(), false, entries, entry);
			}
		}

		@Override
		public void onCancelled() {
			Logger.info(TAG, "QueryCategoryLoadingDialog,onCancelled");
		}

		@SuppressWarnings("unchecked")
		public void showResult(Boolean result) {
			if (result) {
				if (entries.size() == 0) {
					ToastUtil.makeText(activity, "查询结果为空", Toast.LENGTH_SHORT).show();
				} else {
					// Kind 2 entries with no flags are sorted by toString, ignoring case.
					if (entry != null && entry.getKind() == 2 && entry.getFlags() == 0) {
						Collections.sort(entries, new Comparator() {
							@Override
							public int compare(Object lhs, Object rhs) {
								return compareEntries((EveCategoryEntry) lhs, (EveCategoryEntry) rhs);
							}

							public int compareEntries(EveCategoryEntry lhs, EveCategoryEntry rhs) {
								return lhs.toString().compareToIgnoreCase(rhs.toString());
							}
						});
					}
					// With flag bit 0x40 and at least three results, the first three are passed as
					// the ring, notification and alarm entries. With that bit and fewer results,
					// the client is reset and an error is shown.
					if (entries.size() >= 3 && (entry.getFlags() & 0x40) == 0x40) {
						Intent intent = new Intent();
						intent.setClass(AppConfig.getContext(), EveThemeDetailActivity.class);
						intent.putExtra("theme_desc", entry.getSubtitle());
						intent.putExtra("theme_title", entry.name);
						intent.putExtra("theme_image", entry.imageUrl);
						intent.putExtra("theme_online_flag", true);
						intent.putExtra("entry_ring", entries.get(0));
						intent.putExtra("entry_notify", entries.get(1));
						intent.putExtra("entry_alarm", entries.get(2));
						activity.startActivity(intent);
					} else if ((entry.getFlags() & 0x40) == 0x40) {
						apiClient.reset();
						ToastUtil.makeText(activity, "获取主题歌曲失败，请尝试其它主题！", Toast.LENGTH_SHORT).show();
					} else {
						EveOnlineListActivity.start(activity, entry, entries);
					}
					// The result list is cleared and dropped after use, so each dialog instance
					// handles one result.
					entries.clear();
					entries = null;
				}
			} else {
				ToastUtil.makeText(activity, "获取列表失败，请检查网络或稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Downloads one pending image to the entry's image path in the background, then reports the
	 * outcome to onImageDownloaded on the main thread, which continues the chain.
	 */
	public class ImageDownloadTask extends AsyncTask<Object, Object, Object> {
		private EveCategoryEntry entry;

		@Override
		public Object doInBackground(Object... params) {
			return downloadImage((EveCategoryEntry[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			onImageResult((Boolean) result);
		}

		public Boolean downloadImage(EveCategoryEntry... params) {
			entry = params[0];
			ApiClient apiClient = new ApiClient();
			return apiClient.downloadFile(entry.getListType(), entry.getRingId(), "", entry.getSongUrl(), entry.getImagePath());
		}

		public void onImageResult(Boolean res) {
			if (res) {
				Logger.debug(TAG, "DownloadImage success, imageFile=" + entry.getImagePath());
			} else {
				Logger.debug(TAG, "DownloadImage failed, imageFile=" + entry.getImagePath());
			}
			onImageDownloaded(entry, res);
		}
	}

	// 释放适配器与表格资源并注销广播
	public void release() {
		if (adapter != null)
			adapter.clear();
		if (categoryGridView != null)
			categoryGridView.release();
		activity.unregisterReceiver(receiver);
	}

	/** 提交铃声的来源信息 */
	private class SetCategoryTask extends AsyncTask<EveCategoryEntry, Void, Boolean> {
		private EveCategoryEntry entry;

		@Override
		public Boolean doInBackground(EveCategoryEntry... params) {
			return submitCategory(params);
		}

		@Override
		public void onPostExecute(Boolean result) {
			onSubmitted(result);
		}

		public Boolean submitCategory(EveCategoryEntry... params) {
			entry = params[0];
			ApiClient apiClient = new ApiClient();
			if (apiClient.submit(entry.id, entry.sourceTag, entry.sourceId)) {
				return true;
			}
			return false;
		}

		public void onSubmitted(Boolean result) {
		}
	}

	/** 外部设置GalleryView滚动 */
	public void setScrollScreen(EveScrollScreen ss){
		this.scrollScreen = ss;
	}

}
