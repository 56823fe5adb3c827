package com.tortalix.football.listener;

import android.view.View;
import android.view.ViewGroup;

import com.tortalix.football.common.ObjectAdapterList;

/**
 * Callbacks for an ObjectAdapterList; each receives the adapter so one listener can serve several
 * lists and tell them apart.
 */
public interface IAdapterObjectList {
    public abstract int onAdapterViewTypeCount(ObjectAdapterList paramObjectAdapterList);

    public abstract int onAdapterItemViewType(int paramInt, ObjectAdapterList paramObjectAdapterList);

    public abstract View onItemChanged(int paramInt, View paramView,
                                       ViewGroup paramViewGroup, ObjectAdapterList paramObjectAdapterList);

    public abstract long onAdapterItemId(int paramInt, ObjectAdapterList paramObjectAdapterList);
}
