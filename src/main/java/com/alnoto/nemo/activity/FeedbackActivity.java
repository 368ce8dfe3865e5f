/*
 * Reads the trimmed feedback and contact fields when send is tapped and posts them as a form to
 * the server's feedback path, behind a loading dialog. Empty feedback text is refused with a toast
 * before any request, while the contact may be empty. The screen closes only once the server has
 * answered.
 */
package com.alnoto.nemo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.ApiConfig;
import com.alnoto.nemo.dialog.LoadingDialog;
import com.alnoto.nemo.widget.ToastUtil;

import org.json.JSONObject;

/**
 * Feedback: the user's text and, optionally, a way to reach them, sent to the app's server.
 */
public class FeedbackActivity extends EveBaseActivity {
    private EditText textView;
    private EditText contactView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.more_feedback));
        setContentView(R.layout.eve_feedback);
        textView = (EditText) findViewById(R.id.feedback_text);
        contactView = (EditText) findViewById(R.id.feedback_contact);
        findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(textView.getText().toString().trim(), contactView.getText().toString().trim());
            }
        });
    }

    private void send(final String text, final String contact) {
        // The check runs after trimming, so text of spaces alone counts as empty.
        if (text.length() == 0) {
            ToastUtil.makeTextRes(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        new LoadingDialog<Void, Void, JSONObject>(this, R.string.feedback_sending, 0) {
            @Override
            protected JSONObject doInBackground(Void... params) {
                // Form values make this a POST; an empty contact is sent as an empty value.
                return ApiConfig.request("feedback", "text", text, "contact", contact);
            }

            @Override
            public void onResult(JSONObject answer) {
                // A null answer means the server couldn't be reached. The screen stays open with
                // the text kept for another try.
                if (answer == null) {
                    ToastUtil.makeTextRes(activity, R.string.feedback_failed, Toast.LENGTH_SHORT).show();
                } else {
                    ToastUtil.makeTextRes(activity, R.string.feedback_sent, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }.execute();
    }
}
