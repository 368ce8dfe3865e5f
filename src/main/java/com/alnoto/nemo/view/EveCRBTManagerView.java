/*
 * Shows ringback tones in an expandable list with up to two groups: an owned group rebuilt into
 * mineRings from localRings or ctRings, and an online group filled from a category query. The
 * online rows are marked as owned when their altId appears in the active owned list, and
 * ApiSettings.cmProvinceId decides which list that is. loadData picks a query task by operator
 * type, and updateList or refreshList rebuilds the adapter groups from mineGroupIndex,
 * onlineGroupIndex and groupCount. Gift, delete and subscribe actions go through static helpers
 * that need a LoginHelper token and an ApiSettings session key, and they start whichever login is
 * missing, passing a callback field. playRing drives the shared RingtoneUtils music service.
 */
package com.alnoto.nemo.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnoto.nemo.AppFlags;
import com.alnoto.nemo.R;
import com.alnoto.nemo.activity.EveBaseActivity;
import com.alnoto.nemo.api.ApiSettings;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.OrderCallback;
import com.alnoto.nemo.api.RingOrder;
import com.alnoto.nemo.adapter.AdapterListener;
import com.alnoto.nemo.adapter.RingListAdapter;
import com.alnoto.nemo.data.LocalRingItem;
import com.alnoto.nemo.ctmusic.ActionCallback;
import com.alnoto.nemo.ctmusic.CtRingItem;
import com.alnoto.nemo.ctmusic.LoginHelper;
import com.alnoto.nemo.dialog.CustomDialog;
import com.alnoto.nemo.stats.StatsHelper;
import com.alnoto.nemo.util.DeviceStatus;
import com.alnoto.nemo.ringtone.RingtoneUtils;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.widget.PinnedHeaderExpandableListView;

import java.util.ArrayList;
import java.util.Iterator;

public class EveCRBTManagerView extends LinearLayout
{
    /**
     * listForGroup and groupTitle map adapter group positions through these indices, and
     * groupCount is how many groups updateList or refreshList adds. A position that matches
     * neither index gets a null list and an empty title.
     */
    public int mineGroupIndex, onlineGroupIndex, groupCount;
    // 0 for default
    int simSlot;

    /**
     * When false, refreshList only shows flipper child 2, and orderRing or orderCtRing open a
     * subscribe dialog instead of placing an order.
     */
    boolean isLocalMode = true;

    /**
     * Decides whether the order button and more link are taken from the detached header view or
     * from the inflated layout. It also decides whether updateList builds both groups or defers to
     * refreshList.
     */
    boolean showOnlineCrbt = true;

    EveBaseActivity activity = null;
    private PinnedHeaderExpandableListView listView = null;
    ViewFlipper viewFlipper;

    TextView statusText = null;

    private View headerView = null;
    RingListAdapter adapter;

    /**
     * fillLocalRings and fillCtRings both overwrite mineRings, so it mirrors whichever source list
     * was converted last. onlineRings holds the online entries plus the moreItem row.
     */
    ArrayList mineRings = new ArrayList();
    ArrayList onlineRings = new ArrayList();
    ArrayList localRings = new ArrayList();
    ArrayList ctRings = new ArrayList();
    ArrayList cachedRings = new ArrayList();

    RingWrapper selectedRing;
    /**
     * Placeholder row made by showLoadingItem; showOnlineRings later reuses the same object,
     * relabelling it from loading to more.
     */
    RingWrapper moreItem = null;
    EveCategoryEntry category; 
    /**
     * Kept between calls so repeated orders of the same ringCode reuse one RingOrder; an order for
     * a different code discards it.
     */
    RingOrder orderTask = null;
    /**
     * Static, so one value is shared by every instance and read by isCurrentNumber.
     */
    static String currentNumber = null;
    EditText giftInput;

    /**
     * The XML constructor ignores attrs and always enables the online section.
     */
    public EveCRBTManagerView(Context context, AttributeSet attrs)
    {
        this(context, true);
    }
    
