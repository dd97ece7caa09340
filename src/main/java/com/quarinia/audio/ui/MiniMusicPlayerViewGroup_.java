/*
 * Inflates the mini music player layout into this view group once and binds the track title, the
 * visualizer, the connected-content container and the connection status text. Every constructor
 * registers this object with its own notifier, and onFinishInflate fires it to run onViewChanged.
 * Unlike the other view groups shown, binding here does not call initViews.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.quarinia.audio.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MiniMusicPlayerViewGroup_
        extends MiniMusicPlayerViewGroup
        implements HasViews, OnViewChangedListener {
   private boolean inflated = false;

   private final OnViewChangedNotifier bindingHelper = new OnViewChangedNotifier();

   public MiniMusicPlayerViewGroup_(Context context) {
      super(context);
      registerViewNotifier();
   }

   public MiniMusicPlayerViewGroup_(Context context, AttributeSet attrs) {
      super(context, attrs);
      registerViewNotifier();
   }

   public MiniMusicPlayerViewGroup_(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      registerViewNotifier();
   }

   @Override
   public void onFinishInflate() {
      // The flag stops a second onFinishInflate from adding the layout again.
      if (!inflated) {
         inflated = true;
         inflate(getContext(), R.layout.view_group_mini_music_player, this);
         bindingHelper.notifyViewChanged(this);
      }
      super.onFinishInflate();
   }

   private void registerViewNotifier() {
      // Swapping bindingHelper in only around the registration ties this listener to this
      // instance's notifier and leaves the previous notifier current afterwards.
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
      // The field named hintText receives the track title view.
      hintText = (TextView) finder.internalFindViewById(R.id.text_track_title);
      visualizer = (MusicPlayerVisualizerView) finder.internalFindViewById(R.id.mini_music_player_visualizer);
      // No cast is written because internalFindViewById infers its return type from this field.
      connectedContent = finder.internalFindViewById(R.id.mini_music_player);
      statusText = (TextView) finder.internalFindViewById(R.id.device_connection_state_text);
   }

}
