/*
 * Two-level expandable list adapter for guide data, built on the advrecyclerview expandable
 * adapter. The library's on* callbacks are forwarded to overridable create, bind and check
 * methods, and subclasses supply only the group and child layouts. Rows are read directly from a
 * GuideSource by position. A group with exactly one child that shares its title, or that the
 * source marks selectable, is shown as a directly selectable row. For such a group bindGroup sets
 * the selected flag, sends its tap to the child listener and hides the expand arrow, and
 * isItemEnabled then refuses to expand it.
 */
package com.quarinia.audio.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarinia.audio.content.b.GuideSource;
import com.quarinia.audio.content.b.GuideSource.ChildItem;
import com.quarinia.audio.content.b.GuideSource.GroupItem;
import com.quarinia.audio.ui.expandable.ExpandableItemIndicator;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

@SuppressWarnings("rawtypes")
public abstract class ExpandableGuideAdapter extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter {

	public interface ChildClickListener {
		void onChildClick(GroupItem item, ChildItem child);
	}

	/**
	 * May be null; click handlers read it through getListener at tap time, so a listener set after
	 * binding still receives clicks.
	 */
	private GuideSource dataSource;
	private ChildClickListener listener;

	@Override
	public void onBindGroupViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int viewType) {
		bindGroup((GroupViewHolder) holder, groupPosition, viewType);
	}

	@Override
	public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int childPosition, int viewType) {
		bindChild((ChildViewHolder) holder, groupPosition, childPosition, viewType);
	}

	@Override
	public boolean onCheckCanExpandOrCollapseGroup(RecyclerView.ViewHolder holder, int groupPosition, int x, int y, boolean expand) {
		return isItemEnabled((GroupViewHolder) holder, groupPosition, x, y, expand);
	}

	@Override
	public RecyclerView.ViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
		return createGroupViewHolder(parent, viewType);
	}

	@Override
	public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
		return createChildViewHolder(parent, viewType);
	}

	public ExpandableGuideAdapter(Context context, GuideSource source) {
		dataSource = source;
		// Stable IDs are enabled, so the group and child ids returned by getGroupId and getChildId must be unique
		// and stay constant.
		setHasStableIds(true);
	}

	public abstract int getGroupLayoutId();

	public abstract int getChildLayoutId();

	@Override
	public int getGroupCount() {
		return dataSource.getGroupCount();
	}

	@Override
	public int getChildCount(int groupPosition) {
		return dataSource.getChildCount(groupPosition);
	}

	@Override
	public int getChildItemViewType(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public int getGroupItemViewType(int groupPosition) {
		return 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return dataSource.getGroup(groupPosition).getId();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return dataSource.getChild(groupPosition, childPosition).getId();
	}

	public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(getGroupLayoutId(), parent, false);
		return new GroupViewHolder(itemView);
	}

	public ChildViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(getChildLayoutId(), parent, false);
		return new ChildViewHolder(itemView);
	}

	public void bindGroup(GroupViewHolder holder, int groupPosition, int viewType) {
		final GroupItem groupItem = dataSource.getGroup(groupPosition);
		// Child 0 is fetched up front so that the single-child tap can hand it to the listener.
		final ChildItem childItem = dataSource.getChild(groupPosition, 0);
		boolean isSingleChild = isSingleChildSelected(groupItem, groupPosition);

		holder.titleText.setText(groupItem.getTitle());
		holder.itemView.setClickable(true);

		if (isSingleChild) {
			// The flag is written onto the shared GroupItem, which isItemEnabled reads later.
			groupItem.setSelected(true);

			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getListener() != null) {
						getListener().onChildClick(groupItem, childItem);
					}
				}
			});
			holder.selectIndicator.setVisibility(View.VISIBLE);
			holder.expandIndicator.setVisibility(View.GONE);
		} else {
			groupItem.setSelected(false);

			// Clearing the listener matters because holders are recycled; without it, a holder
			// that once showed a single-child group would keep firing that group's child.
			holder.container.setOnClickListener(null);
			holder.selectIndicator.setVisibility(View.GONE);
			holder.expandIndicator.setVisibility(View.VISIBLE);
		}

		// bit flags of the holder's expand state
		final int expandableState = holder.getExpandStateFlags();
		// Background and indicator are refreshed only when the top flag bit is set; bit 4 is read
		// as expanded and bit 8 as whether the indicator should animate.
		if ((expandableState & 0x80000000) != 0) {
			boolean isExpanding = (expandableState & 4) != 0;
			boolean animateIndicator = (expandableState & 8) != 0;

			int bgResId;
			if (isExpanding) {
				bgResId = R.drawable.bg_group_item_expanded_state;
			} else {
				bgResId = R.drawable.bg_group_item_normal_state;
			}
			holder.container.setBackgroundResource(bgResId);

			holder.expandIndicator.setExpandedState(isExpanding, animateIndicator);
		}
	}

	public void bindChild(ChildViewHolder holder, int groupPosition, int childPosition, int viewType) {
		final GroupItem groupItem = dataSource.getGroup(groupPosition);
		final ChildItem childItem = dataSource.getChild(groupPosition, childPosition);

		holder.titleText.setText(childItem.getTitle());
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getListener() != null) {
					getListener().onChildClick(groupItem, childItem);
				}
			}
		});
		// Children always get the normal background, with no selected state at this level.
		holder.container.setBackgroundResource(R.drawable.bg_item_normal_state);
	}

	/**
	 * A group with one child titled the same as the group qualifies. A group with one differently
	 * titled child qualifies only if the source calls the group selectable, and a group with zero
	 * or several children never qualifies.
	 */
	private boolean isSingleChildSelected(GroupItem groupItem, int groupPosition) {
		boolean singleChild = false;

		int childCount = dataSource.getChildCount(groupPosition);
		if (childCount == 1) {
			Logger.debug("ExpandableListRecycleViewAdapter", "Only one child for group " + groupItem.getTitle());
			ChildItem child = dataSource.getChild(groupPosition, 0);
			// A null child title never matches, so such a group relies on isGroupSelectable alone.
			if ((child.getTitle() != null && child.getTitle().equals(groupItem.getTitle())) || dataSource.isGroupSelectable(groupPosition)) {
				singleChild = true;
			}
		}
		return singleChild;
	}

	public boolean isItemEnabled(GroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
		GroupItem group = dataSource.getGroup(groupPosition);
		// Selected single-child groups act as plain rows and must not expand; other groups follow
		// the row view's enabled and clickable state, and bindGroup sets it clickable.
		if (group.isSelected()) {
			return false;
		}

		return (holder.itemView.isEnabled() && holder.itemView.isClickable());
	}

	public static abstract class BaseViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder {
		public FrameLayout container;
		public TextView titleText;

		public BaseViewHolder(View itemView) {
			super(itemView);
			// Every layout used with these holders must contain a FrameLayout with id container
			// and a TextView with id android.R.id.text1.
			container = (FrameLayout) itemView.findViewById(R.id.container);
			titleText = (TextView) itemView.findViewById(android.R.id.text1);
		}
	}

	public static class GroupViewHolder extends BaseViewHolder {
		public ExpandableItemIndicator expandIndicator;
		public ImageView selectIndicator;

		public GroupViewHolder(View itemView) {
			super(itemView);
			// Group layouts also need the expand_indicator and select_indicator views.
			expandIndicator = (ExpandableItemIndicator) itemView.findViewById(R.id.expand_indicator);
			selectIndicator = (ImageView) itemView.findViewById(R.id.select_indicator);
		}
	}

	public static class ChildViewHolder extends BaseViewHolder {
		public ChildViewHolder(View itemView) {
			super(itemView);
		}
	}

	public void setListener(ChildClickListener listener) {
		this.listener = listener;
	}

	public ChildClickListener getListener() {
		return listener;
	}
}