    /**
     * The context is cast to EveBaseActivity, so any other Context throws ClassCastException.
     */
    public EveCRBTManagerView(Context context, boolean bShowOnlineCrbt)
    {
        super(context, null);
        showOnlineCrbt = bShowOnlineCrbt;

        mineGroupIndex = 0;
        onlineGroupIndex = 1;
        groupCount = 2;

        if (AppFlags.debugLog)
        {
            Log.i("EveCRBTManagerView", "EveCRBTManagerView mbShowOnlineCrbt=" + showOnlineCrbt);
        }
        
        // The layout must be inflated into this view before the findViewById calls below can find
        // anything.
        inflate(context, R.layout.layout_main_listview, this);
        activity = (EveBaseActivity) context;

        viewFlipper = (ViewFlipper) findViewById(R.id.main_flipper);
        listView = (PinnedHeaderExpandableListView) findViewById(R.id.main_list);
        statusText = (TextView) findViewById(R.id.main_status_text);
        statusText.setOnClickListener(new StatusTextClickListener(this));
        
        // Inflated without a parent; updateList attaches it as a list header only outside local
        // mode when cmProvinceId is positive.
        headerView = activity.getLayoutInflater().inflate(R.layout.header_order_crbt, null );
        Button orderCrbtBtn = (Button) (showOnlineCrbt ? headerView.findViewById(R.id.btn_order_crbt) : findViewById(R.id.btn_order_crbt));
        orderCrbtBtn.setOnClickListener(new OrderButtonClickListener(this));
        
        TextView gotoMoreLink = (TextView) (showOnlineCrbt ? headerView.findViewById(R.id.btn_more_crbt) : findViewById(R.id.btn_more_crbt));
        gotoMoreLink.setOnClickListener(new MoreLinkClickListener(this));

        Button giftButton = (Button) findViewById(R.id.btn_gift_crbt);
        // The gift button is optional in the layout, so it is wired only when found.
        if (null != giftButton) giftButton.setOnClickListener(new GiftButtonClickListener(this));

        listView.setOnChildClickListener(childClickListener);

        // Created once per view; updateList clears and refills its groups rather than replacing
        // it.
        adapter = new RingListAdapter(activity);
        adapter.setAdapterListener(adapterListener);
        adapter.setManagerView(this);
    }

    // Both logins are needed before the gift dialog can be shown
    static void giftRingChecked(EveCRBTManagerView view, RingWrapper song)
    {
        // selectedRing is set before any login check, so it holds this ring even when no dialog is
        // shown in this call.
        view.selectedRing = song;
        // The LoginHelper token is checked first and the API session key second. Whichever is
        // missing starts that login with giftLoginCallback or apiLoginCallback, and no dialog
        // appears on this pass.
        if (LoginHelper.loginToken != null && LoginHelper.loginToken.length() != 0)
        {
            if (ApiSettings.sessionKey != null && ApiSettings.sessionKey.length() != 0)
            {
                Resources res = view.getResources();
                CustomDialog dialog = new CustomDialog(view.activity);
                View content = view.activity.getLayoutInflater().inflate(R.layout.dialog_gift_crbt, null);
                // The dialog and its phone input are kept on the view, replacing any earlier gift
                // dialog reference.
                view.giftDialog = dialog;
                dialog.setView(content);
                view.giftInput = (EditText) content.findViewById(R.id.gift_phone_input);
                TextView nameText = (TextView) content.findViewById(R.id.gift_ring_name);
                TextView priceText = (TextView) content.findViewById(R.id.gift_ring_price);
                nameText.setText("《" + song.title + "》");
                priceText.setText(new StringBuilder("彩铃: ").append("2.00").append("元/首").toString());
                dialog.setTitle("赠送彩铃给好友");
                dialog.setButton(res.getString(R.string.btn_cancel), (DialogInterface.OnClickListener) null);
                // Apart from using LoggedInGiftConfirmListener here instead of
                // GiftConfirmListener, this dialog is built the same way as in showGiftDialog.
                dialog.setButton2(res.getString(R.string.btn_ok), new LoggedInGiftConfirmListener(view, song));
                dialog.show();
                // adjustWindow is called only after show.
                dialog.adjustWindow();
            }
            else
            {
                ApiSettings.login(view.activity, view.apiLoginCallback);
            }
        }
        else
        {
            LoginHelper.login(view.activity, view.giftLoginCallback);
        }
    }

