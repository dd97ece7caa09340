/*
 * Adds view binding and a launch builder on top of OnboardingActivity, using the
 * AndroidAnnotations API. onCreate briefly swaps in this instance's OnViewChangedNotifier, so that
 * inject registers the activity with it, and then puts the previous notifier back. Each
 * setContentView overload then notifies it, which runs onViewChanged to find the pager, counter
 * and buttons, wire the buttons to pairing, shop and skip, and call setupPager. IntentBuilder
 * builds the intent that starts this activity from a context or a fragment.
 */
package com.quarinia.audio.controller;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quarinia.audio.R;

import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WelcomeActivity_ extends OnboardingActivity
  implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener
{
  /**
   * Per-instance notifier; only listeners registered while it is swapped in during onCreate
   * receive its view-changed calls.
   */
  private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

  public void onCreate(Bundle bundle)
  {
    // Must wrap inject: registerOnViewChangedListener adds to whichever notifier is current, so
    // this swap sends the registration to injector.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.injector);
    inject(bundle);
    super.onCreate(bundle);
    // Puts back the notifier that was current before, so later registrations do not go to this
    // activity's injector.
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Setting the layout triggers the view binding in onViewChanged, so it must follow super.onCreate,
    // which loads the skip text colors used later.
    setContentView(R.layout.activity_welcome);
  }

  /**
   * Lets onViewChanged look up views through the HasViews interface.
   */
  public <T extends View> T internalFindViewById(int viewId)
  {
    return findViewById(viewId);
  }

  private void inject(Bundle bundle)
  {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  public void setContentView(int layoutResId)
  {
    super.setContentView(layoutResId);
    // Each overload notifies after the layout is in place, so onViewChanged sees the new views;
    // calling any overload again binds again and reruns setupPager.
    this.injector.notifyViewChanged(this);
  }

  public void setContentView(View view, ViewGroup.LayoutParams layoutParams)
  {
    super.setContentView(view, layoutParams);
    this.injector.notifyViewChanged(this);
  }

  public void setContentView(View view)
  {
    super.setContentView(view);
    this.injector.notifyViewChanged(this);
  }

  public static IntentBuilder intentBuilder(Context context)
  {
    return new IntentBuilder(context);
  }

  /**
   * A button missing from the layout just gets no listener, but setupPager, which runs last, uses
   * viewPager and counterLayout, so the layout must contain both ids.
   */
  public void onViewChanged(org.androidannotations.api.view.HasViews views)
  {
    this.viewPager = ((ViewPager)views.internalFindViewById(R.id.view_pager));
    this.counterLayout = ((LinearLayout)views.internalFindViewById(R.id.view_pager_counter));
    this.pairButton = ((Button)views.internalFindViewById(R.id.button_pair));
    this.shopButton = ((Button)views.internalFindViewById(R.id.button_shop));
    this.skipButton = ((Button)views.internalFindViewById(R.id.button_skip_onboarding));
    if (this.pairButton != null)
      this.pairButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          WelcomeActivity_.this.launchPairing();
        }
      });
    if (this.shopButton != null)
      this.shopButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          WelcomeActivity_.this.openShop();
        }
      });
    if (this.skipButton != null)
      this.skipButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          WelcomeActivity_.this.finishOnboarding();
        }
      });
    setupPager();
  }

  public static class IntentBuilder extends org.androidannotations.api.builder.ActivityIntentBuilder<WelcomeActivity_.IntentBuilder>
  {
    private Fragment fragment;
    private android.support.v4.app.Fragment supportFragment;

    public IntentBuilder(Context context)
    {
      super(context, WelcomeActivity_.class);
    }

    // Starts the activity for a result from the fragment or context this builder belongs to.
    public PostActivityStarter startForResult(int requestCode)
    {
      // Tries the support fragment first, then the framework fragment, then an Activity context;
      // any other context falls back to startActivity, which returns no result.
      if (this.supportFragment != null)
        this.supportFragment.startActivityForResult(this.intent, requestCode);
      else if (this.fragment != null)
        this.fragment.startActivityForResult(this.intent, requestCode, this.lastOptions);
      else if ((this.context instanceof Activity))
        android.support.v4.app.ActivityCompat.startActivityForResult((Activity)this.context, this.intent, requestCode, this.lastOptions);
      else
        this.context.startActivity(this.intent, this.lastOptions);
      // Wraps the builder's context in the returned PostActivityStarter.
      return new PostActivityStarter(this.context);
    }
  }
}
