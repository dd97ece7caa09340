package com.quarinia.audio.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * AutofitRecyclerView.
 *
 * A RecyclerView which automatically adjust the number of columns based on a minimum size.
 *
 * In order to use it, the column size will be defined as an attribute android:columnWidth.
 * Without it, the number of columns is not adjusted.
 */
public class AutofitRecyclerView extends RecyclerView {

    /** The size of a column in the layout, read from the attributes; -1 if not set. */
    private int columnWidth = -1;

    /* ******************************************************** */
    /* Constructors                                             */
    /* ******************************************************** */

    /**
     * {@inheritDoc}
     *
     * @param context the Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     */
    public AutofitRecyclerView(Context context) {
        super(context);
        // No AttributeSet means no columnWidth, so this view keeps its layout manager's span
        // count.
        applyAttributes(context, null);
    }

    /**
     * {@inheritDoc}
     *
     * @param context the Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    /**
     * {@inheritDoc}
     *
     * @param context the Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a
     *        reference to a style resource that supplies default values for
     *        the view. Can be 0 to not look for defaults.
     */
    public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    /* ******************************************************** */
    /* Private methods                                          */
    /* ******************************************************** */

    /**
     * Fetch the attributes.
     *
     * @param context the Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs a {@link AttributeSet}, which should contain columnWidth as a dimension.
     */
    private void applyAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Get columnWidth
            int resource = android.R.attr.columnWidth;
            // The array holds only android.R.attr.columnWidth, so index 0 in getDimensionPixelSize
            // refers to that attribute.
            int[] attrsArray = new int[] { resource };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            // A -1 default keeps the "not set" marker when the attribute is absent, so onMeasure
            // leaves the span count alone.
            columnWidth = array.getDimensionPixelSize(0, -1);
            // TypedArray instances are pooled by the framework and must be recycled once read.
            array.recycle();
        }
    }

    /* ******************************************************** */
    /* Overridden methods                                       */
    /* ******************************************************** */

    /**
     * {@inheritDoc}
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured width is only known after the super call, so the span count is derived
        // afterwards.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only a GridLayoutManager has spans; any other or missing layout manager is left
        // untouched, as is a non-positive width.
        if (columnWidth > 0 && getLayoutManager() != null && (getLayoutManager() instanceof GridLayoutManager)) {
            // Integer division rounds down, e.g. 1080 px wide with 300 px columns gives 3 spans; a
            // view narrower than one column still gets 1.
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            ((GridLayoutManager) getLayoutManager()).setSpanCount(spanCount);
        }
    }
}