    /**
     * Each ring gets id i + 100, so the third ring gets 102 and these ids stay apart from the
     * placeholder's id 0. A null list leaves mineRings empty.
     */
    private void fillLocalRings(ArrayList rings)
    {
        mineRings.clear();
        for (int i = 0; rings != null && i < rings.size(); i++)
        {
            LocalRingItem localRing = (LocalRingItem) rings.get(i);
            mineRings.add(new RingWrapper(localRing, i + 100));
        }
    }

    // Both logins are needed before the delete ring task can run
    static void startDeleteRingTaskChecked(EveCRBTManagerView view, RingWrapper song)
    {
        // A missing LoginHelper token leads to deleteRingLoginCallback. A missing session key
        // leads to deleteRingApiCallback. With both present, LoggedInDeleteRingTask runs right
        // away.
        view.selectedRing = song;
        if (LoginHelper.loginToken != null && LoginHelper.loginToken.length() != 0)
        {
            // A null or empty session key leads to the API login first.
            if (ApiSettings.sessionKey == null || ApiSettings.sessionKey.length() == 0)
            {
                ApiSettings.login(view.activity, view.deleteRingApiCallback);
            }
            else
            {
                new LoggedInDeleteRingTask(view, view.activity, song).execute();
            }
        }
        else
        {
            LoginHelper.login(view.activity, view.deleteRingLoginCallback);
        }
    }

    /**
     * Same conversion as fillLocalRings but for CtRingItem entries, writing into the same
     * mineRings list.
     */
    private void fillCtRings(ArrayList rings)
    {
        mineRings.clear();
        for (int i = 0; rings != null && i < rings.size(); i++)
        {
            CtRingItem item = (CtRingItem) rings.get(i);
            mineRings.add(new RingWrapper(item, i + 100));
        }
    }

    public static boolean isCurrentNumber(String addr)
    {
        // False when either side is null; otherwise the match ignores case.
        return (null != currentNumber && null != addr && currentNumber.equalsIgnoreCase(addr));
    }

    ArrayList listForGroup(int groupPosition)
    {
        // The mine index is tested first, so it wins if both indices are equal. After a non-local
        // updateList the mine index is groupCount + 1, so no position reaches mineRings.
        return (groupPosition == mineGroupIndex ? mineRings : (groupPosition == onlineGroupIndex ? onlineRings
                : null));
    }

    private String groupTitle(int groupPosition)
    {
        Resources res = getResources();
        return (groupPosition == mineGroupIndex ? res.getString(R.string.listview_group_title_mine)
                : (groupPosition == onlineGroupIndex ? res.getString(R.string.listview_group_title_online) : ""));
    }

    static void startDeleteRingTask(EveCRBTManagerView view, RingWrapper song)
    {
        // Runs DeleteRingTask directly, with none of the login checks in
        // startDeleteRingTaskChecked.
        new DeleteRingTask(view, view.activity, song).execute();
    }

    static void confirmDeleteRing(EveCRBTManagerView view, RingWrapper song)
    {
        // The task only starts once the user confirms the dialog, through DeleteConfirmListener.
        view.activity.showConfirmDialog("删除彩铃",
                "您确定要删除彩铃《" + song.title + "》吗?", "确定",
                new DeleteConfirmListener(view, song));
    }

    static void showGiftDialog(EveCRBTManagerView view, RingWrapper song)
    {
        // Builds the gift dialog without login checks and without touching selectedRing.
        Resources res = view.getResources();
        CustomDialog dialog = new CustomDialog(view.activity);
        View content = view.activity.getLayoutInflater().inflate(R.layout.dialog_gift_crbt, null);
        view.giftDialog = dialog;
        dialog.setView(content);
        view.giftInput = (EditText) content.findViewById(R.id.gift_phone_input);
        TextView nameText = (TextView) content.findViewById(R.id.gift_ring_name);
        TextView priceText = (TextView) content.findViewById(R.id.gift_ring_price);
        nameText.setText("《" + song.title + "》");
        priceText.setText(new StringBuilder("彩铃: ").append("2.00").append("元/首").toString());
        dialog.setTitle("赠送彩铃给好友");
        dialog.setButton(res.getString(R.string.btn_cancel), (DialogInterface.OnClickListener) null);
        dialog.setButton2(res.getString(R.string.btn_ok), new GiftConfirmListener(view, song));
        dialog.show();
        dialog.adjustWindow();
    }

