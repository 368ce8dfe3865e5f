/*
 * Settings-style screen that routes a list of rows to other screens (about, feedback, manager,
 * ErWeiMa, host music), to market rating, shortcut creation, sharing, cache clearing and logout,
 * and shows the current incoming-call, SMS and alarm ringtone titles. A ringtone row calls
 * openRingtonePicker, which starts EveRingToneActivity for a result with the ringtone type as
 * request code. onActivityResult then flags the picked media row, makes it the system default,
 * refreshes RingtoneUtils and broadcasts "com.alnoto.nemo.setringtone". RingtoneChangeReceiver
 * picks that broadcast up to redraw the labels, and it also reacts to the login action. Login
 * state is kept in the inherited prefs; logout clears it and broadcasts ACTION_LOGOUT.
 */
package com.alnoto.nemo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.alnoto.nemo.AppConfig;
import com.alnoto.nemo.R;
import com.alnoto.nemo.api.ApiConfig;
import com.alnoto.nemo.api.ApiConstants;
import com.alnoto.nemo.dialog.AlertDialogBuilder;
import com.alnoto.nemo.dialog.LoadingDialog;
import com.alnoto.nemo.ringbox.RingBox;
import com.alnoto.nemo.sdk.AppWallLauncher;
import com.alnoto.nemo.stats.RingtoneStats;
import com.alnoto.nemo.ringtone.AppUtils;
import com.alnoto.nemo.ringtone.PrefKeys;
import com.alnoto.nemo.ringtone.RingtoneUtils;
import com.alnoto.nemo.view.EveCtLoginInforView;
import com.alnoto.nemo.widget.ToastUtil;

import java.io.File;
import java.util.Map;

public class MoreActivity extends EveBaseActivity {

    private TextView incomingRingtoneView;
    private TextView smsRingtoneView;
    private TextView alarmRingtoneView;
    private TextView quitLoginView;
    private TextView approvalView;
    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    private RingtoneChangeReceiver ringtoneReceiver;
    /**
     * Receives an EveCtLoginInforView in onCreate and is always made visible.
     */
    private RelativeLayout userInfoContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleStyle(1);
        setContentView(R.layout.activity_more);
        findViewById(R.id.textAbout).setOnClickListener(clickListener );
        findViewById(R.id.textSuggest).setOnClickListener(clickListener );
        findViewById(R.id.textVersion).setOnClickListener(clickListener );
        findViewById(R.id.textOrderRing).setOnClickListener(clickListener );
        findViewById(R.id.textClearCache).setOnClickListener(clickListener );
        findViewById(R.id.textShare).setOnClickListener(clickListener );
        findViewById(R.id.textOpenMarket).setOnClickListener(clickListener );
        findViewById(R.id.textCreateShortcut).setOnClickListener(clickListener);
        findViewById(R.id.textErWeiMa).setOnClickListener(clickListener);
        incomingRingtoneView =(TextView)findViewById(R.id.incallring);
        incomingRingtoneView.setOnClickListener(clickListener);
        smsRingtoneView =(TextView)findViewById(R.id.msgring);
        smsRingtoneView.setOnClickListener(clickListener);
        alarmRingtoneView =(TextView)findViewById(R.id.alarmring);
        alarmRingtoneView.setOnClickListener(clickListener);

        findViewById(R.id.myring).setOnClickListener(clickListener);

        setTitleText(getString(R.string.tab_more));

        approvalView = (TextView)findViewById(R.id.approval);
        approvalView.setOnClickListener(clickListener);
        quitLoginView = (TextView)findViewById(R.id.more_user_quitLogin);
        quitLoginView.setOnClickListener(clickListener);

        userInfoContainer = (RelativeLayout)findViewById(R.id.rl_more_user_info);
        // For this one distribution channel the shortcut row and the divider line under it are
        // hidden.
        if ("NEMO_MEIZU".equalsIgnoreCase(AppConfig.channel)) {
            findViewById(R.id.textCreateShortcut).setVisibility(View.GONE);
            findViewById(R.id.lineShortcut).setVisibility(View.GONE);
        }

