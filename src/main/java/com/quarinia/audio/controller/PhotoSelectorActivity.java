/*
 * Lets the user pick one photo from a fixed resource list and returns its name to the caller.
 * initViews fills a two-column vertical grid with the names from R.array.photos_selector_list,
 * using an adapter that reports taps to onPhotoSelected, which finishes with RESULT_OK and the
 * chosen name. Tapping the toolbar's navigation control finishes with RESULT_CANCELED instead.
 */
package com.quarinia.audio.controller;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.quarinia.audio.adapter.PhotoSelectorAdapter;
import com.quarinia.audio.adapter.PhotoSelectorAdapter.PhotoSelectedListener;
import com.quarinia.audio.ui.AutofitRecyclerView;
import com.quarinia.audio.ui.feedback.ToolbarStyler;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.analytics.AnalyticsTracker;
import com.quarinia.audio.analytics.DashboardAnalytics;
import com.quarinia.audio.R;

public class PhotoSelectorActivity extends BaseAudioActivity implements PhotoSelectedListener {

  ViewGroup rootView;
  Toolbar toolbar;
  AutofitRecyclerView photoList;

  @Override
  public View getSnackbarView() {
    return rootView;
  }

  void initViews() {
    Logger.info("PhotosSelectorActivity", "initViews");

    initToolbar();

    // Improve RecyclerView performance by enabling this option
    photoList.setHasFixedSize(true);
    GridLayoutManager gLM = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
    photoList.setLayoutManager(gLM);
    String[] images = getResources().getStringArray(R.array.photos_selector_list);
    // The activity itself is passed as the selection listener, so a tap in the grid leads straight
    // to onPhotoSelected and ends the activity.
    PhotoSelectorAdapter mAdapter = new PhotoSelectorAdapter(this, images, this);
    photoList.setAdapter(mAdapter);
    AnalyticsTracker.sendScreenHit("Photo Browser Skylark");
    DashboardAnalytics.trackPhotoBrowse(this.getApplicationContext(), "Skylark");
  }

  private void initToolbar() {
    ToolbarStyler.applyStyle(this, toolbar, null, new OnClickListener() {
      @Override
      public void onClick(View view) {
        finishWithCancel();
      }
    });
  }

  @Override
  public void onPhotoSelected(String picture) {
    finishWithResult(picture);
  }

  private void finishWithResult(String resName) {
    Intent result = new Intent();
    // The chosen name goes back under the key EXTRA_PHOTO_RES_NAME together with RESULT_OK; a
    // cancel sends no data intent at all.
    result.putExtra("EXTRA_PHOTO_RES_NAME", resName);
    setResult(RESULT_OK, result);
    finish();
  }

  private void finishWithCancel() {
    setResult(RESULT_CANCELED);
    finish();
  }

}
