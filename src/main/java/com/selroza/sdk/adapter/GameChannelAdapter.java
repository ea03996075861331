/*
 * Renders the pay channels as a plain list, one row per ChannelMessage, showing its name and a
 * selected or unselected mark. The adapter keeps its own selected index. setSelectedPosition
 * changes that index and redraws, so callers move the mark through it rather than by touching
 * rows.
 */
package com.selroza.sdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selroza.sdk.domain.ChannelMessage;
import com.selroza.sdk.util.MResource;

import java.util.List;

/**
 * The pay channel list; the selected row shows the selected mark.
 */
public class GameChannelAdapter extends BaseAdapter {
    private final Context context;
    private final List<ChannelMessage> channels;
    /**
     * Starts at 0, so the first channel is marked until a caller picks another; an index outside
     * the list marks no row.
     */
    private int selectedPosition = 0;

    public GameChannelAdapter(Context context, List<ChannelMessage> channels) {
        this.context = context;
        this.channels = channels;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Redraws every row, so the old mark clears and the new one appears.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "ttw_item_channel"), parent, false);
        }
        TextView name = convertView.findViewById(MResource.getIdByName(context, "id", "tv_channel_name"));
        ImageView select = convertView.findViewById(MResource.getIdByName(context, "id", "iv_channel_select"));
        name.setText(channels.get(position).name);
        select.setImageResource(MResource.getIdByName(context, "drawable",
                position == selectedPosition ? "aiqu_selected" : "aiqu_unselected"));
        return convertView;
    }
}