        EveCtLoginInforView userInforView = new EveCtLoginInforView(this, null);
        userInfoContainer.setVisibility(View.VISIBLE);
        userInfoContainer.addView(userInforView);
        setBackVisible(false);

        // The logout and approval rows are shown here when the stored login flag is true;
        // afterwards the receiver shows them and the logout dialog hides them.
        if (prefs.getBoolean(PrefKeys.KEY_LOGIN, false)) {
            quitLoginView.setVisibility(View.VISIBLE);
            approvalView.setVisibility(View.VISIBLE);
        }

        // -1 refreshes all three ringtone labels
        updateRingtoneLabels(-1);

        // PrefKeys.KEY_LOGIN is also used as a broadcast action here. "com.alnoto.nemo.setringtone"
        // is the same action this class sends after a pick.
        ringtoneReceiver = new RingtoneChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PrefKeys.KEY_LOGIN);
        intentFilter.addAction("com.alnoto.nemo.setringtone");
        registerReceiver(ringtoneReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(ringtoneReceiver);
        super.onDestroy();
    }

    /**
     * Skips a null url and also the literal text "null"; otherwise Picasso loads the url
     * asynchronously into the given view.
     */
    public static void loadImage(ImageView iv, String url) {
        if(url == null || url.equals("null"))
            return;

        Picasso.with(AppConfig.getContext())
                .load(url)
                .into(iv);
    }



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * A single listener serves every row and dispatches on the clicked view's id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.textVersion:
					checkUpdate(R.string.online_loading);
					break;
				case R.id.textAbout:
					startActivity(new Intent(MoreActivity.this, EveAboutActivity.class));
					break;
				case R.id.textSuggest:
					startActivity(new Intent(MoreActivity.this, FeedbackActivity.class));
					break;
				case R.id.textOrderRing:
					startActivity(new Intent(MoreActivity.this, EveManagerActivity.class));
					break;
				case R.id.textShare:
					showShareDialog();
					break;
				case R.id.textOpenMarket:
					// startActivity throws when no installed app handles the market: URI, and the
					// catch turns that into a toast.
					try{
					    String appPackage = "market://details?id="+getPackageName();
					    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					    marketIntent.setData(Uri.parse(appPackage));
					    startActivity(marketIntent);
					} catch(Exception e){
					    e.printStackTrace();
					    ToastUtil.makeText(MoreActivity.this,
					            "您的手机上暂时没有安装可以给好评的市场", Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.textCreateShortcut:
				    AppUtils.createShortcut(MoreActivity.this);
					break;
				case R.id.textErWeiMa:
					startActivity(new Intent(MoreActivity.this, EveErWeiMaActivity.class));
					break;
				// Rows map to picker indexes 0 (incoming call), 1 (SMS) and 2 (alarm), matching
				// the label indexes used by updateRingtoneLabels.
				case R.id.incallring:
					openRingtonePicker(0);
					break;
				case R.id.msgring:
					openRingtonePicker(1);
					break;
				case R.id.alarmring:
					openRingtonePicker(2);
					break;
				case R.id.myring:
				{
					Intent intent = new Intent(MoreActivity.this, EveHostMusicActivity.class);
					intent.putExtra("mTitle", getString(R.string.host_music));
					intent.putExtra("mCategory", "nemo_host");
					startActivity(intent);
				}
				break;
				case R.id.approval: {
					Intent intent = new Intent(MoreActivity.this, EveHostMusicActivity.class);
					intent.putExtra("mTitle", getString(R.string.approval_music));
					intent.putExtra("mCategory", "nemo_approval");
					startActivity(intent);
				}
				break;
				case R.id.textClearCache:
                    showClearCacheDialog();
					break;
				case R.id.textAppWall:{
                    AppWallLauncher.open(MoreActivity.this);
					break;
				}
                case R.id.more_user_quitLogin:
                    showQuitLoginDialog();
			}
		}
	};

    /**
     * Chooses two values: tmpDefaultRingtoneType selects which system default URI is preselected
     * and also becomes the request code, while pickerType tells the picker which kind of list to
     * show. Both start out as fallbacks and every case assigns both. The RingtoneUtils type ids
     * use -1 for "not available", and the multi-SIM branches also require ApiConfig.multiSimMode
     * == 1.
     */
    public void openRingtonePicker(int index) {
        int pickerType = RingtoneManager.TYPE_ALARM;
        int tmpDefaultRingtoneType = RingtoneManager.TYPE_NOTIFICATION;
        switch (index) {
            case 0:
                tmpDefaultRingtoneType = RingtoneManager.TYPE_RINGTONE;
                pickerType = RingtoneManager.TYPE_RINGTONE;
                break;
            case 1:
                // SMS row: with ringtoneTypeId known in multi-SIM mode, a ringtone-type list opens
                // preselected on the default for ringtoneTypeId; otherwise a plain notification
                // picker opens.
                if(RingtoneUtils.ringtoneTypeId != -1 && ApiConfig.multiSimMode == 1){
                    tmpDefaultRingtoneType = RingtoneUtils.ringtoneTypeId;
                    pickerType = RingtoneManager.TYPE_RINGTONE;
                }else{
                    tmpDefaultRingtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    pickerType = RingtoneManager.TYPE_NOTIFICATION;
                }
                break;
            case 2:
                // Alarm row, checked in order: the multi-SIM condition gives a notification
                // picker, then a known smsTypeId is used for both values, and only after that
                // comes TYPE_ALARM. For example, ringtoneTypeId = -1 and smsTypeId = -1 reach the
                // last branch and use TYPE_ALARM.
                if(RingtoneUtils.ringtoneTypeId != -1 && ApiConfig.multiSimMode == 1){
                    tmpDefaultRingtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    pickerType = RingtoneManager.TYPE_NOTIFICATION;
                }else if(RingtoneUtils.smsTypeId != -1){
                    tmpDefaultRingtoneType = RingtoneUtils.smsTypeId;
                    pickerType = RingtoneUtils.smsTypeId;
                }else{
                    tmpDefaultRingtoneType = RingtoneManager.TYPE_ALARM;
                    pickerType = RingtoneManager.TYPE_ALARM;
                }
                break;
            // Indexes 3 and 4 are not passed by the click handler shown here; they follow the same
            // order of checking known ids first and falling back to TYPE_ALARM.
            case 3:
                if(RingtoneUtils.notificationTypeId != -1){
                    tmpDefaultRingtoneType = RingtoneUtils.notificationTypeId;
                    pickerType = RingtoneManager.TYPE_NOTIFICATION;
                }else if(RingtoneUtils.smsTypeId != -1 && RingtoneUtils.ringtoneTypeId != -1 && ApiConfig.multiSimMode == 1){
                    tmpDefaultRingtoneType = RingtoneUtils.smsTypeId;
                    pickerType = RingtoneUtils.smsTypeId;
                }else{
                    tmpDefaultRingtoneType = RingtoneManager.TYPE_ALARM;
                    pickerType = RingtoneManager.TYPE_ALARM;
                }
                break;
            case 4:
                if(RingtoneUtils.smsTypeId != -1
                        && RingtoneUtils.ringtoneTypeId != -1
                        && RingtoneUtils.notificationTypeId != -1 && ApiConfig.multiSimMode == 1){
                    tmpDefaultRingtoneType = RingtoneUtils.smsTypeId;
                    pickerType = RingtoneUtils.smsTypeId;
                }else{
                    tmpDefaultRingtoneType = RingtoneManager.TYPE_ALARM;
                    pickerType = RingtoneManager.TYPE_ALARM;
                }
                break;
            default:
                tmpDefaultRingtoneType = RingtoneManager.TYPE_ALARM;
                pickerType = RingtoneManager.TYPE_ALARM;
                break;
        }

        // Reads the current system default for that type so the picker can mark it as selected.
        Uri tmpExitingUri = RingtoneManager.getActualDefaultRingtoneUri(AppConfig.getContext(), tmpDefaultRingtoneType);

        Intent ringtoneIntent = new Intent();
        ringtoneIntent.setClass(this, EveRingToneActivity.class);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, pickerType);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, tmpExitingUri);
        // The standard extras ask for no silent row and no default row; the three custom boolean
        // extras are passed to EveRingToneActivity unchanged.
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        ringtoneIntent.putExtra("com.alnoto.nemo.showonline", false);
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        ringtoneIntent.putExtra("com.alnoto.ringtoneplug.online", false);
        ringtoneIntent.putExtra("com.alnoto.ringtoneplug.local", true);

        // Using the type as request code is what lets onActivityResult treat requestCode as the
        // ringtone type; for example, the incoming-call row comes back with requestCode
        // TYPE_RINGTONE.
        startActivityForResult(ringtoneIntent, tmpDefaultRingtoneType);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            Log.i("MoreActivity", "onActivityResult uri:" + uri + " requestCode:" + requestCode);
			// Request code 100 skips all ringtone handling but still reaches super and the share
			// SDK below.
			if (requestCode != 100) {
                int selType = RingtoneManager.TYPE_RINGTONE;
                try{
                    ContentValues v = new ContentValues(1);
                    String flg = "is_ringtone";
                    // selType is preset to TYPE_ALARM, so the alarm branch only needs to change
                    // the column name. The checks run in order: a code equal to TYPE_RINGTONE or
                    // ringtoneTypeId counts as a ringtone, then notification or smsTypeId counts
                    // as a notification, then alarm. Any other code keeps the "is_ringtone" column
                    // and becomes TYPE_RINGTONE.
                    selType = RingtoneManager.TYPE_ALARM;
                    if((requestCode == RingtoneManager.TYPE_RINGTONE) || (requestCode == RingtoneUtils.ringtoneTypeId))
                    {
                        flg = "is_ringtone";
                        selType = RingtoneManager.TYPE_RINGTONE;
                    }
                    else if((requestCode == RingtoneManager.TYPE_NOTIFICATION) || (requestCode == RingtoneUtils.ringtoneTypeId) || (requestCode == RingtoneUtils.smsTypeId))
                    {
                        flg = "is_notification";
                        selType = RingtoneManager.TYPE_NOTIFICATION;
                    }
                    else if(requestCode == RingtoneManager.TYPE_ALARM)
                    {
                        flg = "is_alarm";
                    }
                    else
                    {
                        selType = RingtoneManager.TYPE_RINGTONE;
                    }

                    v.put(flg, "1");
                    // Marks the picked media row with the chosen flag column set to "1". Any
                    // failure, including a missing uri, is only logged, so the default is still
                    // set below.
                    getContentResolver().update(uri, v, null, null);
                }
                catch(Exception e)
                {
                    Log.e("EveManagerMainActivity", "couldn't set ringtone flag for ringtoneUri " + uri);
                }

                // requestCode is used directly as the RingtoneManager type, which relies on the
                // picker having been started with the type as request code.
                RingtoneManager.setActualDefaultRingtoneUri(this, requestCode, uri);
                RingtoneUtils.notifyTypeChanged(this, selType, RingtoneUtils.getContactRingWrapper(this, uri));

                RingtoneUtils.refreshRingtones(requestCode);

                Intent intent = new Intent("com.alnoto.nemo.setringtone");
                // Only the broadcast copy carries FLAG_RINGBOX. It is added for incoming-call
                // picks while RingBox is enabled, after the system default has already been set
                // with the plain type.
                if (requestCode == RingtoneManager.TYPE_RINGTONE && RingBox.getInstance(MoreActivity.this).isEnabled()) {
                    requestCode = requestCode | RingtoneUtils.FLAG_RINGBOX;
                }

                intent.putExtra("type", requestCode);
                intent.putExtra("uri", uri);
                // This activity's own RingtoneChangeReceiver also receives this broadcast and
                // redraws the matching label.
                sendBroadcast(intent);
			}
		}

		// This runs for every result, including cancelled ones, so the share SDK can finish the
		// authorization started in showShareDialog.
		super.onActivityResult(requestCode, resultCode, data);
        // Forward the result to the share SDK.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}


    /**
     * Index -1 redraws all three labels, and 0, 1 or 2 redraws only the incoming, SMS or alarm
     * label; any other value changes nothing. Each title comes from a static RingtoneUtils song,
     * and the fixed fallback text is used when the song or its title is null.
     */
    public void updateRingtoneLabels(int index) {
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.GRAY);
        AbsoluteSizeSpan abs = new AbsoluteSizeSpan((int)AppConfig.dipToPx(12.0f));

        String incomingStr = "默认铃声";
        if(index == -1
                || index == 0){
            if(RingtoneUtils.ringtoneSong != null) {
                incomingStr = RingtoneUtils.ringtoneSong.title;
            }

            if(incomingStr == null) {
                incomingStr = "默认铃声";
            }
            String ringtoneLabel = getResources().getString(R.string.incoming_ringtone)+ "  " + incomingStr;
            SpannableString msp = new SpannableString(ringtoneLabel);
            // The title is the tail of the label, so the spans cover only the title. For example,
            // a 4-character prefix plus two spaces plus "Rain" gives length 10 and start 6, so the
            // span runs from 6 to 10.
            int start = ringtoneLabel.length() - incomingStr.length();
            // The gray color and the 12-dip size apply to the title only, leaving the prefix in
            // the view's own style.
            msp.setSpan(fcs, start, ringtoneLabel.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            msp.setSpan(abs, start, ringtoneLabel.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            incomingRingtoneView.setText(msp);
        }

        if(index == -1
                || index == 1){
            incomingStr = "默认铃声";
            if(RingtoneUtils.notificationSong != null) {
                incomingStr = RingtoneUtils.notificationSong.title;
            }

            if(incomingStr == null) {
                incomingStr = "默认铃声";
            }
            String ringtoneLabel = getResources().getString(R.string.sms_ringtone) + "  " + incomingStr;
            SpannableString msp = new SpannableString(ringtoneLabel);
            int start = ringtoneLabel.length() - incomingStr.length();
            msp.setSpan(fcs, start, ringtoneLabel.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            msp.setSpan(abs, start, ringtoneLabel.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            smsRingtoneView.setText(msp);
        }
        if(index == -1
                || index == 2){
            incomingStr = "默认铃声";
            if(RingtoneUtils.alarmSong != null) {
                incomingStr = RingtoneUtils.alarmSong.title;
            }

            if(incomingStr == null) {
                incomingStr = "默认铃声";
            }
            String ringtoneLabel = getResources().getString(R.string.alarm_ringtone)+ "  " + incomingStr;
            SpannableString msp = new SpannableString(ringtoneLabel);
            int start = ringtoneLabel.length() - incomingStr.length();
            msp.setSpan(fcs, start, ringtoneLabel.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            msp.setSpan(abs, start, ringtoneLabel.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            alarmRingtoneView.setText(msp);
        }
    }

    private void back() {

    }

    class RingtoneChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("MoreActivity","intent.getAction() : " + intent.getAction());
            // Login shows the logout and approval rows; only the logout confirmation hides them
            // again.
            if(PrefKeys.KEY_LOGIN.equals(intent.getAction())){
                quitLoginView.setVisibility(View.VISIBLE);
                approvalView.setVisibility(View.VISIBLE);
            }
            else if (intent.getAction().equals("com.alnoto.nemo.setringtone")) {
                // A missing type defaults to TYPE_RINGTONE. Any type other than the three standard
                // ones, such as one carrying an added flag bit, leaves index at -1, so all labels
                // are redrawn.
                int type = intent.getIntExtra("type", RingtoneManager.TYPE_RINGTONE);
                int index = -1;
                if (type == RingtoneManager.TYPE_RINGTONE) {
                    index = 0;
                } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
                    index = 1;
                } else if (type == RingtoneManager.TYPE_ALARM) {
                    index = 2;
                }
                Log.i("MoreActivity","type : "+type);
                updateRingtoneLabels(index);
            }
        }
    }

    /**
     * Runs behind a loading dialog. Deletes the temp, image and music cache dirs, the external
     * cache dir when there is one, and the app-wall apk folder on external storage.
     */
    private class ClearCacheTask extends LoadingDialog<Void, Void, Boolean> {

        /**
         * Used both for the external cache dir lookup and as the toast context.
         */
        private Activity activity;

        public ClearCacheTask(Activity activity) {
            super(activity, R.string.clearing_cache, 0);
            this.activity = activity;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            AppUtils.deleteDir(ApiConstants.tempDir);
            AppUtils.deleteDir(ApiConstants.imageCacheDir);
            AppUtils.deleteDir(ApiConstants.musicCacheDir);
            // Null while external storage is unmounted.
            File externalCacheDir = activity.getExternalCacheDir();
            if (externalCacheDir != null) {
                AppUtils.deleteDir(externalCacheDir.getAbsolutePath());
            }
            AppUtils.deleteDir(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/mine/appwall/apk");
            // Returns true unconditionally, so onResult shows the toast every time the deletions
            // run to completion.
            return true;
        }

        @Override
        public void onResult(Boolean result) {
            if(result){
                ToastUtil.makeTextRes(activity, R.string.cache_cleared, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reached only through the confirmation dialog in showClearCacheDialog.
     */
    private void clearCache() {
        new ClearCacheTask(this).execute();
    }

    private void showQuitLoginDialog(){
        showConfirmDialog(getString(R.string.quitlogin), getString(R.string.quitlogin_confirmed),
                "确定", new EveBaseActivity.ConfirmCallback() {

            @Override
            public void onConfirm() {
                // The rows are hidden at once, then the login flag, user object, id, name and
                // token are cleared and the logged-out flag is set. A single commit follows, and
                // the logout broadcast is sent only after it.
                quitLoginView.setVisibility(View.GONE);
                approvalView.setVisibility(View.GONE);
                prefs.putBoolean(PrefKeys.KEY_LOGIN, false);
                prefs.putBoolean(PrefKeys.KEY_LOGGED_OUT, true);
                prefs.putObject("CheckUserInfo", null);
                prefs.putString(PrefKeys.KEY_USER_ID, null);
                prefs.putString(PrefKeys.KEY_USER_NAME, null);
                prefs.putString(PrefKeys.KEY_USER_TOKEN, null);
                prefs.commit();
                Intent intent = new Intent(PrefKeys.ACTION_LOGOUT);
                sendBroadcast(intent);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void showClearCacheDialog(){
        showConfirmDialog(getString(R.string.menu_clear_cache), getString(R.string.clear_cache_confirmed),
                "确定", new EveBaseActivity.ConfirmCallback() {

                    @Override
                    public void onConfirm() {
                        clearCache();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Shared between the share dialog's click listener and its asynchronous callbacks; each tap
     * overwrites both, so the callbacks use the values from the most recent tap. Both stay null
     * until a platform is tapped.
     */
    SHARE_MEDIA shareMedia = null;
    String sharePlatform = null;

    public void showShareDialog() {
        AlertDialogBuilder builder = new  AlertDialogBuilder(this);
        View contentView = getLayoutInflater().inflate(R.layout.share_to, null);
        builder.setView(contentView);
        builder.setTitle(R.string.option_item_share_title);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.sina_weibo) {
                    sharePlatform = "weibo";
                    shareMedia = SHARE_MEDIA.SINA;
                } else if (id == R.id.wechat) {
                    sharePlatform = "wechat";
                    shareMedia = SHARE_MEDIA.WEIXIN;
                } else if (id == R.id.wechat_timeline) {
                    shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
                    sharePlatform = "wechat_timeline";
                } else if (id == R.id.qZone) {
                    shareMedia = SHARE_MEDIA.QZONE;
                    sharePlatform = "qqzone";
                } else if (id == R.id.qqFriend) {
                    shareMedia = SHARE_MEDIA.QQ;
                    sharePlatform = "qqfriend";
                }

                // The platform name chosen above is logged as a stats event before authorization
                // starts.
                RingtoneStats.onEvent(MoreActivity.this, sharePlatform,"", "", "");
                UMShareAPI umShareAPI = UMShareAPI.get(MoreActivity.this);
                // Created on the main thread during the click, so refreshRunnable, when posted
                // from the worker thread, hides the progress on the main thread.
                final Handler handler = new Handler();
                final Runnable refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                };

                // Sharing proceeds only from onComplete, after platform authorization succeeds; an
                // error or a cancel only shows a toast.
                umShareAPI.getPlatformInfo(MoreActivity.this, shareMedia, new UMAuthListener() {

                    @Override
                    public void onStart(SHARE_MEDIA platform) {


                    }

                    @Override
                    public void onError(SHARE_MEDIA platform, int action, Throwable t) {

                        Toast.makeText(getApplicationContext(), "授权失败", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                        // Progress is shown on the main thread, and the worker posts the hide
                        // before it opens the share screen or calls AppUtils.shareTo.
                        showProgress(true);
                        new Thread(){
                            public void run() {
                                String appName = getString(R.string.nemo_name);
                                // The guide text has every ">" removed and is trimmed before being
                                // used as share text.
                                String guide = getString(R.string.guide_action).replace(">", "").trim();

                                handler.post(refreshRunnable);
                                // The SINA choice opens ShareMessageActivity with a prefilled
                                // message and the platform name; every other platform passes only
                                // the guide text to AppUtils.shareTo.
                                if (shareMedia == SHARE_MEDIA.SINA) {
                                    Intent intent = new Intent(MoreActivity.this, ShareMessageActivity.class);
                                    intent.putExtra("msg", "分享#应用#" + appName + "，" + guide + " (来自@示例应用工作室);");
                                    intent.putExtra(ShareMessageActivity.EXTRA_TYPE, ShareMessageActivity.TYPE_SHARE_APP);
                                    intent.putExtra("platform", sharePlatform);
                                    startActivity(intent);
                                } else {
                                    AppUtils.shareTo(MoreActivity.this, shareMedia, guide);
                                }

                               super.run();
                            }
                        }.start();
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform, int action) {

                        Toast.makeText(getApplicationContext(), "取消授权", Toast.LENGTH_LONG).show();
                    }

                });

            }
        };

        // Only these five ids get the listener, so every tap sets both shareMedia and
        // sharePlatform.
        contentView.findViewById(R.id.sina_weibo)
                .setOnClickListener(listener);
        contentView.findViewById(R.id.wechat_timeline)
                .setOnClickListener(listener);
        contentView.findViewById(R.id.wechat)
                .setOnClickListener(listener);
        contentView.findViewById(R.id.qZone)
                .setOnClickListener(listener);
        contentView.findViewById(R.id.qqFriend)
                .setOnClickListener(listener);
        builder.show();
    }
}
