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

import com.logitech.ue.uecustom.R;

import org.a.a.a.e;
import org.a.a.b.c;

/**
 * Subclass of OnboardingActivity that binds its view fields and click handlers once a content view
 * is set; launch it through intentBuilder().
 */
public final class WelcomeActivity_ extends OnboardingActivity
  implements org.a.a.b.a_2, org.a.a.b.b_2
{
  private final c injector = new c();

  public void onCreate(Bundle bundle)
  {
    // The injector is made the current notifier only while super.onCreate runs, and the previous
    // one is put back afterwards, so nesting does not leak this activity's notifier.
    c previousNotifier = c.a(this.injector);
    inject(bundle);
    super.onCreate(bundle);
    c.a(previousNotifier);
    // Setting the layout triggers the view binding in a(...), so it must follow super.onCreate,
    // which loads the skip text colors used later.
    setContentView(R.layout.activity_welcome);
  }

  /**
   * Looks a view up by id for the binder; returns null when the id is not in the current layout.
   */
  public <T extends View> T c(int viewId)
  {
    return findViewById(viewId);
  }

  private void inject(Bundle bundle)
  {
    c.a((org.a.a.b.b_2) this);
  }

  /**
   * Each setContentView overload re-runs the view binding, so fields always refer to the views of
   * the most recent layout.
   */
  public void setContentView(int layoutResId)
  {
    super.setContentView(layoutResId);
    this.injector.a((org.a.a.b.a_2) this);
  }

  public void setContentView(View view, ViewGroup.LayoutParams layoutParams)
  {
    super.setContentView(view, layoutParams);
    this.injector.a((org.a.a.b.a_2) this);
  }

  public void setContentView(View view)
  {
    super.setContentView(view);
    this.injector.a((org.a.a.b.a_2) this);
  }

  public static IntentBuilder intentBuilder(Context context)
  {
    return new IntentBuilder(context);
  }

  /**
   * Binds views from the current layout; a button missing from the layout gets no click listener
   * instead of failing.
   */
  public void a(org.a.a.b.a_2 views)
  {
    this.viewPager = ((ViewPager)views.c(R.id.view_pager));
    this.counterLayout = ((LinearLayout)views.c(R.id.view_pager_counter));
    this.pairButton = ((Button)views.c(R.id.button_pair));
    this.shopButton = ((Button)views.c(R.id.button_shop));
    this.skipButton = ((Button)views.c(R.id.button_skip_onboarding));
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
    // Runs last because the pager setup needs viewPager and counterLayout to be bound already.
    setupPager();
  }

  public static class IntentBuilder extends org.a.a.a.a_2<WelcomeActivity_.IntentBuilder>
  {
    private Fragment fragment;
    private android.support.v4.a.i supportFragment;

    public IntentBuilder(Context context)
    {
      super(context, WelcomeActivity_.class);
    }

    // Starts the activity for a result from the fragment or context this builder belongs to.
    public e a(int requestCode)
    {
      // Tries the support fragment, then the fragment, then an Activity context; a plain Context
      // cannot receive a result, so there the request code is dropped and the activity is just
      // started.
      if (this.supportFragment != null)
        this.supportFragment.startActivityForResult(this.c, requestCode);
      else if (this.fragment != null)
        this.fragment.startActivityForResult(this.c, requestCode, this.a);
      else if ((this.b instanceof Activity))
        android.support.v4.a.a_2.a((Activity)this.b, this.c, requestCode, this.a);
      else
        this.b.startActivity(this.c, this.a);
      return new e(this.b);
    }
  }
}
