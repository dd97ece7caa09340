/*
 * Shows the guide index as an expandable list of categories, with a second list that replaces it
 * while a search query is active. initViews sets up the toolbar, navigation drawer and both list
 * managers. loadGuideData then creates the guide source, and onGuideDataLoaded makes it the search
 * handler and adapter data, restores the saved expansion state and handles any search intent.
 * Queries come back through onSearchQuery, which swaps list visibility. Child clicks open a guide
 * page and record analytics that depend on whether a search is active.
 */
package com.quarinia.audio.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.quarinia.audio.adapter.ExpandableGuideAdapter;
import com.quarinia.audio.adapter.GuideCategoryAdapter;
import com.quarinia.audio.adapter.GuideSubcategoryAdapter;
import com.quarinia.audio.content.DrawerMenuItem;
import com.quarinia.audio.content.b.CategoryGuides;
import com.quarinia.audio.content.b.FreedomGuides;
import com.quarinia.audio.content.b.GuideSource;
import com.quarinia.audio.controller.search.SearchMenuManager;
import com.quarinia.audio.list.ExpandableListManager;
import com.quarinia.audio.list.ListManager;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.NavigationDrawerFactory;
import com.quarinia.audio.analytics.AnalyticsTracker;
import com.quarinia.audio.analytics.GuideAnalytics;
import com.quarinia.audio.R;

