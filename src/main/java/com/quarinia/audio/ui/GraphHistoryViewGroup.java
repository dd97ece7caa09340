/*
 * Drives the EQ edit history strip, where a SeekBar, back and forward buttons and a label track
 * the pointer of a shared GraphHistory. initViews must run after the child view fields are
 * assigned and before setGraphHistory or addRecord, because those methods touch the seek bar and
 * icons. Adding a record discards everything past the pointer, appends five bands and moves the
 * bar to the end. Button clicks and user drags move the bar and the pointer together and report
 * the chosen record's bands to the registered listener.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarinia.audio.model.PresetBand;
import com.quarinia.audio.ui.graph.GraphHistory;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.analytics.EqAnalytics;
import com.quarinia.audio.R;

import java.util.List;

public class GraphHistoryViewGroup extends RelativeLayout implements View.OnClickListener {

    /**
     * Only one listener is held, so a later call replaces the earlier one; with null, selectRecord
     * reports nothing.
     */
    public void setOnGraphHistoryRecordSelectedListener(final OnGraphHistoryRecordSelectedListener listener) {
        recordSelectedListener = listener;
    }

    private OnGraphHistoryRecordSelectedListener recordSelectedListener;
    private GraphHistory graphHistory;
    /**
     * These child view fields are never assigned in this class; they must be set before initViews
     * runs, or the calls there fail on null.
     */
    TextView historyLabel;
    ViewGroup backButton;
    ViewGroup forwardButton;
    SeekBar historySeekBar;
    ImageView backIcon;
    ImageView forwardIcon;

    public GraphHistoryViewGroup(final Context context) {
        this(context, null);
    }

    public GraphHistoryViewGroup(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GraphHistoryViewGroup(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Logger.debug(TAG, "init");
    }

    /**
     * The seek bar starts disabled and stays so until setGraphHistory or addRecord finds more than
     * one record. The label's visibility is decided once, from the orientation in effect at this
     * call.
     */
    void initViews() {
        Logger.debug(TAG, "initViews");
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        historySeekBar.setEnabled(false);
        historySeekBar.setOnSeekBarChangeListener(seekBarListener);
        final Resources resources = getResources();
        final Configuration configuration = resources.getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.debug(TAG, "initViews - landscape mode");
            historyLabel.setVisibility(View.GONE);
        } else {
            Logger.debug(TAG, "initViews - portrait mode");
            historyLabel.setVisibility(View.VISIBLE);
        }

    }

    public GraphHistory getGraphHistory() {
        return graphHistory;
    }

    /**
     * The seek bar's max is the last valid index, so a history of 5 records gives max 4. Progress
     * starts at the history's own pointer. With a single record the max is 0 and the bar and icons
     * are disabled.
     */
    public void setGraphHistory(final GraphHistory graphHistory) {
        this.graphHistory = graphHistory;
        final int historyLength = graphHistory.getHistoryLength();
        historySeekBar.setMax(historyLength - 1);
        historySeekBar.setProgress(graphHistory.getPointer());
        setHistoryBarEnabled(graphHistory.getHistoryLength() > 1);
    }

    /**
     * Only the icons are disabled, not the button containers, so clicks still reach onClick;
     * canGoBack and canGoForward are what stop a move there.
     */
    private void setHistoryBarEnabled(final boolean enabled) {
        Logger.debug(TAG, "setting history bar/buttons enabled: " + enabled);
        historySeekBar.setEnabled(enabled);
        forwardIcon.setEnabled(enabled);
        backIcon.setEnabled(enabled);
    }

    /**
     * Add a new preset EQ record.
     *
     * @param band1 the 1st band
     * @param band2 the 2nd band
     * @param band3 the 3rd band
     * @param band4 the 4th band
     * @param band5 the 5th band
     */
    public void addRecord(final PresetBand band1, final PresetBand band2, final PresetBand band3, final PresetBand band4, final PresetBand band5) {
        graphHistory.clearFrom(graphHistory.getPointer() + 1); // clear out any history bands that may lie beyond the current pointer
        graphHistory.addBands(band1, band2, band3, band4, band5);
        Logger.info(TAG, "addRecord - historyLength: " + graphHistory.getHistoryLength() + ", band1: " + band1 + ", band2: " + band2 + ", band3: " + band3 + ", band4: " + band4 + ", band5: " + band5);
        // Index of the newly added record, which is the last one; the bar's max, its progress and
        // the history pointer all move there.
        final int totalRecords = graphHistory.getHistoryLength() - 1;
        historySeekBar.setMax(totalRecords);
        historySeekBar.setProgress(totalRecords);
        setHistoryBarEnabled(graphHistory.getHistoryLength() > 1);
        // The pointer is set to match the bar. setProgress above does not trigger selectRecord,
        // because the bar listener acts only on user changes.
        graphHistory.setPointer(totalRecords);
    }

    public void addRecordFromList(final List<PresetBand> presetBandList) {
        // Lists of any other size are ignored without feedback; with exactly five, the bands are
        // passed in list order.
        if (presetBandList.size() == NUM_BANDS) {
            addRecord(presetBandList.get(0), presetBandList.get(1), presetBandList.get(2), presetBandList.get(3), presetBandList.get(4));
        }
    }

    @Override
    public void onClick(final View v) {
        // Buttons are told apart by resource id. Analytics are recorded for each press, even when
        // goBack or goForward finds no record to move to.
        if (v.getId() == R.id.back_history_button) {
            goBack();
            EqAnalytics.trackHistoryBack(getContext().getApplicationContext());
        } else if (v.getId() == R.id.forward_history_button) {
            goForward();
            EqAnalytics.trackHistoryForward(getContext().getApplicationContext());
        }
    }

    /**
     * Whether there is a previous preset EQ record to move to.
     */
    private boolean canGoBack() {
        // The seek bar's progress, not the history pointer, is the position checked; goBack,
        // goForward, the bar listener and setGraphHistory keep the two equal.
        final int pointer = historySeekBar.getProgress();
        return graphHistory.getHistoryLength() > 1 && pointer > 0;
    }

    /**
     * Whether there is a next preset EQ record to move to.
     */
    private boolean canGoForward() {
        final int pointer = historySeekBar.getProgress();
        // Example: with 4 records and progress 3, the test 3 < 3 fails, so forward does nothing at
        // the last record.
        return graphHistory.getHistoryLength() > 1 && pointer < graphHistory.getHistoryLength() - 1;
    }

    private void goBack() {
        if (canGoBack()) {
            // The bar moves first, and the pointer and listener then read its new progress, so all
            // three agree. incrementProgressBy is not a user change, so the bar listener does not
            // fire a second selection.
            historySeekBar.incrementProgressBy(-1);
            graphHistory.setPointer(historySeekBar.getProgress());
            selectRecord(historySeekBar.getProgress());
        }
    }

    private void goForward() {
        if (canGoForward()) {
            historySeekBar.incrementProgressBy(1);
            graphHistory.setPointer(historySeekBar.getProgress());
            selectRecord(historySeekBar.getProgress());
        }
    }

    /**
     * Bands are fetched from the history at the given index. They are reported only when a
     * listener is set and the history returns a non-null list.
     */
    private void selectRecord(final int progress) {
        if (recordSelectedListener != null) {
            final List<PresetBand> bands = graphHistory.getBands(progress);
            if (bands != null) {
                Logger.info(TAG, "selectHistoryRecord: " + progress);
                recordSelectedListener.onRecordSelected(progress, bands);
            }
        }
    }

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Programmatic changes from setProgress and incrementProgressBy arrive with fromUser
            // false and are skipped here, because those callers update the pointer and selection
            // themselves.
            if (fromUser) {
                graphHistory.setPointer(progress);
                selectRecord(progress);
                EqAnalytics.trackHistorySlider(getContext().getApplicationContext());
            }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {

        }
    };

    /**
     * Receives the record index and its band list whenever the user steps or slides to a record.
     */
    public interface OnGraphHistoryRecordSelectedListener {

        void onRecordSelected(int index, List<PresetBand> presetBands);
    }

    private static final String TAG = "GraphHistoryViewGroup";
    /**
     * Record size that addRecordFromList accepts; addRecord always takes exactly five bands.
     */
    private static final int NUM_BANDS = 5;
}
