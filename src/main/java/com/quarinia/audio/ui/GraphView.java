/*
 * Draws the graph's background decorations: two vertical gradient lines, optional horizontal lines
 * whose spacing can be switched to even, and a middle horizontal gradient line. All of their
 * bounds come from GraphDetails. GraphDetails is refreshed from this view inside onDraw whenever a
 * redraw was requested or the canvas height changed, and the listener then hears about the new
 * coordinates. The display flags only toggle what drawLines paints; the middle gradient line is
 * drawn in every case.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.quarinia.audio.ui.graph.GraphDetails;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

/**
 * Draw all the grid lines and semi-transparent lines for the graph
 */
public class GraphView extends View {

   private final static String TAG = "GraphView";

   /**
    * Called each time the line bounds are recomputed, after coordinatesSet has become true.
    */
   interface OnNewDrawListener {
      public void onNewDraw();
   }

   private GraphDetails graphDetails;

   private VerticalGradientLine verticalLinesStart, verticalLinesEnd;
   private IntegerResourceDrawable gradientLine;
   private GraphHorizontalDecorator evenLines;

   private boolean displayVerticalLines = false;
   private boolean displayHorizontalLines = false;

   /**
    * Flag specifying if the drawable coordinates have been set. This should be the case on the first
    * @link onDraw{} call.
    */
   private boolean coordinatesSet = false;

   /**
    * Set by requestRedraw to force a GraphDetails refresh on the next onDraw, even when the canvas
    * height has not changed.
    */
   private boolean redrawRequested = false;

   /**
    * Starts at 0, so the first draw on a canvas with a nonzero height always recomputes the
    * coordinates.
    */
   private int lastCanvasHeight = 0;

   private OnNewDrawListener drawListener;

   public GraphDetails getGraphDetails() {
      return graphDetails;
   }


   public boolean hasCoordinates() {
      return coordinatesSet;
   }

   public void setOnNewDrawListener(OnNewDrawListener listener) {
      drawListener = listener;
   }

   /**
    * Switches the horizontal decorator's spacing mode and repaints. The change shows only while
    * horizontal lines are displayed.
    */
   public void setShowEvenlyDistributedHorizontalLines(boolean enabled) {
      evenLines.setLinearMode(enabled);
      invalidate();
   }

   public boolean isDisplayingVerticalLines() {
      return displayVerticalLines;
   }

   public void setDisplayVerticalLines(boolean displayVerticalLines) {
      this.displayVerticalLines = displayVerticalLines;
      invalidate();
   }

   public boolean isDisplayingHorizontalLines() {
      return displayHorizontalLines;
   }

   public void setDisplayHorizontalLines(boolean displayHorizontalLines) {
      this.displayHorizontalLines = displayHorizontalLines;
      invalidate();
   }

   //  - Constructors

   public GraphView(Context context) {
      super(context);
      initialize();
   }

   public GraphView(Context context, AttributeSet attrs) {
      super(context, attrs);
      initialize();
   }

   public GraphView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      initialize();
   }

   //  - Initialization

   private void initialize() {
      Logger.debug(TAG, "init");

      // Initialize graph details
      graphDetails = new GraphDetails(getResources());

      verticalLinesStart = new VerticalGradientLine(getContext());
      verticalLinesEnd = new VerticalGradientLine(getContext());
      gradientLine = new IntegerResourceDrawable(getContext()
            , R.drawable.horizontal_gradient_line
            , R.integer.graph_middle_y);
      evenLines = new GraphHorizontalDecorator(getContext());

   }

   /**
    * Only sets the flag and invalidates; the refresh itself happens inside the next onDraw.
    */
   public void requestRedraw() {
      redrawRequested = true;
      invalidate();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      // A canvas of height 0 on the first pass matches lastCanvasHeight and skips the refresh,
      // which leaves hasCoordinates false.
      if (redrawRequested || (lastCanvasHeight != canvas.getHeight())) {
         Logger.debug(TAG, "canvas height: " + canvas.getHeight());
         lastCanvasHeight = canvas.getHeight();
         // Reset before updating, so a request made during this pass's refresh is handled by the
         // next pass.
         redrawRequested = false;
         coordinatesSet = false;
         graphDetails.refresh(this);
         updateCoordinates();
      }

      drawLines(canvas);
   }

   /**
    * GraphDetails has to be refreshed before this runs, because each drawable takes its bounds
    * from GraphDetails' current values.
    */
   private void updateCoordinates() {
      Logger.debug(TAG, "setLineCoordinates - mHaveCoordinatesBeenSetOnLines: " + coordinatesSet);

      verticalLinesStart.setBoundsFrom(graphDetails.getVerticalLineBounds(true));
      verticalLinesEnd.setBoundsFrom(graphDetails.getVerticalLineBounds(false));
      gradientLine.setBoundsFrom(graphDetails.getHorizontalLineBounds());
      evenLines.setBoundsFrom(graphDetails.getContentBounds());
      coordinatesSet = true;

      if (drawListener != null) {
         drawListener.onNewDraw();
      }
   }

   private void drawLines(Canvas canvas) {
      if (this.isDisplayingVerticalLines()) {
         verticalLinesStart.draw(canvas);
         verticalLinesEnd.draw(canvas);
      }
      if (this.isDisplayingHorizontalLines()) {
         evenLines.drawDecoration(canvas);
      }
      // Drawn last, so the middle gradient line sits above the optional lines.
      gradientLine.draw(canvas);
   }

}
