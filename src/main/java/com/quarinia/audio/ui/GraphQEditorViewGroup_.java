/*
 * Inflates the Q editor layout into this view group once, then binds the editor view and its left
 * and right dot handles before calling initViews. Every constructor registers this object with its
 * own notifier. onFinishInflate later fires that notifier, and that is what runs onViewChanged.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.quarinia.audio.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GraphQEditorViewGroup_
        extends GraphQEditorViewGroup
        implements HasViews, OnViewChangedListener {
   private boolean inflated = false;

   private final OnViewChangedNotifier bindingHelper = new OnViewChangedNotifier();

   public GraphQEditorViewGroup_(Context context) {
      super(context);
      registerViewNotifier();
   }

   public GraphQEditorViewGroup_(Context context, AttributeSet attrs) {
      super(context, attrs);
      registerViewNotifier();
   }

   public GraphQEditorViewGroup_(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      registerViewNotifier();
   }

   @Override
   public void onFinishInflate() {
      // The flag keeps the layout from being added a second time if onFinishInflate runs again.
      if (!inflated) {
         inflated = true;
         inflate(getContext(), R.layout.view_group_q_editor, this);
         bindingHelper.notifyViewChanged(this);
      }
      super.onFinishInflate();
   }

   private void registerViewNotifier() {
      // Temporarily makes bindingHelper the current notifier so the registration lands on it, then
      // restores the previous one so that other views are not affected.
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
      editorView = (GraphQEditorView) finder.internalFindViewById(R.id.graph_q_editor_view);
      leftDot = (GraphQEditorDotView) finder.internalFindViewById(R.id.handler_left);
      rightDot = (GraphQEditorDotView) finder.internalFindViewById(R.id.handler_right);

      // initViews runs only after all three fields are assigned, so it can use them.
      initViews();
   }

}
