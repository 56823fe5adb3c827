/*
 * A BaseAdapter over a list of objects that it holds, while row ids, view types, the type count
 * and the row views all come from the IAdapterObjectList given at construction. Each callback
 * receives this adapter, so it can read the rows. Adding or removing items does not notify the
 * list; the view only sees the change after notifyDataSetChanged.
 */
package com.tortalix.football.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.tortalix.football.listener.IAdapterObjectList;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over plain objects: every question about a row is handed to its IAdapterObjectList.
 */
public class ObjectAdapterList extends BaseAdapter {
	private final IAdapterObjectList mListener;
	private final List<Object> mDataList = new ArrayList<Object>();

	/**
	 * The list view argument is not stored.
	 */
	public ObjectAdapterList(IAdapterObjectList listener, ListView listView) {
		mListener = listener;
	}

	public void addItem(Object item) {
		mDataList.add(item);
	}

	public void removeItem(int position) {
		// Removes by index; an index out of range throws.
		mDataList.remove(position);
	}

	public void removeAll() {
		mDataList.clear();
	}

	/**
	 * Returns the live list, not a copy, so changes made through it change the rows.
	 */
	public List<Object> getDataList() {
		return mDataList;
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mListener.onAdapterItemId(position, this);
	}

	@Override
	public int getItemViewType(int position) {
		return mListener.onAdapterItemViewType(position, this);
	}

	@Override
	public int getViewTypeCount() {
		return mListener.onAdapterViewTypeCount(this);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mListener.onItemChanged(position, convertView, parent, this);
	}
}