    // ======================================================
    // 以下弹出对话框相关
    // ======================================================
    final void showSubscribeDialog()
    {
        // Confirmation dialog whose accept button goes to CmSubscribeClickListener.
        CmSubscribeClickListener btnClickListener = new CmSubscribeClickListener(this);
        activity.showConfirmDialog(
                "开通彩铃",
                "开通彩铃功能费: 5元/月，资费由【中国移动】收取，您是否需要开通彩铃业务？",
                "开通", btnClickListener);
    }

    final void showCtSubscribeDialog()
    {
        // Same dialog with the other operator's charge text, answered by CtSubscribeClickListener.
        CtSubscribeClickListener btnClickListener = new CtSubscribeClickListener(this);
        activity.showConfirmDialog(
                "开通彩铃",
                "开通彩铃功能费: 5元/月，资费由【中国电信】收取，您是否需要开通彩铃业务？",
                "开通", btnClickListener);
    }

    // Both logins are needed before the subscribe task can run
    static void startSubscribeTaskChecked(EveCRBTManagerView view)
    {
        // Same two-step login gate as the gift path, using the subscribe callbacks, then
        // SubscribeTask.
        if (LoginHelper.loginToken != null && LoginHelper.loginToken.length() != 0)
        {
            if (ApiSettings.sessionKey != null && ApiSettings.sessionKey.length() != 0)
            {
                new SubscribeTask(view, view.activity).execute();
            }
            else
            {
                ApiSettings.login(view.activity, view.subscribeApiCallback);
            }
        }
        else
        {
            LoginHelper.login(view.activity, view.subscribeLoginCallback);
        }
    }

    /**
     * Field initializers run after super() and before the rest of the constructor body, so this
     * listener and adapterListener already exist when the constructor installs them.
     */
    ExpandableListView.OnChildClickListener childClickListener = new RingChildClickListener(this);

    private AdapterListener adapterListener = new RingAdapterListener(this);

    CustomDialog giftDialog = null;

    /**
     * One callback object per purpose is built for each view and passed on every login started for
     * that purpose.
     */
    ActionCallback subscribeLoginCallback = new SubscribeLoginCallback(this);
    ActionCallback giftLoginCallback = new GiftLoginCallback(this);
    OrderCallback defaultApiCallback = new DefaultApiCallback(this);
    ActionCallback deleteRingLoginCallback = new DeleteRingLoginCallback(this);
    OrderCallback subscribeApiCallback = new SubscribeApiCallback(this);
    OrderCallback apiLoginCallback = new ApiLoginCallback(this);
    OrderCallback deleteRingApiCallback = new DeleteRingApiCallback(this);

    public void setSimSlot(int simSlot)
    {
        this.simSlot = simSlot;
        // -1 is mapped to the default SIM slot 0.
        if (this.simSlot == -1)
        {
            // Callers may pass -1; the stored slot is then 0.
            this.simSlot = 0;
        }
    }

    public final void loadData()
    {
        String phoneNumber = ApiSettings.getPhoneNumber(simSlot);
        // The restriction check comes before the loading guard, so flipper child 5 is shown even
        // while a query is running.
        if (!AppFlags.crbtEnabled && AppFlags.crbtRestricted)
        {
            viewFlipper.setDisplayedChild(5);
            return;
        }

        // Once noMoreData is set by an unsupported operator, later calls do nothing. The loading
        // flag blocks overlapping queries.
        if (!noMoreData && !loading)
        {
            loading = true;
            viewFlipper.setDisplayedChild(4);

            // A positive cmProvinceId takes precedence over the operator type of the phone number.
            // A China Mobile number's query brings its province.
            if (ApiSettings.cmProvinceId > 0 || ApiSettings.getOperatorType(phoneNumber) == 1)
            {
                new CmRingQueryTask(this).execute();
            }
            else if (ApiSettings.getOperatorType(phoneNumber) == 3)
            {
                // Without a session key the login is started and the error state is shown. loading
                // is reset but noMoreData stays false, so the next loadData call tries again.
                if (ApiSettings.sessionKey == null || ApiSettings.sessionKey.length() == 0)
                {
                    ApiSettings.login(activity, apiLoginCallback);
                    loading = false;
                    statusText.setText(R.string.details_status_login_ct_error);
                    viewFlipper.setDisplayedChild(3);
                }
                else
                {
                    new CtRingQueryTask(this).execute();
                }
            }
            else
            {
                // Every other operator ends loading for good: the message depends on whether the
                // type is 2, and noMoreData blocks further queries.
                if (ApiSettings.getOperatorType(phoneNumber) == 2)
                {
                    statusText.setText(R.string.details_status_login_cmd_error);
                }
                else
                {
                    statusText.setText(R.string.details_status_login_error);
                }
                loading = false;
                viewFlipper.setDisplayedChild(3);
                noMoreData = true;
            }
        }
    }

