/*
 * Base adapter for lists whose rows can be dragged with the advrecyclerview library. It answers
 * the library's drag callbacks by delegating to overridable hooks (canStartDrag,
 * createItemDragBehavior) and an optional ReorderListener. On onMoveItem it moves the item within
 * the base item list. Before each content bind it repaints the row background from the holder's
 * drag-state flags. Subclasses supply content binding through onBindItem and may override the
 * holder's three background getters, where -1 leaves the background unchanged.
 */
package com.quarinia.audio.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.quarinia.audio.util.DrawableStateHelper;
import com.quarinia.audio.util.Logger;

import java.util.List;

public abstract class ReorderableListAdapter<VH extends ReorderableListAdapter.ReorderableViewHolder, T> extends BaseListAdapter<VH, T> implements com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
{
  private ReorderListener reorderListener;

  @Override
  public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y)
  {
    // The cast holds because the adapter's holders are of type VH, which extends
    // ReorderableViewHolder.
    return canStartDrag((ReorderableViewHolder) holder, position, x, y);
  }

  @Override
  public boolean onCheckCanDrop(int from, int to)
  {
    // Every target position is accepted here.
    return true;
  }

  @Override
  public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position)
  {
    return createItemDragBehavior((ReorderableViewHolder) holder, position);
  }

  /**
   * A full rebind at drag start and end lets onBindViewHolder repaint every row background from
   * its new drag flags.
   */
  @Override public void onItemDragStarted(int position) { notifyDataSetChanged(); }
  @Override public void onItemDragFinished(int fromPosition, int toPosition, boolean result) { notifyDataSetChanged(); }
  public void setReorderListener(ReorderListener reorderListener)
  {
    this.reorderListener = reorderListener;
  }

  public ReorderableListAdapter(Context context, List<T> items, OnItemSelectedListener listener)
  {
    super(context, items, listener);
    // Stable ids let the RecyclerView track each row's view while items change position.
    setHasStableIds(true);
  }

  @Override
  public void onBindViewHolder(VH holder, int position)
  {
    final int dragState = holder.getDragStateFlags();

    // 0x80000000: drag state has been updated
    if ((dragState & 0x80000000) != 0)
    {
      int bgResId;

      // 2: item is active
      if ((dragState & 2) != 0)
      {
        // Active is checked before dragging, so with both bits set (value 3) the pressed
        // background wins.
        bgResId = holder.getPressedBackgroundResId();
        if (Build.VERSION.SDK_INT >= 23)
        {
          // View.getForeground exists only from API 23, so the foreground drawable state is reset
          // only there.
          DrawableStateHelper.resetState(holder.itemView.getForeground());
        }
      }
      // 1: item is being dragged
      else if ((dragState & 1) != 0)
      {
        bgResId = holder.getDraggedBackgroundResId();
      }
      else
      {
        bgResId = holder.getDefaultBackgroundResId();
      }

      // A holder that returns -1 keeps whatever background it already has.
      if (bgResId != -1)
      {
        holder.itemView.setBackgroundResource(bgResId);
      }
    }

    // bind the item's content
    onBindItem(holder, position);
  }

  @Override
  public void onMoveItem(int fromPosition, int toPosition)
  {
    Logger.info("ReorderedListRecycleViewAdapter", "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");

    if (fromPosition == toPosition)
    {
      return;
    }

    // Remove then insert at the target index. Example: [A,B,C,D] moved from 0 to 2 becomes
    // [B,C,A,D]. The item list must therefore be modifiable.
    getItems().add(toPosition, getItems().remove(fromPosition));
    // The view is notified only after the data has moved, so both agree when the RecyclerView
    // rebinds.
    notifyItemMoved(fromPosition, toPosition);

    if (reorderListener != null)
    {
      // The listener is told after the move, using the same indices that were applied to the list.
      reorderListener.onItemMoved(fromPosition, toPosition);
    }
  }

  public boolean canStartDrag(ReorderableViewHolder holder, int position, int x, int y)
  {
    Logger.info("ReorderedListRecycleViewAdapter", "onCheckCanStartDrag: " + position);

    // When a ReorderListener is set, it alone decides whether a drag may start.
    if(this.reorderListener != null)
    {
      return this.reorderListener.canStartDrag(position);
    }
    else
    {
      return true;
    }
  }

  public ItemDraggableRange createItemDragBehavior(ReorderableViewHolder holder, int position)
  {

    // The default gives no draggable range; subclasses override this to set one.
    return null;
  }

  public abstract void onBindItem(VH holder, int position);

  public interface ReorderListener
  {
    public boolean canStartDrag(int position);
    public void onItemMoved(int fromPosition, int toPosition);
  }

  /**
   * Base ViewHolder of a reorderable list item.
   */
  public static class ReorderableViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
  {

    public ReorderableViewHolder(View itemView)
    {
      super(itemView);
    }

    /**
     * Override the method to return any desired background resource id
     * for the item which can reflect its new state.
     *
     * @return -1 if no background resource is to be updated. Any other value is set as the item's background.
     */
    public int getDefaultBackgroundResId()
    {
      return -1;
    }

    public int getPressedBackgroundResId()
    {
      return -1;
    }

    public int getDraggedBackgroundResId()
    {
      return -1;
    }
  }
}
