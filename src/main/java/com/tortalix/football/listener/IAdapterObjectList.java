/*
 * Callbacks for a list adapter: how many view types there are, each position's view type, the row
 * view for a position (reusing convertView), and its item id.
 */
package com.tortalix.football.listener;

import android.view.View;
import android.view.ViewGroup;

import com.tortalix.football.common.ObjectAdapterList;

public interface IAdapterObjectList {
    public int onAdapterViewTypeCount(ObjectAdapterList adapter);

    public int onAdapterItemViewType(int position, ObjectAdapterList adapter);

    public View onItemChanged(int position, View convertView,
                              ViewGroup parent, ObjectAdapterList adapter);

    public long onAdapterItemId(int position, ObjectAdapterList adapter);
}
