/*
 * Drives a ViewPager from a list of items and mirrors the current page in a row of dot images. The
 * constructor wraps the items in ItemPagerAdapter, starts at page 0, registers itself as the page
 * listener and builds one dot per item. onPageSelected then moves the highlight and forwards the
 * position. Subclasses supply each page's view through createItemView.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

import java.util.ArrayList;

public abstract class ViewPagerDots<T> implements ViewPager.OnPageChangeListener {

    public interface PageSelectedListener {
        void onPageSelected(int position);
    }

    private Context context;
    private ViewPager viewPager;
    private PageSelectedListener listener;
    private LinearLayout container;
    private ItemPagerAdapter adapter;
    private ImageView[] dots;
    private boolean dotsCreated = false;

    public ViewPagerDots(ViewPager viewPager, LinearLayout container, ArrayList<T> items, PageSelectedListener listener) {
        this.context = viewPager.getContext();
        this.viewPager = viewPager;
        this.container = container;
        this.listener = listener;

        adapter = new ItemPagerAdapter(items);
        this.viewPager.setAdapter(adapter);
        this.viewPager.setCurrentItem(0);
        // This setter keeps a single listener, replacing any set earlier on the pager.
        this.viewPager.setOnPageChangeListener(this);

        createDots();
    }

    public Context getContext() {
        return context;
    }

    public ArrayList<T> getItems() {
        return adapter.getItems();
    }

    private void createDots() {
        // Dots are built once from the item count here, and onPageSelected indexes dots by page,
        // so the item count must not change afterwards.
        final int size = adapter.getCount();
        dots = new ImageView[size];

        LayoutInflater layoutInflater = LayoutInflater.from(context);

        for (int i = 0; i < size; ++i) {
            dots[i] = (ImageView) layoutInflater.inflate(R.layout.item_view_pager_counter_dot, container, false);
            container.addView(dots[i]);
        }

        // With no items, no dot is highlighted.
        if (dots.length > 0) {
            dots[0].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.view_pager_counter_dot_selected));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Logger.debug("ViewPagerManager", "onPageSelected: " + position);

        // E.g. with three dots and position 2, dots 0 and 1 get the normal image, then dot 2 gets
        // the selected one.
        for (int i = 0; i < dots.length; ++i) {
            if (i == position) {
                continue;
            }

            dots[i].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.view_pager_counter_dot_normal));
        }

        dots[position].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.view_pager_counter_dot_selected));

        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * The returned view must be added to container, since destroyItem removes it and
     * isViewFromObject matches the view itself.
     */
    public abstract View createItemView(ViewGroup container, int position);

    // Pager Adapter

    class ItemPagerAdapter extends PagerAdapter {

        private ArrayList<T> items;

        public ArrayList<T> getItems() {
            // Returns the list passed to the constructor, not a copy.
            return items;
        }

        public ItemPagerAdapter(ArrayList<T> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object from instantiateItem is the page view itself, so identity is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createItemView(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }
}
