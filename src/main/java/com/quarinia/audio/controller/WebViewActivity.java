/*
 * Shows the page at url in a WebView under a toolbar, which takes title when one is set. initViews
 * configures the WebView, installs a client that keeps every link inside it, and starts loading.
 * The lifecycle overrides pause and resume the WebView along with the activity, stop an unfinished
 * load in onStop and reload it in onRestart, save and restore its state, and tear it down on
 * destroy. The snackbar container is the view the base class uses for connection messages.
 */
package com.quarinia.audio.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarinia.audio.ui.feedback.ToolbarStyler;
import com.quarinia.audio.util.Logger;

public class WebViewActivity extends BaseAudioActivity
{

    /**
     * These fields are assigned from outside this class; initViews needs all of them except title.
     */
    Toolbar toolbar;
    ViewGroup snackbarContainer;
    WebView webView;
    String title;
    String url;
    /**
     * For example, progress 60 in onStop makes this true and onRestart reloads, while a finished
     * page at 100 is left alone.
     */
    private boolean loadStopped;

    protected void onNewIntent(Intent intent)
    {
        // Only replaces the stored intent; the page that is already loaded does not change.
        setIntent(intent);
    }

    void initViews()
    {
        Logger.debug("WebViewActivity", "initViews " + url);
        setupToolbar();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setAppCacheEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new InternalWebViewClient());
        webView.loadUrl(url);
    }

    private void setupToolbar()
    {
        if (title != null)
        {
            toolbar.setTitle(title);
        }
        ToolbarStyler.style(this, toolbar);
    }

    protected void onPause()
    {
        webView.onPause();
        super.onPause();
    }

    protected void onResume()
    {
        super.onResume();
        webView.onResume();
    }

    public void onStop()
    {
        // A page still loading is loaded again when the user comes back.
        loadStopped = webView.getProgress() < 100;
        webView.stopLoading();
        super.onStop();
    }

    protected void onRestart()
    {
        super.onRestart();
        if (loadStopped)
        {
            webView.reload();
        }
    }

    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Adds the WebView's history to the same bundle that onRestoreInstanceState later restores
        // from.
        webView.saveState(bundle);
    }

    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
        if (bundle != null)
        {
            webView.restoreState(bundle);
        }
    }

    protected void onDestroy()
    {
        if (webView != null)
        {
            // The WebView is detached from its parent first, so it is no longer in the hierarchy
            // when it is destroyed.
            ViewGroup parent = (ViewGroup)webView.getParent();
            if (parent != null)
            {
                parent.removeView(webView);
            }
            webView.removeAllViews();
            // false clears only the in-memory cache and keeps the files on disk.
            webView.clearCache(false);
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public View getSnackbarView()
    {
        return snackbarContainer;
    }

    // Keeps every navigation inside this WebView.
    private class InternalWebViewClient extends WebViewClient
    {

        public boolean shouldOverrideUrlLoading(WebView webview, String targetUrl)
        {
            Logger.debug("WebViewActivity", "shouldOverrideUrlLoading: " + targetUrl);
            webview.loadUrl(targetUrl);
            // Returning true tells the WebView the load was handled here, so it does not start one
            // of its own.
            return true;
        }

    }

}
