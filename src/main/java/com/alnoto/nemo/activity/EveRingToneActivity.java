/*
 * Acts as a ringtone picker. It maps the requested RingtoneManager type to the media store's
 * ringtone, alarm or notification flag column. It lists the matching sounds from internal then
 * external storage, sorted by title, and keeps a parallel list of content URIs. The existing-URI
 * extra is matched against that list to check a row, and a tap returns the URI at the tapped
 * position.
 */
package com.alnoto.nemo.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringtone.RingtoneUtils;

import java.util.ArrayList;

/**
 * Picks a local ringtone: the media store's sounds of RingtoneManager.EXTRA_RINGTONE_TYPE, the one
 * of EXTRA_RINGTONE_EXISTING_URI checked; a tap returns RESULT_OK with EXTRA_RINGTONE_PICKED_URI.
 */
public class EveRingToneActivity extends EveBaseActivity implements AdapterView.OnItemClickListener {
    /**
     * This list is in the same order as the adapter's titles, so one list position indexes both.
     */
    private final ArrayList<Uri> uris = new ArrayList<Uri>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // TYPE_RINGTONE is used when the extra is missing. Any type other than ringtone or alarm
        // falls to the notification column.
        String flag = type == RingtoneManager.TYPE_RINGTONE ? RingtoneUtils.KEY_IS_RINGTONE
                : type == RingtoneManager.TYPE_ALARM ? RingtoneUtils.KEY_IS_ALARM : RingtoneUtils.KEY_IS_NOTIFICATION;
        ArrayList<String> titles = new ArrayList<String>();
        for (Uri volume : new Uri[] { MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI }) {
            // The selection keeps rows whose flag column is nonzero. Each id builds its URI under
            // its own volume: for example, id 42 from external storage becomes the external
            // content URI with 42 appended.
            for (RingWrapper ring : RingtoneUtils.getSongsFromMediaStore(this, flag + " != 0", null, MediaStore.Audio.Media.TITLE, volume)) {
                titles.add(ring.title);
                uris.add(ContentUris.withAppendedId(volume, ring.mediaStoreId));
            }
        }
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, titles));
        // indexOf compares with Uri.equals, so the existing URI must match in form. A missing
        // extra gives -1, and then no row is checked.
        int existing = uris.indexOf(getIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        if (existing >= 0) {
            list.setItemChecked(existing, true);
        }
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uris.get(position)));
        finish();
    }
}
