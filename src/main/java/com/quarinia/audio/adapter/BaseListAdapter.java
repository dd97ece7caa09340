/*
 * Generic RecyclerView adapter base that holds a list of items, a selected position and a
 * selection listener for subclasses to bind. A null list counts as empty in every method, and
 * getItemId defers to the subclass's getStableId.
 */
package com.quarinia.audio.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.quarinia.audio.util.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<VH extends RecyclerView.ViewHolder, T>
		extends RecyclerView.Adapter<VH> {

	/**
	 * Held by reference, not copied; may be null until getItems creates an empty list.
	 */
	private List<T> items;

	private OnItemSelectedListener<T> itemListener;

	private int selectedPosition;

	public BaseListAdapter(Context context) {
		this(context, null, null);
	}

	public BaseListAdapter(Context context, List<T> items, OnItemSelectedListener<T> itemListener) {
		this.itemListener = itemListener;
		this.items = items;
	}

	public List<T> getItems() {
		if (items == null) {
			items = new ArrayList<T>();
		}
		return items;
	}

	public void setItems(List<T> items) {
		setItems(items, false);
	}

	public abstract long getStableId(int position);

	/**
	 * Without notify the view is not refreshed, so the caller must notify the adapter itself
	 * before the new data shows.
	 */
	public void setItems(List<T> items, boolean notify) {
		this.items = items;
		if (notify)
			notifyDataSetChanged();
	}

	public void removeItem(T item) {
		// Removes the first element equal to item, and the view is refreshed even when nothing
		// matched.
		getItems().remove(item);
		notifyDataSetChanged();
	}

	public int getSelectedPosition() {
		Logger.debug(getClass().getSimpleName(), "getSelected: " + selectedPosition);
		return selectedPosition;
	}

	public void setSelectedPosition(int selectedPosition) {
		// selectionChanged is only logged; the whole list is rebound on every call, even when the
		// position is unchanged, and the position is 0 before the first call.
		boolean selectionChanged = selectedPosition != this.selectedPosition;

		this.selectedPosition = selectedPosition;

		Logger.debug(getClass().getSimpleName(), "setSelected: " + this.selectedPosition + ", change: " + selectionChanged);
		notifyDataSetChanged();
	}

	public OnItemSelectedListener<T> getItemListener() {
		return itemListener;
	}

	public void setItemListener(OnItemSelectedListener<T> itemListener) {
		this.itemListener = itemListener;
	}

	public interface OnItemSelectedListener<IT> {
		void onPositionSelected(int position);
	}


	@Override
	public int getItemCount() {
		return (items != null) ? items.size() : 0;
	}

	public boolean isEmpty() {
		return getItemCount() == 0;
	}

	public T getItem(int position) {
		// Out-of-range positions such as -1, and a null list, give null instead of throwing.
		if (items != null && position >= 0 && position < items.size()) {
			return items.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return getStableId(position);
	}
}
