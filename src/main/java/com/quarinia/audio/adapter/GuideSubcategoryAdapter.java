/*
 * Flat RecyclerView adapter that shows every child of every group in a GuideSource as one list,
 * using the same subcategory row layout as the expandable adapter. Groups themselves get no row.
 * Each bind maps the flat position back to a group and child with findPosition, and taps report
 * that pair to the shared ChildClickListener.
 */
package com.quarinia.audio.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quarinia.audio.content.b.GuideSource;
import com.quarinia.audio.content.b.GuideSource.ChildItem;
import com.quarinia.audio.content.b.GuideSource.GroupItem;
import com.quarinia.audio.R;

@SuppressWarnings("rawtypes")
public class GuideSubcategoryAdapter extends RecyclerView.Adapter {

	private GuideSource dataSource;
	/**
	 * May stay null; the click handler checks it at tap time.
	 */
	private ExpandableGuideAdapter.ChildClickListener listener;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createSubcategoryViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindSubcategory((SubcategoryViewHolder) holder, position);
	}

	public void setListener(ExpandableGuideAdapter.ChildClickListener listener) {
		this.listener = listener;
	}

	public GuideSubcategoryAdapter(GuideSource source) {
		dataSource = source;
	}

	public SubcategoryViewHolder createSubcategoryViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guide_subcategory, parent, false);
		return new SubcategoryViewHolder(itemView);
	}

	public void bindSubcategory(SubcategoryViewHolder holder, int position) {
		// The source is read on every bind, so if the source changes size the adapter must be
		// notified, or positions will map to different items.
		FlatPosition flatPosition = findPosition(position);
		final GroupItem groupItem = dataSource.getGroup(flatPosition.groupPosition);
		final ChildItem childItem = dataSource.getChild(flatPosition.groupPosition, flatPosition.childPosition);

		holder.titleText.setText(childItem.getTitle());
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onChildClick(groupItem, childItem);
				}
			}
		});
		holder.container.setBackgroundResource(R.drawable.bg_item_normal_state);
	}

	/**
	 * Walks the groups in order, counting children until the running index reaches pos. With
	 * groups of 2 and 3 children, pos 3 passes indices 0 and 1 in group 0 and index 2 in group 1,
	 * then matches group 1, child 1. Returns null when pos is not below the total child count.
	 */
	private FlatPosition findPosition(int pos) {
		int currentIndex = 0;
		int groupCount = dataSource.getGroupCount();

		for (int i = 0; i < groupCount; i++) {
			int childCount = dataSource.getChildCount(i);

			for (int j = 0; j < childCount; j++) {
				if (pos == currentIndex) {
					FlatPosition position = new FlatPosition();
					position.groupPosition = i;
					position.childPosition = j;
					return position;
				}
				currentIndex++;
			}
		}

		return null;
	}

	@Override
	public int getItemCount() {
		// Sums the child counts, so the example groups give 2 + 3 = 5 rows, and empty groups add
		// nothing.
		int count = 0;
		for (int i = 0; i < dataSource.getGroupCount(); i++) {
			count += dataSource.getChildCount(i);
		}

		return count;
	}

	class SubcategoryViewHolder extends RecyclerView.ViewHolder {
		public FrameLayout container;
		public TextView titleText;

		SubcategoryViewHolder(View itemView) {
			super(itemView);
			container = (FrameLayout) itemView.findViewById(R.id.container);
			titleText = (TextView) itemView.findViewById(android.R.id.text1);
		}
	}

	private class FlatPosition {
		public int childPosition;
		public int groupPosition;
	}
}
