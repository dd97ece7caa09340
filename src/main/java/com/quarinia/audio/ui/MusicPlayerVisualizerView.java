/*
 * Animates a small bar visualizer: a grid of columns by rows cells, sized from resources and
 * redrawn on a timer while running. start posts a refresh task that invalidates the view and
 * reposts itself every delayMillis until stop is called. While running, each draw fills a
 * random-height bar in every column, growing up from the bottom. When stopped, it draws one flat
 * row of cells near the middle instead.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.quarinia.audio.util.AndroidUtils;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

import java.lang.ref.WeakReference;

public class MusicPlayerVisualizerView
      extends View {

   private final static String TAG = "MusicPlayerVisualizerView";

   /**
    * Bound to the thread that constructs the view, so the refresh task runs on that thread.
    */
   private final Handler handler = new Handler();

   private Paint paint;

   private int delayMillis;

   private int columns;
   private int rows;

   private int horizontalSpacing;
   private int verticalSpacing;

   private int lastCanvasHeight = 0;
   private int lastCanvasWidth = 0;

   /*
   X coordinate of the first cell (the left padding)
    */
   int originX;

   /*
   Y coordinate of the first cell (the top padding)
    */
   int originY;

   /*
   Width of a single cell
    */
   private int cellWidth;

   /*
   Height of a single cell
    */
   private int cellHeight;

   /*
   Width of the view minus the left and right padding
    */
   int contentWidth;

   /*
   Height of the view minus the top and bottom padding
    */
   int contentHeight;

   private boolean running = false;

   public boolean isRunning() {
      return running;
   }

   /**
    * Stopping first removes any pending task, so repeated start calls leave only one refresh
    * chain.
    */
   public void start() {
      stop();
      running = true;
      handler.post(refreshTask);
   }

   public void stop() {
      running = false;
      handler.removeCallbacks(refreshTask);
      // Triggers a redraw so the idle middle row replaces the last animated frame.
      invalidate();
   }

   public MusicPlayerVisualizerView(Context context) {
      this(context, null);
   }

   public MusicPlayerVisualizerView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public MusicPlayerVisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      initialize();
   }

   private void initialize() {
      Logger.debug(TAG, "init");

      delayMillis = getResources().getInteger(R.integer.music_player_visualizer_delay);
      columns = getResources().getInteger(R.integer.music_player_visualizer_colums);
      rows = getResources().getInteger(R.integer.music_player_visualizer_rows);
      horizontalSpacing = getResources()
            .getDimensionPixelSize(R.dimen.music_player_visualizer_horizontal_cell_spacing);
      verticalSpacing = getResources()
            .getDimensionPixelSize(R.dimen.music_player_visualizer_vertical_cell_spacing);

      paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(ContextCompat.getColor(getContext(), R.color.mini_player_visualizer_background));
   }

   private static class VisualizerRefreshTask implements Runnable {

      /**
       * A weak reference, so the queued task does not by itself keep a detached view alive.
       */
      WeakReference<MusicPlayerVisualizerView> viewRef;

      VisualizerRefreshTask(MusicPlayerVisualizerView view) {
         viewRef = new WeakReference<>(view);
      }

      @Override
      public void run() {
         MusicPlayerVisualizerView view = viewRef.get();
         if (view != null) {
            view.invalidate();
            // Rescheduling only while running is what lets stop end the chain.
            if (view.isRunning()) {
               view.handler.postDelayed(view.refreshTask, view.delayMillis);
            }
         }
      }
   }

   private final Runnable refreshTask = new VisualizerRefreshTask(this);

   private void computeLayout()
   {
      originX = getPaddingLeft();
      originY = getPaddingTop();
      // Example: a content width of 100 with 5 columns and spacing 5 leaves (100 - 20) / 5 = 16px
      // per cell. Any remainder from the integer division is left unused at the right.
      contentWidth = (getWidth() - getPaddingLeft() - getPaddingRight());
      contentHeight = (getHeight() - getPaddingTop() - getPaddingBottom());
      // Remove the spacing and split the remaining width between the columns
      cellWidth = (contentWidth - (horizontalSpacing * (columns - 1))) / columns;
      // Remove the spacing and split the remaining height between the rows
      cellHeight = (contentHeight - (verticalSpacing * (rows - 1))) / rows;

      // A zero size becomes 1, so each cell still paints at least one pixel on very small views.
      if (cellWidth == 0) {
         cellWidth = 1;
      }

      if (cellHeight == 0) {
         cellHeight = 1;
      }
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      // Layout is recomputed whenever the height or the width changes.
      if (lastCanvasHeight != canvas.getHeight() || lastCanvasWidth != canvas.getWidth()) {
         Logger.debug(TAG, "canvas height: " + canvas.getHeight());
         lastCanvasHeight = canvas.getHeight();
         lastCanvasWidth = canvas.getWidth();
         computeLayout();
      }

      if (isRunning()) {
         for (int columnIndex = 0; columnIndex < columns; columnIndex++) {
            // Columns 1 and 2 take their height from the upper half of the row range and the
            // others from the lower half. With 8 rows these are the bounds 5 to 8 versus 1 to 4,
            // passed to AndroidUtils.randomInt.
            int startingRow = 1;
            int endingRow = rows / 2;

            if ((columnIndex > 0) && (columnIndex < 3)) { // these are the "center" columns
               startingRow = 1 + (rows / 2);
               endingRow = rows;
            }

            int columnHeight = AndroidUtils.randomInt(startingRow, endingRow);

            for (int row = 0; row < rows; row++) {
               // Only the bottom columnHeight rows are filled, so bars rise from the bottom: a
               // height of 3 in 8 rows fills rows 5, 6 and 7.
               if (row >= (rows - columnHeight)) {
                  drawCell(canvas, columnIndex, row);
               }
            }
         }
      } else {
         for (int columnIndex = 0; columnIndex < columns; columnIndex++) {
            // Idle state: one cell per column in row rows / 2, for example row index 4 of 8, just
            // below the middle.
            drawCell(canvas, columnIndex, rows / 2);
         }
      }
   }

   private void drawCell(Canvas canvas, int columnIndex, int row) {
      // Each step adds one cell plus its spacing: with cellWidth 16 and spacing 5, column 2 starts
      // at originX + 42.
      int left = originX + ((cellWidth + horizontalSpacing) * columnIndex);
      int top = originY + ((cellHeight + verticalSpacing) * row);
      int right = left + cellWidth;
      int bottom = top + cellHeight;
      canvas.drawRect(left, top, right, bottom, paint);
   }
}
