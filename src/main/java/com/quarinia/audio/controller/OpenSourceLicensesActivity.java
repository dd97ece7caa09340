/*
 * Shows the open-source libraries screen. onCreate loads a title and an HTML string from
 * resources, and initViews later puts the title on the toolbar and renders the HTML into a text
 * view whose links can be tapped; the root layout serves as the snackbar view.
 */
package com.quarinia.audio.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarinia.audio.ui.feedback.ToolbarStyler;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

public class OpenSourceLicensesActivity extends BaseAudioActivity {
  private String title;
  ViewGroup rootView;
  Toolbar toolbar;
  TextView contentText;
  private String content;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    title = getString(R.string.support_open_source_libraries);
    content = getString(R.string.support_open_source_libraries_content);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    setIntent(intent);
  }

  /**
   * Uses title and content set in onCreate and needs toolbar and contentText already assigned, so
   * it must run after both; the link movement method is what makes anchors in the rendered HTML
   * respond to taps.
   */
  void initViews() {
    Logger.info("InfoActivity", "initViews - " + title);
    ToolbarStyler.styleWithTitle(this, toolbar, title);
    contentText.setText(Html.fromHtml(content));
    contentText.setMovementMethod(LinkMovementMethod.getInstance());
  }

  @Override
  public View getSnackbarView() {
    return rootView;
  }
}
