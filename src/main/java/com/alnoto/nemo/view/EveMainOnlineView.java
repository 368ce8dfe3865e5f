/*
 * A list of the server's online rings, with paging and tap-to-play. The constructor binds to the
 * music service and loads the first page. PageTask fetches one page of the current category query,
 * the adapter asks for the next page when its last row is drawn, and a tap toggles playback
 * through RingtoneUtils.musicService. The owner must call destroy, because that is where the
 * binding made at construction is released.
 */
package com.alnoto.nemo.view;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringtone.Logger;
import com.alnoto.nemo.ringtone.RingtoneUtils;

import java.util.ArrayList;

/**
 * The online tab's list: the server's online rings page by page, a tap plays or stops a ring.
 */
public class EveMainOnlineView extends LinearLayout implements AdapterView.OnItemClickListener {
    private static final String TAG = "EveMainOnlineView";

    /**
     * The adapter's data. It changes only on the main thread, in getOnlineMusicList and in
     * PageTask.onPostExecute.
     */
    final ArrayList<RingWrapper> rings = new ArrayList<RingWrapper>();
    final ListView listView;
    final TextView retryText;
    final RingAdapter adapter = new RingAdapter();
    EveCategoryEntry category;
    /**
     * True while a PageTask runs. loadPage ignores calls during that time, which stops getView
     * from requesting the same page twice.
     */
    boolean loading;
    private RingtoneUtils.ServiceToken serviceToken;

    public EveMainOnlineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.eve_main_online_view, this);
        listView = (ListView) findViewById(R.id.online_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        retryText = (TextView) findViewById(R.id.online_retry);
        retryText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getOnlineMusicList();
            }
        });
        // The context is cast to Activity, so this view must be inflated with an Activity context.
        serviceToken = RingtoneUtils.bindToService((Activity) context);
        getOnlineMusicList();
    }

    /** Loads the online list from its first page. */
    public void getOnlineMusicList() {
        // A fresh query object each time lets a PageTask tell whether it still belongs to the list
        // on screen.
        category = new EveCategoryEntry();
        category.setChannel("nemo_online");
        category.setType("category");
        rings.clear();
        loadPage();
    }

    void loadPage() {
        if (loading) {
            return;
        }
        loading = true;
        retryText.setVisibility(GONE);
        new PageTask(category).execute();
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void destroy() {
        RingtoneUtils.unbindFromService(serviceToken);
        serviceToken = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RingWrapper song = rings.get(position);
        // A tap before the service is bound is ignored.
        if (RingtoneUtils.musicService == null) {
            return;
        }
        try {
            // Tapping the playing ring stops it. Tapping another ring stops the current one, sets
            // the new ring and plays it.
            if (RingtoneUtils.getCurrentSongId() == song.id) {
                RingtoneUtils.musicService.stop();
            } else {
                RingtoneUtils.musicService.stop();
                RingtoneUtils.musicService.setRing(song);
                RingtoneUtils.musicService.play();
            }
        } catch (RemoteException e) {
            Logger.e(TAG, "play failed: " + e);
        }
        // Redraws the list so the activated row follows the new current song.
        refresh();
    }

    class PageTask extends AsyncTask<Void, Void, ArrayList<EveCategoryEntry>> {
        final EveCategoryEntry query;

        PageTask(EveCategoryEntry query) {
            this.query = query;
        }

        @Override
        protected ArrayList<EveCategoryEntry> doInBackground(Void... params) {
            return query.queryPage();
        }

        @Override
        protected void onPostExecute(ArrayList<EveCategoryEntry> entries) {
            // loading is cleared even for a stale or failed page, so later loads are not blocked.
            loading = false;
            // A later reload replaced the query: this page is stale.
            if (query != category) {
                return;
            }
            if (entries == null) {
                // A failed page shows the retry text. Tapping it reloads from the first page
                // through getOnlineMusicList.
                retryText.setVisibility(VISIBLE);
                return;
            }
            for (EveCategoryEntry entry : entries) {
                rings.add(new RingWrapper(entry));
            }
            // The page counter advances only after a page has been added, so a failed page is
            // requested again by the next load of the same query.
            query.page++;
            refresh();
        }
    }

    class RingAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rings.size();
        }

        @Override
        public Object getItem(int position) {
            return rings.get(position);
        }

        @Override
        public long getItemId(int position) {
            return rings.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : inflate(getContext(), R.layout.eve_online_ring_item, null);
            RingWrapper song = rings.get(position);
            ((TextView) row.findViewById(R.id.ring_title)).setText(song.title);
            ((TextView) row.findViewById(R.id.ring_artist)).setText(song.artist);
            // The row of the playing ring is marked activated; refresh redraws the list after each
            // tap so the mark stays current.
            row.setActivated(RingtoneUtils.getCurrentSongId() == song.id);
            // The last row asks for the next page while the server has more.
            if (position == rings.size() - 1 && category.hasMore()) {
                loadPage();
            }
            return row;
        }
    }
}
