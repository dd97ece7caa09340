/*
 * Extends ScanningImageView with the same notifier wiring used by the view groups, but it inflates
 * no layout and binds no fields, so drawing and behavior stay with ScanningImageView.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProgressView_
        extends ScanningImageView
        implements HasViews {
   private boolean inflated = false;

   private final OnViewChangedNotifier bindingHelper = new OnViewChangedNotifier();

   public ProgressView_(Context context) {
      super(context);
      initViewNotifier();
   }

   public ProgressView_(Context context, AttributeSet attrs) {
      super(context, attrs);
      initViewNotifier();
   }

   public ProgressView_(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      initViewNotifier();
   }

   @Override
   public void onFinishInflate() {
      if (!inflated) {
         // The flag limits the notification to the first onFinishInflate call for this instance.
         inflated = true;
         bindingHelper.notifyViewChanged(this);
      }
      super.onFinishInflate();
   }

   private void initViewNotifier() {
      OnViewChangedNotifier previousHelper = OnViewChangedNotifier.replaceNotifier(bindingHelper);
      OnViewChangedNotifier.replaceNotifier(previousHelper);
   }

   @SuppressWarnings("unchecked")
   @Override
   public <T extends View> T internalFindViewById(int id) {
      // Lets the library look up child views by id, cast to whatever View subtype the caller
      // expects.
      return (T) findViewById(id);
   }

}