public class GuideIndexActivity extends BaseAudioActivity
        implements ExpandableGuideAdapter.ChildClickListener, SearchMenuManager.SearchListener, ExpandableListManager.GroupListener {
    ViewGroup rootView;
    RecyclerView guideList;
    Toolbar toolbar;
    RecyclerView searchList;
    /**
     * Passed unchanged to every analytics call made by this screen.
     */
    int analyticsId = 0;

    private com.mikepenz.materialdrawer.Drawer navigationDrawer;
    private CategoryGuides dataProvider;
    /**
     * Expansion state read in onCreate and handed to the guide list manager once the data is
     * loaded.
     */
    private Parcelable savedRecyclerState;
    private SearchMenuManager searchController;
    private ListManager searchResultsManager;
    private ExpandableListManager guideListManager;
    private GuideCategoryAdapter guideAdapter;
    private GuideSubcategoryAdapter searchAdapter;
    /**
     * Set by onSearchQuery from whether the query has non-blank text; it decides which analytics
     * event a child click records.
     */
    private boolean searching = false;
    /**
     * Milliseconds of the latest non-blank query, read by the delayed analytics check.
     */
    private long lastSearchTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("GuideIndexActivity", "onCreate");

        savedRecyclerState = savedInstanceState != null ? savedInstanceState.getParcelable("RecyclerViewExpandableItemManager")
                : null;

        // Created here so it exists before the options menu and initViews use it.
        searchController = new SearchMenuManager();
        searchController.setListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.info("GuideIndexActivity", "onNewIntent");
        // The new intent replaces the stored one so that getIntent returns it later.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Intents with other actions are ignored.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra("query");
            Logger.info("GuideIndexActivity", "handleIntent ACTION_SEARCH - query: " + query);
            searchController.conductSearch(query);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);
        searchController.setupMenu(this, menu);
        return true;
    }

    void initViews() {
        Logger.info("GuideIndexActivity", "initViews");

        setSupportActionBar(toolbar);
        navigationDrawer = NavigationDrawerFactory.create(this, toolbar, DrawerMenuItem.GUIDES.getIndex());
        guideListManager = new ExpandableListManager(this, guideList);
        guideListManager.setListener(this);
        searchResultsManager = new ListManager(this, searchList);

        // Loading comes after the list managers are created because onGuideDataLoaded sets both of
        // them up.
        loadGuideData();

        AnalyticsTracker.sendScreenHit("Guide Index");
    }

    void loadGuideData() {
        Logger.info("GuideIndexActivity", "loadGuideData");
        dataProvider = new FreedomGuides(this);
        onGuideDataLoaded();
    }

    void onGuideDataLoaded() {
        Logger.info("GuideIndexActivity", "onGuideDataLoaded - dataProvider: " + dataProvider);

        // Without a data source the lists are left unset, but the toolbar title is still set.
        if (dataProvider != null) {
            searchController.setSearchHandler(dataProvider);

            guideAdapter = new GuideCategoryAdapter(this, dataProvider);
            guideAdapter.setListener(this);

            searchAdapter = new GuideSubcategoryAdapter(dataProvider);
            searchAdapter.setListener(this);

            // The saved expansion state from onCreate is restored here, after the adapter exists.
            guideListManager.setup(savedRecyclerState, guideAdapter);
            searchResultsManager.setup(searchAdapter);
            // A search that started this screen runs once its lists exist.
            handleIntent(getIntent());
        }

        toolbar.setTitle(getString(DrawerMenuItem.GUIDES.getTitleResId()));
    }

    @Override
    public View getSnackbarView() {
        return rootView;
    }

    @Override
    public void onChildClick(GuideSource.GroupItem parent, GuideSource.ChildItem child) {
        // Both ids are narrowed to int; the guide source uses them to find the layout resource
        // that the guide page inflates.
        int groupId = (int) parent.getId();
        int childId = (int) child.getId();

        Logger.info("GuideIndexActivity", "onItemSelected - groupId: " + groupId + ", childId: " + childId);

        GuidePageActivity.start(this, child.getTitle(), dataProvider.getChildResourceId(groupId, childId));

        GuideAnalytics.trackGuideHit(analyticsId, groupId, childId);

        // The guide hit is recorded in every case; a click during a search is also counted as a
        // search selection, and otherwise as a menu item.
        if (searching) {
            GuideAnalytics.trackSearchSelect(analyticsId);
        } else {
            GuideAnalytics.trackMenuItem(analyticsId, groupId, childId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.info(this, "onPause");

        // An open drawer is closed whenever the screen pauses.
        if (navigationDrawer != null && navigationDrawer.isDrawerOpen()) {
            navigationDrawer.closeDrawer();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the listener stops the search manager from calling back into this activity once
        // it is destroyed.
        if (searchController != null) {
            searchController.clearListener();
        }
        super.onDestroy();
    }

    @Override
    public void onSearchCollapsed() {
        Logger.info("GuideIndexActivity", "onSearchMenuCollapse");
        // Conducts a null search to reset the results; the cancel event is recorded on each
        // collapse.
        searchController.conductSearch(null);
        GuideAnalytics.trackSearchCancel(analyticsId);
    }

    @Override
    public void onSearchExpanded() {
    }

    @Override
    public void onSearchQuery(final String query) {
        Logger.info("GuideIndexActivity", "onFilteringResults - query: " + query);

        // Null, empty and whitespace-only queries all take the branch that shows the guide list
        // again.
        if (query != null && !query.trim().isEmpty()) {
            searching = true;
            guideList.setVisibility(View.GONE);
            searchList.setVisibility(View.VISIBLE);
            searchAdapter.notifyDataSetChanged();

            // Each query schedules a check 1100 ms later that sends analytics only if more than
            // 1000 ms have passed since the latest query. With queries at 0 ms and 500 ms, the
            // check at 1100 ms sees 600 ms and sends nothing, while the check at 1600 ms sees 1100
            // ms and sends the second query.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only send analytics for the search query if no later query was made
                    // within the last second
                    if (new org.joda.time.DateTime().getMillis() - lastSearchTime > 1000) {
                        GuideAnalytics.trackSearch(analyticsId, query);
                    }
                }
            }, 1100);

            // Set after posting, so the delayed check sees the time of whichever query came last.
            lastSearchTime = new org.joda.time.DateTime().getMillis();
        } else {
            searching = false;
            guideList.setVisibility(View.VISIBLE);
            searchList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        Logger.info("GuideIndexActivity", "onItemExpanded - groupPosition: " + groupPosition);
        // Section expand and collapse are recorded with the group position and a flag for the
        // direction.
        GuideAnalytics.trackMenuSection(analyticsId, groupPosition, true);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        Logger.info("GuideIndexActivity", "onItemCollapsed - groupPosition: " + groupPosition);
        GuideAnalytics.trackMenuSection(analyticsId, groupPosition, false);
    }
}
