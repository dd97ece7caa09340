/*
 * Pager adapter for the onboarding screens. For each OnboardingPage it builds a page view from one
 * shared layout, fills in the title, description and background bitmap, and records the page's
 * description view under its position. While the user drags between pages, onPageScrolled
 * cross-fades the outgoing page's description against the incoming one, using the scroll offset.
 * ViewPagerDots supplies the item list, the context and the base scroll handling.
 */
package com.quarinia.audio.ui;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarinia.audio.imageloading.ImageLoader;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Onboarding pager adapter implementation
 */
public class OnboardingPagerAdapter extends ViewPagerDots<OnboardingPagerAdapter.OnboardingPage> {

    /**
     * Maps a page position to that page's description view. Entries are added as pages are created
     * and never removed, so a page that is created again replaces its old entry.
     */
    private HashMap<Integer, TextView> pageMap = new HashMap<>();
    /**
     * Overwritten on every page creation, so it only ever refers to the title of the page created
     * most recently.
     */
    private TextView titleTextView;

    public OnboardingPagerAdapter(ViewPager viewPager, LinearLayout pagerDots,
                                  ArrayList<OnboardingPage> pages, PageSelectedListener listener) {
        super(viewPager, pagerDots, pages, listener);
    }

    @Override
    public View createItemView(ViewGroup container, int position) {
        Logger.debug("OnboardingViewPagerManager", "getViewForPosition - position: " + position);

        OnboardingPage page = getItems().get(position );

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        View view = layoutInflater.inflate(R.layout.view_pager_item_onboarding, container, false);

        ImageView imageView = (ImageView)view.findViewById(R.id.image_welcome_background);
        TextView textView = (TextView)view.findViewById(R.id.text_welcome_description);
        titleTextView = (TextView)view.findViewById(R.id.text_welcome_title);
        titleTextView.setText(getItems().get(position).getTitle());
        textView.setText(page.getDescription());
        imageView.setImageBitmap(ImageLoader.loadBitmap(getContext(),
                getContext().getResources(), page.getImageResId()));

        // The view is added to the container here, before it is returned to the pager.
        container.addView(view);
        pageMap.put(position, textView);

        return view;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        TextView currentPageView = pageMap.get(position);
        TextView nextPageView = null;
        // The bound is the number of positions created so far, not the item count. For example,
        // with only pages 0 and 1 created the size is 2, so scrolling from position 1 finds no
        // next view.
        int nextPagePosition = position + 1;
        if (nextPagePosition < pageMap.size()) {
            nextPageView = pageMap.get(nextPagePosition);
        }
        if (currentPageView != null) {
            // At offset 0.25 the current description gets alpha 0.75 and the next one 0.25; the
            // two always sum to 1.
            currentPageView.setAlpha(1.0f - positionOffset);
        }
        if (nextPageView != null) {
            nextPageView.setAlpha(positionOffset);
        }
    }

    /**
     * Immutable value holder for one onboarding page; accentResId is stored and exposed but not
     * read by this adapter.
     */
    public static class OnboardingPage {

        private int imageResId;
        private int accentResId;
        private String title;
        private String description;

        public int getImageResId() { return imageResId; }
        public int getAccentResId() { return accentResId; }
        public String getTitle() { return title; }
        public String getDescription() { return description; }

        public OnboardingPage(String title, String description, int imageResId, int accentResId) {
            this.imageResId = imageResId;
            this.accentResId = accentResId;
            this.title = title;
            this.description = description;
        }
    }
}
