/*
 * Holds the pixel geometry of the graph view and the value and pixel ranges of its two axes. The
 * constructor fixes line widths, spacing and both value ranges from resources. The pixel ranges
 * stay empty until update, which must run with the laid-out view before any bounds or pixel-range
 * getter is meaningful. The bounds getters then derive grid-line and content rectangles from the
 * cached padding and content sizes.
 */
package com.quarinia.audio.ui.graph;

import android.content.res.Resources;
import android.util.TypedValue;

import com.quarinia.audio.ui.GraphView;
import com.quarinia.audio.ui.LayoutBounds.BoundsValue;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

public class GraphDetails {
    private int viewWidth;
    private int viewHeight;
    private int paddingTop;
    /**
     * Starts at -1 and is overwritten by the first update.
     */
    private int paddingLeft = -1;
    private int viewContentWidth;
    private int viewContentHeight;
    private int verticalLineWidth;
    private int horizontalLineWidth;
    private int topSpace;
    private int bottomSpace;
    private int graphContentHeight;
    private float rightEdgeX;
    private float leftEdgeX;
    private int graphCenterY;
    private GraphAxisDetailsLinear xValueRange;
    private GraphAxisDetailsLinear xPixelRange;
    private GraphAxisDetailsLog yValueRange;
    private GraphAxisDetailsLog yPixelRange;

    public GraphDetails(Resources resources) {
        verticalLineWidth = resources.getDimensionPixelSize(R.dimen.graph_vertical_line_width);
        horizontalLineWidth = resources.getDimensionPixelSize(R.dimen.graph_horizontal_line_width);
        topSpace = resources.getDimensionPixelSize(R.dimen.graph_top_space);
        bottomSpace = resources.getDimensionPixelSize(R.dimen.graph_bottom_space);
        TypedValue typedValue = new TypedValue();
        resources.getValue(R.dimen.graph_left_edge_x, typedValue, true);
        leftEdgeX = typedValue.getFloat();
        resources.getValue(R.dimen.graph_right_edge_x, typedValue, true);
        rightEdgeX = typedValue.getFloat();
        // The casts truncate the resource floats to whole numbers before they become the x value
        // range.
        xValueRange = new GraphAxisDetailsLinear((int) leftEdgeX, (int) ((rightEdgeX - leftEdgeX) / 2), (int) rightEdgeX);
        xPixelRange = new GraphAxisDetailsLinear();
        int MAX_DB = 12;
        int MIN_DB = -MAX_DB;
        // The y value range runs from -12 to +12 around a middle value taken from resources.
        yValueRange = new GraphAxisDetailsLog(MIN_DB, resources.getInteger(R.integer.graph_middle_y), MAX_DB);
        yPixelRange = new GraphAxisDetailsLog();
    }

    public void update(GraphView view) {
        viewWidth = view.getWidth();
        viewHeight = view.getHeight();
        paddingLeft = view.getPaddingLeft();
        paddingTop = view.getPaddingTop();
        int viewPaddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        // Content sizes exclude padding, and graphContentHeight also removes the top and bottom
        // spaces reserved around the plotted area.
        viewContentWidth = viewWidth - paddingLeft - viewPaddingRight;
        viewContentHeight = viewHeight - paddingTop - paddingBottom;
        graphContentHeight = viewContentHeight - (topSpace + bottomSpace);
        Logger.debug("GraphDetails", "mViewHeight: " + viewHeight + ", viewWidth: " + viewWidth + ", mPaddingLeft: " + paddingLeft + ", mPaddingTop: " + paddingTop + ", paddingRight: " + viewPaddingRight + ", paddingBottom: " + paddingBottom);
        Logger.debug("GraphDetails", "mViewContentWidth: " + viewContentWidth + ", mViewContentHeight: " + viewContentHeight + ", graphContentHeight: " + graphContentHeight);
        xPixelRange.set(paddingLeft, paddingLeft + (viewContentWidth / 2), viewWidth - viewPaddingRight);
        // Example: height 400, top and bottom padding 10, topSpace 20 and bottomSpace 30 give
        // content 380, graph 330 and center 10 + 20 + 165 = 195. The y pixel range is then 30 to
        // 360.
        graphCenterY = paddingTop + topSpace + graphContentHeight / 2;
        yPixelRange.set(paddingTop + topSpace, graphCenterY, viewHeight - paddingBottom - bottomSpace);
    }

    public void refresh(GraphView view) {
        update(view);
    }

    public BoundsValue getVerticalLineBounds(boolean isBandHz) {
        // This simplifies to paddingLeft plus one third of the content width for the band line,
        // and two thirds otherwise; with padding 10 and width 300 that is 110 or 210. Integer
        // division drops any remainder before the doubling.
        int xPosition = isBandHz ? paddingLeft + ((paddingLeft + viewContentWidth) - paddingLeft) / 3 : paddingLeft + (((paddingLeft + viewContentWidth) - paddingLeft) / 3) * 2;
        return new BoundsValue(xPosition, paddingTop, xPosition + verticalLineWidth, paddingTop + viewContentHeight);
    }

    public BoundsValue getHorizontalLineBounds() {
        int xPosition = paddingLeft;
        int yPosition = this.yPixelRange.getCenter();
        // Integer halving makes an odd width thinner: width 3 spans center-1 to center+1, which is
        // two pixels.
        return new BoundsValue(xPosition, yPosition - (horizontalLineWidth / 2), xPosition + viewContentWidth, yPosition + (horizontalLineWidth / 2));
    }

    public BoundsValue getContentBounds() {
        int xPosition = paddingLeft;
        // The top sits topSpace below the padding, while the height is the full content height.
        int yPosition = yPixelRange.getTop();
        return new BoundsValue(xPosition, yPosition, xPosition + viewContentWidth, yPosition + viewContentHeight);
    }

    public int getGraphCenterY() {
        return graphCenterY;
    }

    /**
     * The new value takes effect only at the next update or refresh, which recompute
     * graphContentHeight and the y pixel range.
     */
    public void setTopSpace(int topSpace) {
        this.topSpace = topSpace;
    }

    public GraphAxisDetailsLinear getXValueRange() {
        return xValueRange;
    }

    public GraphAxisDetailsLinear getXPixelRange() {
        return xPixelRange;
    }

    public GraphAxisDetailsLog getYValueRange() {
        return yValueRange;
    }

    public GraphAxisDetailsLog getYPixelRange() {
        return yPixelRange;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getGraphContentHeight() {
        return graphContentHeight;
    }

    public int getViewContentWidth() {
        return viewContentWidth;
    }
}
