/*
 * Attaches the graph-history layout to GraphHistoryViewGroup and fills in its history controls:
 * the title label, the back and forward buttons with their icons, and the seek bar. Each
 * constructor registers this view on a private notifier. The first onFinishInflate inflates
 * view_group_graph_history into this view and fires that notifier, which calls onViewChanged to
 * look up the six children and then run initViews. The lookups and initViews complete before
 * super.onFinishInflate.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarinia.audio.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GraphHistoryViewGroup_
    extends GraphHistoryViewGroup
    implements HasViews, OnViewChangedListener {

    /**
     * Makes inflation and binding happen only once per instance; without it a second
     * onFinishInflate would add a duplicate set of children and rebind the fields.
     */
    private boolean initialized = false;
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    public GraphHistoryViewGroup_(Context context) {
        super(context);
        init();
    }

    public GraphHistoryViewGroup_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraphHistoryViewGroup_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void onFinishInflate() {
        if (!initialized) {
            initialized = true;
            inflate(getContext(), R.layout.view_group_graph_history, this);
            notifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        historyLabel = (TextView) hasViews.internalFindViewById(R.id.graph_history_title);
        // The back and forward controls are ViewGroups; their images are looked up separately into
        // backIcon and forwardIcon.
        backButton = (ViewGroup) hasViews.internalFindViewById(R.id.back_history_button);
        forwardButton = (ViewGroup) hasViews.internalFindViewById(R.id.forward_history_button);
        historySeekBar = (SeekBar) hasViews.internalFindViewById(R.id.graph_history_bar);
        forwardIcon = (ImageView) hasViews.internalFindViewById(R.id.forward_history_image);
        backIcon = (ImageView) hasViews.internalFindViewById(R.id.back_history_image);

        // Called last, so it runs with every history field already assigned; a missing id leaves
        // that field null.
        initViews();
    }
}
