/*
 * Supplies RecyclerView rows of two view types that alternate by position, and reports a row count
 * taken from the items array. The type's ordinal is the int that RecyclerView passes back into
 * onCreateViewHolder, and onBindViewHolder tells the two holder classes apart with instanceof.
 */
package com.alnoto.nemo.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TypedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    public enum ItemType {
        ITEM_TYPE_IMAGE,
        ITEM_TYPE_TEXT
    }

    private final Context context;
    private final LayoutInflater inflater;
    private String[] items;

    public TypedListAdapter(Context context) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        if (viewType == ItemType.ITEM_TYPE_IMAGE.ordinal()) {
            return null;
        } else {
            return null;
        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ImageViewHolder) {
        } else if (holder instanceof TextViewHolder) {
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position parity alone chooses the type: positions 0 and 2 give image, 1 and 3 give text,
        // whatever the item holds.
        boolean isImageType = position % 2 == 0;
        return (isImageType ? ItemType.ITEM_TYPE_IMAGE : ItemType.ITEM_TYPE_TEXT).ordinal();
    }

    @Override
    public int getItemCount() {
        // A null array counts as an empty list, so RecyclerView asks for no rows.
        return (this.items == null) ? 0 : this.items.length;
    }


    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder {
        TextViewHolder(View itemView) {
            super(itemView);
        }
    }
}