    public final void playRing(RingWrapper song)
    {
        // Tapping the ring that is already playing only stops playback.
        if(RingtoneUtils.getCurrentSongId() == song.id)
        {
            try
			{
				RingtoneUtils.musicService.stop();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			return;
        }
        
        // not in cache and network not available
        if (!song.isCached() && !DeviceStatus.isNetworkConnected())
        {
            activity.showAlertDialog("网络未连接", "请先连接网络后再重新点击试听!", "确定");
            return;
        }

        if (!DeviceStatus.isSdCardMounted())
        {
            activity.showAlertDialog("SD卡不存在", "请检查SD卡是否已插入!", "确定");
            return;
        }

        if (!song.isCached() && DeviceStatus.isSdCardFull())
        {
            activity.showAlertDialog("存储卡空间已满", "手机的存储卡空间已满，请清理空间后再重新点击试听!", "确定");
            return;
        }

        StatsHelper.onEvent(activity, song != null ? song.ringCode : "", "nemo_rbt", AppFlags.channel);

        if (null == RingtoneUtils.musicService)
            RingtoneUtils.bindToService(activity);

        // Playback only goes ahead when the service reference is set after the bind attempt.
        // Stopping first clears the previous ring before setRing.
        if (null != RingtoneUtils.musicService)
        {
            try
            {
                RingtoneUtils.musicService.stop();
                RingtoneUtils.musicService.setRing(song);
                RingtoneUtils.musicService.play();
                // Redraws the rows so their play state follows the new ring.
                adapter.notifyDataSetChanged();
            }catch(RemoteException e)
            {
            	e.printStackTrace();
            }
        }
    }

    public final void removeLocalRing(String altId)
    {
        // remove
        for (Iterator<LocalRingItem> iterator = localRings.iterator(); iterator.hasNext();)
        {
            LocalRingItem localRing = iterator.next();
            if (localRing.altId.equals(altId))
            {
                localRings.remove(localRing);
                break;
            }
        }

        // Rebuilds mineRings from the local list and refreshes the owned flags so online rows
        // follow the removal.
        fillLocalRings(localRings);
        updateOwnedFlags();
    }

    public final void addLocalRing(String altId, String name, String artist, String url)
    {
        // A ring whose altId is already listed is ignored, and nothing is rebuilt.
        for (Iterator<LocalRingItem> iterator = localRings.iterator(); iterator.hasNext();)
        {
            LocalRingItem localRing = iterator.next();
            if (localRing.altId.equals(altId))
            {
                return;
            }
        }

        LocalRingItem localRing = new LocalRingItem();
        localRing.altId = altId;
        localRing.name = name;
        localRing.artist = artist;
        localRing.url = url;
        localRings.add(localRing);

        fillLocalRings(localRings);
        updateOwnedFlags();
    }

    public final void addCtRing(String altId, String name, String artist, String url, String user)
    {
        // Same duplicate check as addLocalRing, against ctRings.
        for (Iterator<CtRingItem> iterator = ctRings.iterator(); iterator.hasNext();)
        {
            CtRingItem ctRing = iterator.next();
            if (ctRing.altId.equals(altId))
            {
                return;
            }
        }

        CtRingItem ctRing = new CtRingItem();
        ctRing.altId = altId;
        ctRing.name = name;
        ctRing.artist = artist;
        ctRing.url = url;
        ctRing.user = user;
        ctRings.add(ctRing);

        fillCtRings(ctRings);
        updateOwnedFlags();
    }

    public final void showOnlineRings(ArrayList list, boolean refresh)
    {
        // onlineRings is cleared, so each call replaces the online group rather than appending to
        // it.
        onlineRings.clear();
        for (int i = 0, limit = 0; i < list.size(); i++)
        {
            EveCategoryEntry entry = (EveCategoryEntry) list.get(i);
            if (!TextUtils.isEmpty(entry.ringUrl))
            {
                onlineRings.add(new RingWrapper(entry));
                limit++;
            }
            // Only entries with a ring URL are kept. Without refresh, the loop stops after three
            // are kept: a list of 10 playable entries yields 3 rows.
            if (limit >= 3 && !refresh)
            {
                break;
            }
        }

        // update online list with hasRing
        updateOwnedFlags();

        // The more row is appended when entries were skipped or cut off, or when the category
        // reports more. In the 10-entry example, 3 < 10 adds it.
        if (onlineRings.size() < list.size() || category.hasMore())
        {
            moreItem.subtitle = "more";
            onlineRings.add(moreItem);
        }
        
        adapter.notifyDataSetChanged();
    }

    public final void queryOnlineCrbt(boolean refresh)
    {
        if (AppFlags.debugLog)
        {
            Log.i("EveCRBTManagerView", "queryOnlineCrbt");
        }
        
        // The category is created on first use. The page only advances on refresh, so the first
        // query uses its starting page.
        if (category == null)
        {
            category = new EveCategoryEntry();
        }
        
        category.setChannel("nemo_rbt");
        category.setType("category");
        if (refresh) category.page++;
        new OnlineCrbtQueryTask(this).execute();
    }
    
    /**
     * Guards for loadData: loading blocks overlapping queries, and noMoreData stops all later
     * ones.
     */
    boolean noMoreData = false;
    boolean loading = false;

    public final void refreshList()
    {
        if (!isLocalMode)
        {
            viewFlipper.setDisplayedChild(2);
        }
        else
        {
            // Empty local list shows flipper child 1 and builds no groups.
            if (localRings.size() == 0)
            {
                viewFlipper.setDisplayedChild(1);
            }
            else
            {
                mineGroupIndex = 0;
                // Only the owned group is built here, so groupCount becomes 1 and the online list
                // is never added.
                groupCount = 1;
                fillLocalRings(localRings);
                for (int groupPosition = 0; groupPosition < groupCount; groupPosition++)
                {
                    adapter.addGroup(groupTitle(groupPosition), listForGroup(groupPosition));
                }

                listView.setAdapter(adapter);
                adapter.attachListView(listView);

                for (int group = 0; group < groupCount; group++)
                    listView.expandGroup(group);

                viewFlipper.setDisplayedChild(0);
                adapter.refresh();
            }
        }
    }

    // 彩铃
    public final void orderRing(RingWrapper song)
    {
        if (!isLocalMode)
        {
            String phoneNumber = ApiSettings.getPhoneNumber(simSlot);
            // Outside local mode, a positive cmProvinceId gives the first subscribe dialog and
            // operator type 3 the second. Any other case does nothing.
            if (ApiSettings.cmProvinceId > 0)
            {
                showSubscribeDialog();
            }
            else if (ApiSettings.getOperatorType(phoneNumber) == 3)
            {
                showCtSubscribeDialog();
            }
        }
        else // local mode
        {
            CmOrderCallback callback = new CmOrderCallback(this, song);

            // A ring with an order link is ordered through LinkOrderTask, bypassing the shared
            // RingOrder.
            if (null != song.orderLink && song.orderLink.length() > 0)
            {
                new LinkOrderTask(this, activity, callback, song)
                        .execute();
                return;
            }
            // check there's an ongoing OrderTask
            if (null != orderTask && !song.ringCode.equalsIgnoreCase(orderTask.ringCode))
            {
                orderTask = null;
            }

            if (null == orderTask)
            {
                orderTask = new RingOrder(song);
                orderTask.setSimSlot(simSlot);
            }
            orderTask.order(activity, callback);
        }
    }

    public final void updateList()
    {
        adapter.clearGroups();
        if (!showOnlineCrbt)
        {
            refreshList();
        }
        else
        {
            if (isLocalMode)
            {
                // Local mode never shows the header view.
                listView.removeHeaderView(headerView);

                // A positive cmProvinceId fills the owned group from localRings; otherwise it uses
                // ctRings.
                if (ApiSettings.cmProvinceId > 0)
                {
                    fillLocalRings(localRings);
                }
                else
                {
                    fillCtRings(ctRings);
                }
                showLoadingItem();
                mineGroupIndex = 0;
                // Undoes a non-local pass. From mine 2, online 0, count 1 we get mine 0 and online
                // 0, so online becomes 1 and count becomes 2.
                if (onlineGroupIndex == mineGroupIndex)
                {
                    onlineGroupIndex++;
                    groupCount++;
                }
            }
            else
            {
                // The header count check keeps the header from being added twice.
                if (ApiSettings.cmProvinceId > 0 && listView.getHeaderViewsCount() == 0)
                    listView.addHeaderView(headerView);
                showLoadingItem();
                // From the initial mine 0, online 1, count 2 we get online 0 and count 1. Mine is
                // then set to 2, out of range, so only the online group is built.
                if (onlineGroupIndex > mineGroupIndex)
                {
                    onlineGroupIndex--;
                }
                if (groupCount > mineGroupIndex)
                {
                    groupCount--;
                }
                mineGroupIndex = groupCount + 1;
            }

            for (int groupPosition = 0; groupPosition < groupCount; groupPosition++)
            {
                adapter.addGroup(groupTitle(groupPosition), listForGroup(groupPosition));
            }
            // The adapter is set again after its groups are rebuilt, and each group is expanded.
            listView.setAdapter(adapter);
            adapter.attachListView(listView);
            for (int group = 0; group < groupCount; group++)
                listView.expandGroup(group);
            viewFlipper.setDisplayedChild(0);
        }
    }

    public final void orderCtRing(RingWrapper song)
    {
        // Outside local mode this always offers the second subscribe dialog, whatever the
        // operator.
        if (!isLocalMode)
        {
            showCtSubscribeDialog();
        }
        else
        {
            CtOrderCallback callback = new CtOrderCallback(this, song);

            if (null != song.orderLink && song.orderLink.length() > 0)
            {
                new CtLinkOrderTask(this, activity, callback, song)
                        .execute();
                return;
            }
            // check there's an ongoing OrderTask
            if (null != orderTask && !song.ringCode.equalsIgnoreCase(orderTask.ringCode))
            {
                orderTask = null;
            }

            if (null == orderTask)
            {
                orderTask = new RingOrder(song);
                orderTask.setSimSlot(simSlot);
            }
            orderTask.orderCt(activity, callback);
        }
    }

    public final void releaseAdapter()
    {
        adapter.release();
    }

    private void showLoadingItem()
    {
        // The placeholder is created only when the online group is empty. It then becomes the
        // group's only row, with type 1 and a loading subtitle.
        if (onlineRings.size() <= 0)
        {
            moreItem = new RingWrapper();
            moreItem.type = 1;
            moreItem.id = 0L;
            moreItem.ringCode = null;
            moreItem.title = "more";
            moreItem.subtitle = "loading";

            onlineRings.clear();
            onlineRings.add(moreItem);
            adapter.notifyDataSetChanged();
        }
    }

    private void updateOwnedFlags()
    {
        // Every online row is re-evaluated. A null altId, or no match in the active list, clears
        // owned. The active list is localRings when cmProvinceId is positive and ctRings
        // otherwise.
        for (Iterator<RingWrapper> iterator = onlineRings.iterator(); iterator.hasNext();)
        {
            RingWrapper onlineRing = iterator.next();
            String altId = onlineRing.altId;
            boolean hasRing = false;
            if (null != altId)
            {
                if (ApiSettings.cmProvinceId > 0)
                {
                    for (Iterator<LocalRingItem> iterator1 = localRings.iterator(); iterator1.hasNext();)
                    {
                        LocalRingItem localRing = iterator1.next();
                        if (localRing.altId.equals(altId))
                        {
                            hasRing = true;
                            break;
                        }
                    }
                }
                else
                {
                    for (Iterator<CtRingItem> iterator2 = ctRings.iterator(); iterator2.hasNext();)
                    {
                        CtRingItem ctRing = iterator2.next();
                        if (ctRing.altId.equals(altId))
                        {
                            hasRing = true;
                            break;
                        }
                    }
                }
            }
            onlineRing.owned = hasRing;
        }
    }
}
