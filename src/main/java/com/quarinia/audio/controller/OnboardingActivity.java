/*
 * Shows a swipeable onboarding carousel with three ways out: pairing a headset, opening the shop
 * page, or skipping to the dashboard. A subclass assigns the views and click handlers and then
 * calls setupPager. setupPager builds pages from four parallel resource arrays and hands them to
 * an OnboardingPagerAdapter, which reports page changes through onPageSelected. Each selected page
 * sets the skip button's text color, stores its accent resource for the pairing screen, and sends
 * a screen hit for the first four positions.
 */
package com.quarinia.audio.controller;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quarinia.audio.ui.OnboardingPagerAdapter;
import com.quarinia.audio.ui.ViewPagerDots;
import com.quarinia.audio.util.AndroidUtils;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.SharedPreferenceAccessor;
import com.quarinia.audio.analytics.AnalyticsTracker;
import com.quarinia.audio.analytics.SideMenuAnalytics;
import com.quarinia.audio.R;

import java.util.ArrayList;

public class OnboardingActivity extends AppCompatActivity
  implements ViewPagerDots.PageSelectedListener
{

  /**
   * These view fields are assigned by the subclass once the layout is set and stay null until
   * then.
   */
  Button pairButton;
  Button shopButton;

  Button skipButton;
  /**
   * Accent resource of the current page, zero until a page is selected; launchPairing passes it as
   * the pairing screen's background image.
   */
  private int selectedColor = 0;
  /**
   * Obtained in onCreate and recycled in onDestroy; onPageSelected reads it by page index.
   */
  private TypedArray skipTextColors;

  LinearLayout counterLayout;

  private OnboardingPagerAdapter pagerPresenter;

  ViewPager viewPager;

  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    this.skipTextColors = getResources().obtainTypedArray(R.array.welcome_skip_text_color);
  }

  protected void onDestroy()
  {
    this.skipTextColors.recycle();
    super.onDestroy();
  }

  void setupPager()
  {
    // Keeps three pages on each side of the current one alive, so nearby pages are not rebuilt
    // while swiping.
    this.viewPager.setOffscreenPageLimit(3);
    this.viewPager.setPageTransformer(false, new com.e.a.ParallaxPageTransformer(R.id.image_welcome_background));
    // pagerPresenter is assigned before onPageSelected(0), so any callback into onPageSelected can
    // read its items.
    this.pagerPresenter = new OnboardingPagerAdapter(this.viewPager, this.counterLayout, buildPages(), this);
    this.pagerPresenter.onPageSelected(0);
  }

  private ArrayList<OnboardingPagerAdapter.OnboardingPage> buildPages()
  {
    // The four arrays are read in parallel by index; each of the other three needs at least as
    // many entries as welcome_title, or the loop throws ArrayIndexOutOfBoundsException, and any
    // extra entries are ignored.
    String[] titles = getResources().getStringArray(R.array.welcome_title);
    String[] descriptions = getResources().getStringArray(R.array.welcome_description);
    String[] backgrounds = getResources().getStringArray(R.array.welcome_background);
    String[] blurredBackgrounds = getResources().getStringArray(R.array.welcome_background_blur);
    ArrayList<OnboardingPagerAdapter.OnboardingPage> pages = new ArrayList<>();
    int i = 0;
    while (i < titles.length)
    {
      String title = titles[i];
      String description = descriptions[i];
      String background = backgrounds[i];
      String blurredBackground = blurredBackgrounds[i];
      // Background entries are names that AndroidUtils.getDrawableId turns into the ids each page
      // stores.
      int backgroundId = AndroidUtils.getDrawableId(this, background);
      int blurredBackgroundId = AndroidUtils.getDrawableId(this, blurredBackground);
      pages.add(new OnboardingPagerAdapter.OnboardingPage(title, description, backgroundId, blurredBackgroundId));
      i++;
    }
    return pages;
  }

  // Request code 1 is the pairing flow started by launchPairing().
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Pairing that is cancelled or fails leaves onboarding open.
    if ((requestCode == 1) && (resultCode == RESULT_OK))
    {
      Logger.info("WelcomeActivity", "onActivityResult - finishing onboarding");
      finish();
    }
  }

  void launchPairing()
  {
    // Request code 1 ties this launch to the check in onActivityResult.
    PairActivity_.builder(this).setBackgroundImageResId(this.selectedColor).startForResult(1);
  }

  void openShop()
  {
    AndroidUtils.openWebUrlFromResource(this, R.string.shop_url);
  }

  void finishOnboarding()
  {
    // Marks onboarding as skipped and tracks the skip, then opens the dashboard and finishes, so
    // Back does not return here.
    SharedPreferenceAccessor.markWelcomeScreenSkipped(getApplicationContext());
    SideMenuAnalytics.trackOnboardingSkip();
    DashboardActivity_.builder(this).start();
    finish();
  }

  @Override
  public void onPageSelected(int position)
  {
    Logger.debug("WelcomeActivity", "onPageSelected - " + position);
    // Falls back to the white button text color when the array holds no resource at this position.
    int colorResId = this.skipTextColors.getResourceId(position, R.color.white_circle_button_text_color);
    this.skipButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), colorResId));
    // get(position) throws IndexOutOfBoundsException if position is past the adapter's item list.
    this.selectedColor = this.pagerPresenter.getItems().get(position).getAccentResId();
    // Only positions 0 to 3 send a screen hit; a later page sends none.
    switch (position)
    {
    case 0:
      AnalyticsTracker.sendScreenHit("Onboarding 0");
      break;
    case 1:
      AnalyticsTracker.sendScreenHit("Onboarding 1");
      break;
    case 2:
      AnalyticsTracker.sendScreenHit("Onboarding 2");
      break;
    case 3:
      AnalyticsTracker.sendScreenHit("Onboarding 3");
      break;
    default:
      break;
    }
  }
}
