/*
 * Fills an editable text box from the msg extra and maps the platform extra's name to a share
 * target. On send, it passes the edited text to AppUtils.shareTo and closes. Only the app-sharing
 * type changes the title.
 */
package com.alnoto.nemo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alnoto.nemo.R;
import com.alnoto.nemo.ringtone.AppUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * The message to share, for the user to edit before it goes out. Extras: "msg", the text;
 * "platform", where it goes (weibo, wechat, wechat_timeline, qqzone, qqfriend); EXTRA_TYPE, what
 * is shared.
 */
public class ShareMessageActivity extends EveBaseActivity {
    public static final String EXTRA_TYPE = "type";
    public static final int TYPE_SHARE_APP = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra(EXTRA_TYPE, 0) == TYPE_SHARE_APP) {
            setTitleText(getString(R.string.share_app));
        }
        setContentView(R.layout.share_message);
        final EditText message = (EditText) findViewById(R.id.share_message);
        message.setText(getIntent().getStringExtra("msg"));
        String name = getIntent().getStringExtra("platform");
        // Matching is exact and case-sensitive: weibo, a missing extra and any unknown name all
        // fall to SINA.
        final SHARE_MEDIA platform = "wechat".equals(name) ? SHARE_MEDIA.WEIXIN
                : "wechat_timeline".equals(name) ? SHARE_MEDIA.WEIXIN_CIRCLE
                : "qqzone".equals(name) ? SHARE_MEDIA.QZONE
                : "qqfriend".equals(name) ? SHARE_MEDIA.QQ : SHARE_MEDIA.SINA;
        findViewById(R.id.share_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at tap time so that the user's edits are what goes out.
                AppUtils.shareTo(ShareMessageActivity.this, platform, message.getText().toString());
                finish();
            }
        });
    }
}
