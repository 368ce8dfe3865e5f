/*
 * Builds a server path from the category extra and the signed-in user's token, then fetches it
 * behind a loading dialog. Each item's title and artist become a row of a two-line list. The empty
 * view doubles as the status text: it says the load failed when the request returned null, and
 * that the list is empty otherwise.
 */
package com.alnoto.nemo.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.ApiConfig;
import com.alnoto.nemo.dialog.LoadingDialog;
import com.alnoto.nemo.util.UserManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One of the signed-in user's ring lists from the app's server. Extras: "mTitle", the screen's
 * title, and "mCategory", the list ("nemo_host": the user's rings, "nemo_approval": the rings the
 * user approved of).
 */
public class EveHostMusicActivity extends EveBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getIntent().getStringExtra("mTitle"));
        setContentView(R.layout.eve_host_music);
        final ListView listView = (ListView) findViewById(R.id.host_list);
        final TextView emptyView = (TextView) findViewById(R.id.host_empty);
        listView.setEmptyView(emptyView);
        // Only the token is URL-encoded; the category goes in as given, for example
        // category=nemo_host, and a missing extra becomes the text null.
        final String path = "user/rings?category=" + getIntent().getStringExtra("mCategory")
                + "&token=" + Uri.encode(new UserManager(this).getToken());
        new LoadingDialog<Void, Void, JSONObject>(this, R.string.online_loading, 0) {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return ApiConfig.request(path);
            }

            @Override
            public void onResult(JSONObject answer) {
                ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                // A null answer, or one without items, leaves rows empty, so the empty view shows.
                JSONArray items = answer == null ? null : answer.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    Map<String, String> row = new HashMap<String, String>();
                    // optString gives an empty string for a missing field, so a row never holds
                    // null.
                    row.put("title", items.optJSONObject(i).optString("title"));
                    row.put("artist", items.optJSONObject(i).optString("artist"));
                    rows.add(row);
                }
                listView.setAdapter(new SimpleAdapter(activity, rows, R.layout.eve_online_ring_item,
                        new String[] { "title", "artist" }, new int[] { R.id.ring_title, R.id.ring_artist }));
                // The empty view only shows when rows is empty, so the text chosen here matters
                // only in that case.
                emptyView.setText(answer == null ? R.string.load_failed : R.string.list_empty);
            }
        }.execute();
    }
}
