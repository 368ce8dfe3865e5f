/*
 * Feeds an expandable list from parallel lists of group titles and ring lists. Callers fill them
 * with addGroup, empty them with clearGroups, and then call refresh to redraw and re-expand every
 * group. Each child row sets its buttons from three facts: whether it is the loading or more
 * placeholder, whether it sits in the manager view's mine group, and whether the ring is owned.
 * Button taps go to the AdapterListener, which must be set before rows can be tapped and is null
 * again after release.
 */
package com.alnoto.nemo.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.media.RingWrapper;
import com.alnoto.nemo.ringtone.RingtoneUtils;
import com.alnoto.nemo.view.EveCRBTManagerView;

import java.util.ArrayList;

/**
 * The ring-back-tone manager's list: titled groups of rings. Rows of the manager's "mine" group
 * can be deleted or given; other rows can be ordered (unless owned) or given. The placeholder row
 * (type 1, no ring code) reads "loading" or "more".
 */
public class RingListAdapter extends BaseExpandableListAdapter {
    private final Activity activity;
    private final ArrayList<String> titles = new ArrayList<String>();
    /**
     * Raw lists of RingWrapper: index i holds the rings under titles at index i, and a null list
     * counts as an empty group.
     */
    private final ArrayList<ArrayList> groups = new ArrayList<ArrayList>();
    private AdapterListener listener;
    private EveCRBTManagerView managerView;
    private ExpandableListView listView;

    public RingListAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setAdapterListener(AdapterListener listener) {
        this.listener = listener;
    }

    public void setManagerView(EveCRBTManagerView managerView) {
        this.managerView = managerView;
    }

    /**
     * The list is stored as is, so later changes to it show on the next refresh.
     */
    public void addGroup(String title, ArrayList list) {
        titles.add(title);
        groups.add(list);
    }

    public void clearGroups() {
        titles.clear();
        groups.clear();
    }

    /** The list this adapter fills; refresh keeps its groups expanded. */
    public void attachListView(ExpandableListView listView) {
        this.listView = listView;
    }

    public void refresh() {
        notifyDataSetChanged();
        // Without this loop, newly added groups would show collapsed, since the list starts every
        // group collapsed.
        for (int i = 0; listView != null && i < groups.size(); i++) {
            listView.expandGroup(i);
        }
    }

    /** Lets go of the groups, the list and the listener when the screen closes. */
    public void release() {
        clearGroups();
        // The list is notified after clearing so it stops showing the dropped rows before the list
        // and the listener are let go.
        notifyDataSetChanged();
        listView = null;
        listener = null;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList list = groups.get(groupPosition);
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return titles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child must be a RingWrapper, placeholders included, because its id becomes the
        // child id.
        return ((RingWrapper) getChild(groupPosition, childPosition)).id;
    }

    @Override
    public boolean hasStableIds() {
        // Ids aren't stable: group ids are positions, and child ids come from whatever rings the
        // groups hold now.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is; the platform layout inflated otherwise has a
        // TextView as its root.
        TextView title = (TextView) (convertView != null ? convertView
                : activity.getLayoutInflater().inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
        title.setText(titles.get(groupPosition));
        return title;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.item_crbt_ring, parent, false);
        final RingWrapper song = (RingWrapper) getChild(groupPosition, childPosition);
        // A placeholder is a type 1 ring with no ring code. A subtitle of more picks the more
        // text; anything else picks the loading text.
        boolean placeholder = song.type == 1 && song.ringCode == null;
        // The group at the manager view's mineGroupIndex holds the user's own rings; without a
        // manager view, no group counts as mine.
        boolean mine = managerView != null && groupPosition == managerView.mineGroupIndex;
        TextView title = (TextView) row.findViewById(R.id.ring_title);
        title.setText(!placeholder ? song.title
                : activity.getString("more".equals(song.subtitle) ? R.string.crbt_more : R.string.crbt_loading));
        ((TextView) row.findViewById(R.id.ring_artist)).setText(placeholder ? null : song.artist);
        // The row is marked activated when the ring's id matches RingtoneUtils' current song id;
        // placeholders never are.
        row.setActivated(!placeholder && RingtoneUtils.getCurrentSongId() == song.id);
        row.findViewById(R.id.crbt_owned).setVisibility(!placeholder && !mine && song.owned ? View.VISIBLE : View.GONE);
        // For example, a ring outside mine that isn't owned shows order and gift. If owned, it
        // shows only gift plus the owned badge. A ring in mine shows delete and gift, and a
        // placeholder shows none.
        button(row, R.id.btn_crbt_order, !placeholder && !mine && !song.owned, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOrder(song);
            }
        });
        button(row, R.id.btn_crbt_delete, !placeholder && mine, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete(song);
            }
        });
        button(row, R.id.btn_crbt_gift, !placeholder, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGift(song);
            }
        });
        return row;
    }

    private static void button(View row, int id, boolean shown, View.OnClickListener onClick) {
        View button = row.findViewById(id);
        // Visibility and listener are both reset every time because rows are recycled and a reused
        // row would otherwise keep the previous ring's buttons.
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        button.setOnClickListener(onClick);
    }
}
