/*
 * Inflates the graph layout into this view group once and binds its parts: the background layer,
 * the frequency label bars, the graph and curve views, the Q editor, a hint text and five band
 * dots. Binding happens in onViewChanged. That method is reached when onFinishInflate fires the
 * notifier that every constructor registered this object with, and it ends by calling initViews.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarinia.audio.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GraphViewGroup_
        extends GraphViewGroup
        implements HasViews, OnViewChangedListener {
   private boolean inflated = false;

   private final OnViewChangedNotifier bindingHelper = new OnViewChangedNotifier();

   public GraphViewGroup_(Context context) {
      super(context);
      registerViewNotifier();
   }

   public GraphViewGroup_(Context context, AttributeSet attrs) {
      super(context, attrs);
      registerViewNotifier();
   }

   public GraphViewGroup_(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      registerViewNotifier();
   }

   @Override
   public void onFinishInflate() {
      // Guards against inflating the layout twice, which would add a second set of children.
      if (!inflated) {
         inflated = true;
         inflate(getContext(), R.layout.view_group_graph, this);
         bindingHelper.notifyViewChanged(this);
      }
      super.onFinishInflate();
   }

   private void registerViewNotifier() {
      // bindingHelper is made current only for the registration, and then the previous notifier is
      // put back, so the listener is attached to this instance's helper alone.
      OnViewChangedNotifier previousHelper = OnViewChangedNotifier.replaceNotifier(bindingHelper);
      OnViewChangedNotifier.registerOnViewChangedListener(this);
      OnViewChangedNotifier.replaceNotifier(previousHelper);
   }

   @SuppressWarnings("unchecked")
   @Override
   public <T extends View> T internalFindViewById(int id) {
      return (T) findViewById(id);
   }

   @Override
   public void onViewChanged(HasViews finder) {
      backgroundLayer = (ViewGroup) finder.internalFindViewById(R.id.view_group_layout);
      frequencyTextBar = (ViewGroup) finder.internalFindViewById(R.id.frequency_text_bar);
      frequencyRangeText = (ViewGroup) finder.internalFindViewById(R.id.frequency_range_text);
      graphView = (GraphView) finder.internalFindViewById(R.id.graph_view);
      graphLineView = (GraphLineView) finder.internalFindViewById(R.id.graph_line);
      qEditor = (GraphQEditorViewGroup) finder.internalFindViewById(R.id.graph_q_editor);
      // The hint text is bound from the debugTextView id.
      hintText = (TextView) finder.internalFindViewById(R.id.debugTextView);
      band1Dot = (GraphDotView) finder.internalFindViewById(R.id.dot_1);
      band2Dot = (GraphDotView) finder.internalFindViewById(R.id.dot_2);
      band3Dot = (GraphDotView) finder.internalFindViewById(R.id.dot_3);
      band4Dot = (GraphDotView) finder.internalFindViewById(R.id.dot_4);
      band5Dot = (GraphDotView) finder.internalFindViewById(R.id.dot_5);

      // Called after all twelve fields are set, so initViews can rely on each of them.
      initViews();
   }

}
