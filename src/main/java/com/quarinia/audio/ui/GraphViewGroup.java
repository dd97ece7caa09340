/*
 * Hosts the EQ graph, which holds five draggable dots, a line view, a Q editor and optional text
 * bars. The five PresetBand fields are kept in left-to-right order alongside the dot fields they
 * pair with. GraphAxisMapper turns each band's Hz and dB into pixels at layout and turns dragged
 * pixels back into values. initViews must run after the child view fields are set; layout then
 * waits for the graph view to have coordinates and for setPresetBands to supply bands. Dragging a
 * dot, dragging the whole curve or moving a Q handle updates the bands, redraws the line and
 * notifies the two listeners, with tolerances limiting how often.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarinia.audio.content.preset.PresetManager;
import com.quarinia.audio.model.PresetBand;
import com.quarinia.audio.ui.graph.GraphLineCalculator;
import com.quarinia.audio.ui.graph.LinePoint;
import com.quarinia.audio.ui.touch.GraphDotTouchListener;
import com.quarinia.audio.ui.touch.GraphViewTouchListener;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.analytics.EqAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * The custom logic for our graph view.
 */
public class GraphViewGroup extends RelativeLayout implements View.OnClickListener, GraphDotTouchListener.DotCrossingListener, GraphQEditorViewGroup.OnQValueChangedListener {

    private static final String TAG = "GraphViewGroup";

    /**
     * Called when a dot drag ends, when a Q handle is released, and during curve drags whenever an
     * EQ change is also sent.
     */
    public interface OnTrackEQChangeListener {

        void onTrackEQChanged();
    }

    /**
     * Called repeatedly while the EQ is edited; done is true on the final update of a gesture.
     */
    public interface OnEQChangedListener {

        void onEQChanged(boolean done);
    }

    private GraphAxisMapper graphMapper;
    private GraphViewTouchListener touchListener;
    private GraphLineCalculator lineController;

    private boolean frequencyRangeVisible = false;
    private boolean frequencyTextVisible = false;

    private boolean debugInfo = false;
    private boolean verticalLines = false;
    private boolean horizontalLines = true;
    private boolean dotsVisible = true;
    private boolean evenlySpacedLines = false;

    private int maxX;
    /**
     * A value of -1 marks the drag bounds as not yet computed. initRangeIfRequired fills all four
     * limits at the next layout, and initViews resets this value so the limits are recomputed.
     */
    private int minX = -1;
    private int maxY;
    private int minY;

    /**
     * The band fields and the dot fields are paired by number and kept sorted by x. When a dot
     * passes a neighbour, onPassedLeft or onPassedRight swaps both pairs, so band1 stays the
     * leftmost band.
     */
    private PresetBand band1;
    private PresetBand band2;
    private PresetBand band3;
    private PresetBand band4;
    private PresetBand band5;

    /**
     * Set by initViews; until then updateBands does nothing, so bands supplied earlier are laid
     * out only later.
     */
    private boolean initialized = false;
    private boolean touchEnabled = true;
    /**
     * interactive decides whether each dot gets drag and crossing listeners at layout;
     * touchEnabled decides whether the whole-view touch listener is attached.
     */
    private boolean interactive = true;

    ViewGroup backgroundLayer;
    GraphView graphView;
    GraphLineView graphLineView;
    ViewGroup frequencyTextBar;
    ViewGroup frequencyRangeText;
    TextView hintText;
    GraphQEditorViewGroup qEditor;
    GraphDotView band1Dot;
    GraphDotView band2Dot;
    GraphDotView band3Dot;
    GraphDotView band4Dot;
    GraphDotView band5Dot;
    private OnTrackEQChangeListener trackEQChangeListener;
    private OnEQChangedListener eqChangedListener;

    public GraphViewGroup(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        touchListener = createTouchListener();
    }

    public GraphViewGroup(final Context context) {
        this(context, null);
    }

    public GraphViewGroup(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Set the preset eq bands.
     * <p>If we have been provided more than five bands the required bands are extracted.</p>
     *
     * @param presetBands the bands of an equalizer to edit/display
     */
    public void setPresetBands(final List<PresetBand> presetBands) {
        // The list must hold at least five bands, because indexes 0 to 4 are read directly. Longer
        // lists are first reduced by PresetManager.
        List<PresetBand> bands = presetBands;
        if (bands.size() > 5) {
            Logger.warn(TAG, "setPresetBands - Number of preset bands: " + bands.size());
            bands = PresetManager.extractRequiredBands(bands);
        }
        Logger.debug(TAG, "setPresetBands - setting band1: " + bands.get(0));
        band1 = bands.get(0);
        band2 = bands.get(1);
        band3 = bands.get(2);
        band4 = bands.get(3);
        band5 = bands.get(4);
        updateBands(false);
    }

    public void setInteractive(final boolean interactive, final boolean touchEnabled) {
        this.interactive = interactive;
        this.touchEnabled = touchEnabled;
        // The touch listener change applies at once, but a change to interactive affects the dots
        // only at the next updateBands.
        setOnTouchListener(this.touchEnabled);
    }

    public void setGraphTopSpace(final int pixels) {
        if (graphView != null) {
            graphView.getGraphDetails().setTopSpace(pixels);
            graphView.requestRedraw();
        }
    }

    public void setBackgroundImage(final int resource) {
        if (backgroundLayer != null) {
            backgroundLayer.setBackgroundResource(resource);
        }
    }

    public void setDisplayDebugInfo(final boolean showDebug) {
        debugInfo = showDebug;
    }

    public void setShowEvenlyDistributedHorizontalLines(final boolean showEvenLines) {
        evenlySpacedLines = showEvenLines;
        if (graphView != null) {
            graphView.setShowEvenlyDistributedHorizontalLines(showEvenLines);
        }
    }

    public boolean isDotsVisible() {
        return dotsVisible;
    }

    /**
     * The value is only stored; dots show or hide when layoutBand next runs.
     */
    public void setDisplayDots(final boolean visible) {
        dotsVisible = visible;
    }

    public boolean isVerticalLinesVisible() {
        return verticalLines;
    }

    public void setDisplayVerticalLines(final boolean visible) {
        verticalLines = visible;
        if (graphView != null) {
            graphView.setDisplayVerticalLines(visible);
        }
    }

    public void setDisplayHorizontalLines(final boolean visible) {
        horizontalLines = visible;
        if (graphView != null) {
            graphView.setDisplayHorizontalLines(visible);
        }
    }

    public boolean isFrequencyTextVisible() {
        return frequencyTextVisible;
    }

    public void setDisplayFrequencyTextBar(final boolean visible) {
        frequencyTextVisible = visible;
        if (frequencyTextBar != null) {
            frequencyTextBar.setVisibility(isFrequencyTextVisible() ? VISIBLE : GONE);
        }
    }

    public boolean isFrequencyRangeVisible() {
        return frequencyRangeVisible;
    }

    public void setDisplayFrequencyRangeText(final boolean visible) {
        frequencyRangeVisible = visible;
        if (frequencyRangeText != null) {
            frequencyRangeText.setVisibility(isFrequencyRangeVisible() ? VISIBLE : GONE);
        }
    }

    /**
     * Overload taking a boolean: passing null detaches the listener, so touches on the graph
     * background are not handled.
     */
    private void setOnTouchListener(final boolean touchEnabled) {
        if (touchEnabled) {
            setOnTouchListener(touchListener);
        } else {
            setOnTouchListener(null);
        }
    }

    public void setOnTrackEQChangeListener(final OnTrackEQChangeListener listener) {
        this.trackEQChangeListener = listener;
    }

    public void setOnEQChangedListener(final OnEQChangedListener listener) {
        this.eqChangedListener = listener;
    }

    /**
     * The mapper and line calculator are created once and reused on repeated calls. minX is reset
     * so that the drag bounds are recomputed at the next layout.
     */
    void initViews() {
        Logger.debug(TAG, "initViews");
        if (graphMapper == null) {
            graphMapper = new GraphAxisMapper(graphView.getGraphDetails());
        }
        if (lineController == null) {
            lineController = new GraphLineCalculator(graphLineView);
        }
        initialized = true;
        minX = -1;
        updateBands(false);
        graphView.setDisplayVerticalLines(isVerticalLinesVisible());
        // After each new draw, the line view gets the current details and the bands are laid out
        // again, so layout can proceed once the graph view has coordinates.
        graphView.setOnNewDrawListener(new GraphView.OnNewDrawListener() {
            @Override
            public void onNewDraw() {
                graphLineView.setGraphDetails(graphView.getGraphDetails());
                updateBands(false);
            }
        });
        qEditor.setOnQValueChangedListener(this);
        qEditor.setGraphDetails(graphView.getGraphDetails());
        band1Dot.setOnClickListener(this);
        band2Dot.setOnClickListener(this);
        band3Dot.setOnClickListener(this);
        band4Dot.setOnClickListener(this);
        band5Dot.setOnClickListener(this);
        // A click on the background itself closes the Q editor and deselects the dots, as handled
        // in onClick.
        setOnClickListener(this);
    }

    private void initRangeIfRequired() {
        // Dots can be dragged only between the pixels for 20 Hz and 20 kHz. Vertically, minY comes
        // from +12 dB and maxY from -12 dB.
        if (minX == -1) {
            /*
             * frequency range from 20 Hz to 20 kHz
             */
            minX = graphMapper.frequencyToPixel(20.0f);
            maxX = graphMapper.frequencyToPixel(20000.0f);
            /*
             * the band values that the eq can have
             */
            minY = graphMapper.gainToPixel(12.0f);
            maxY = graphMapper.gainToPixel(-12.0f);
            Logger.info(TAG, "initMinAndMaxValuesIfRequired - mMinX: " + minX + ", mMaxX : " + maxX + ", mMinY : " + minY + ", mMaxY : " + maxY);
        }
    }

    private void updateBands(final boolean wasMovingOverDot) {
        // band5 is the last field assigned in setPresetBands, so it stands for all five bands
        // being present.
        if (initialized && band5 != null && graphView.hasCoordinates()) {
            initRangeIfRequired();

            // The calculator is cleared and refilled in band order, so after a swap its slots
            // match the new left-to-right order.
            lineController.resetBands();

            // Each dot is given its neighbours; the end dots get null, so band1 has no left
            // companion and band5 has no right one.
            layoutBand(wasMovingOverDot, 1, band1Dot, band1, null, band2Dot);
            layoutBand(wasMovingOverDot, 2, band2Dot, band2, band1Dot, band3Dot);
            layoutBand(wasMovingOverDot, 3, band3Dot, band3, band2Dot, band4Dot);
            layoutBand(wasMovingOverDot, 4, band4Dot, band4, band3Dot, band5Dot);
            layoutBand(wasMovingOverDot, 5, band5Dot, band5, band4Dot, null);

            touchListener.setLineView(graphLineView);
            touchListener.setDots(band1Dot, band2Dot, band3Dot, band4Dot, band5Dot);

            // Applied again here because the touch listener has just been given the current dots.
            setOnTouchListener(touchEnabled);

            // During a crossing, where the flag is true, the dragged dot keeps its selection;
            // otherwise every dot stops animating.
            if (!wasMovingOverDot) {
                deselectAllDots();
            }

            updateLines();

            hideHint();
        }
    }

    private void layoutBand(final boolean wasMovingOverDot, final int index, final GraphDotView dot, final PresetBand band, final GraphDotView leftCompanion, final GraphDotView rightCompanion) {
        // Drag limits and interactivity are applied again at every layout, and wasMovingOverDot is
        // passed through to the dot.
        dot.configureDrag(minX, maxX, minY, maxY, interactive, wasMovingOverDot);
        dot.setPosition(graphMapper.frequencyToPixel(band.getHz()), graphMapper.gainToPixel(band.getDb()));
        if (isDotsVisible()) {
            dot.setVisibility(VISIBLE);
        } else {
            dot.setVisibility(INVISIBLE);
        }
        dot.attachNeighbours(leftCompanion, rightCompanion);
        if (interactive) {
            // A new drag listener is created at each layout, which resets its baseline and
            // tolerance state; it is bound to this dot and its paired band.
            dot.setOnLocationChangedListener(createDragListener(dot, band));
            dot.setOnDotOverlappedACompanionListener(this);
        }
        // index is 1-based, while the calculator's slots run from 0 to 4.
        lineController.setBand(index - 1, band);
    }

    private void updateLines() {
        lineController.redraw();
    }

    @Override
    public void onPassedLeft(final GraphDotView graphDotView) {
        Logger.info(TAG, "onDotOverlappedALeftCompanion");
        if (graphDotView == band2Dot) {
            band2Dot = band1Dot;
            band1Dot = graphDotView;
            final PresetBand band = band2;
            band2 = band1;
            band1 = band;
        } else if (graphDotView == band3Dot) {
            band3Dot = band2Dot;
            band2Dot = graphDotView;
            final PresetBand band = band3;
            band3 = band2;
            band2 = band;
        } else if (graphDotView == band4Dot) {
            band4Dot = band3Dot;
            band3Dot = graphDotView;
            final PresetBand band = band4;
            band4 = band3;
            band3 = band;
        } else if (graphDotView == band5Dot) {
            band5Dot = band4Dot;
            band4Dot = graphDotView;
            final PresetBand band = band5;
            band5 = band4;
            band4 = band;
        }
        updateBands(true);
    }

    @Override
    public void onPassedRight(final GraphDotView graphDotView) {
        Logger.info(TAG, "onDotOverlappedARightCompanion");
        if (graphDotView == band1Dot) {
            band1Dot = band2Dot;
            band2Dot = graphDotView;
            final PresetBand band = band1;
            band1 = band2;
            band2 = band;
        } else if (graphDotView == band2Dot) {
            band2Dot = band3Dot;
            band3Dot = graphDotView;
            final PresetBand band = band2;
            band2 = band3;
            band3 = band;
        } else if (graphDotView == band3Dot) {
            band3Dot = band4Dot;
            band4Dot = graphDotView;
            final PresetBand band = band3;
            band3 = band4;
            band4 = band;
        } else if (graphDotView == band4Dot) {
            band4Dot = band5Dot;
            band5Dot = graphDotView;
            final PresetBand band = band4;
            band4 = band5;
            band5 = band;
        }
        updateBands(true);
    }

    @Override
    public void onClick(final View view) {
        // While the editor is shown, tapping any dot only closes it; a second tap is needed to
        // open the editor for a dot.
        if (view instanceof GraphDotView) {
            if (qEditor.isShown()) {
                qEditor.hide();
                deselectAllDots();
            } else {
                final GraphDotView graphDotView = (GraphDotView) view;
                // band1 is the default, and the dot is matched to its band by identity with the
                // current dot fields.
                PresetBand presetBand = band1;
                if (graphDotView == band2Dot) {
                    presetBand = band2;
                } else if (graphDotView == band3Dot) {
                    presetBand = band3;
                } else if (graphDotView == band4Dot) {
                    presetBand = band4;
                } else if (graphDotView == band5Dot) {
                    presetBand = band5;
                }
                selectDot(graphDotView);
                // setPresetBand lays out the Q handles from the dot's current point before the
                // editor becomes visible.
                qEditor.setPresetBand(presetBand, graphDotView);
                qEditor.show();
            }
        } else if (view == this) {
            qEditor.hide();
            deselectAllDots();
            Logger.debug(TAG, "GraphView click()");
        }
    }

    @Override
    public void onQValueChanged(final PresetBand presetBand, final float newQ, final boolean stoppedTouching) {
        Logger.debug(TAG, "onQValueChanged - newQ: " + newQ + ", stoppedMoving: " + stoppedTouching);
        presetBand.setQ(newQ);
        updateLines();
        hideHint();
        notifyEQChanged(stoppedTouching);
        if (stoppedTouching) {
            notifyTrackChange();
            EqAnalytics.trackHandleQ(getContext());
        }
    }

    public void hideQEditor() {
        if (qEditor.isShown()) {
            qEditor.hide();
            deselectAllDots();
        }
    }

    /**
     * The hint text is always hidden.
     */
    private void hideHint() {
        if (band1 != null && !debugInfo) {
            hintText.setVisibility(GONE);
        } else {
            hintText.setVisibility(GONE);
        }
    }

    private GraphViewTouchListener createTouchListener() {
        // Reads each dot's current y back as gain for all five bands and leaves frequencies
        // untouched; nothing happens until both mapper axes are ready.
        return new GraphViewTouchListener() {
            @Override
            public void onDraggingChanged(final boolean done) {
                if (graphMapper.isReady()) {
                    final List<LinePoint> points = getBandPoints();
                    final float band1Gain = graphMapper.pixelToGain((int) points.get(0).getY());
                    // Read before band1 is overwritten, so the check below compares the new gain
                    // with the old one.
                    final float previousBand1Gain = band1.getDb();
                    qEditor.hide();
                    deselectAllDots();
                    band1.setDb(band1Gain);
                    band2.setDb(graphMapper.pixelToGain((int) points.get(1).getY()));
                    band3.setDb(graphMapper.pixelToGain((int) points.get(2).getY()));
                    band4.setDb(graphMapper.pixelToGain((int) points.get(3).getY()));
                    band5.setDb(graphMapper.pixelToGain((int) points.get(4).getY()));
                    updateLines();
                    hideHint();
                    /*
                     * Notify when the drag is done, or when the first band's new gain differs
                     * from its previous gain beyond the tolerance
                     */
                    if (done || isValueMoved(band1Gain, previousBand1Gain)) {
                        // Example: if band1 moves from 3.0 to 3.4 dB, the 0.5 tolerance holds back
                        // the notification, while a move to 3.6 dB sends it. The previous gain is
                        // read again on each callback, so steps of 0.5 dB or less notify only when
                        // done.
                        notifyEQChanged(done);
                        notifyTrackChange();
                    }
                }
            }

            @Override
            public boolean isLocked() {
                // Forward the tap as a click on this view.
                performClick();
                return true;
            }
        };
    }

    /**
     * Index order follows the dot fields, which after any swaps still pair with band1 to band5.
     */
    private List<LinePoint> getBandPoints() {
        final List<LinePoint> points = new ArrayList<>(5);
        points.add(0, band1Dot.getPoint());
        points.add(1, band2Dot.getPoint());
        points.add(2, band3Dot.getPoint());
        points.add(3, band4Dot.getPoint());
        points.add(4, band5Dot.getPoint());
        return points;
    }

    private void setDotActive(final GraphDotView graphDotView, final boolean active) {
        if (active) {
            graphDotView.startAnimation();
        } else {
            graphDotView.stopAnimation();
        }
    }

    /**
     * Starts the animation on the matching dot and stops it on the other four; if the dot matches
     * none of the five, all five stop.
     */
    private void selectDot(final GraphDotView activeDot) {
        setDotActive(band1Dot, activeDot == band1Dot);
        setDotActive(band2Dot, activeDot == band2Dot);
        setDotActive(band3Dot, activeDot == band3Dot);
        setDotActive(band4Dot, activeDot == band4Dot);
        setDotActive(band5Dot, activeDot == band5Dot);
    }

    private void deselectAllDots() {
        setDotActive(band1Dot, false);
        setDotActive(band2Dot, false);
        setDotActive(band3Dot, false);
        setDotActive(band4Dot, false);
        setDotActive(band5Dot, false);
    }

    private boolean isXMoved(final int newX, final int oldX) {
        // Integer division, so a content width of 800 px gives a 20 px step before an x move is
        // reported.
        final int tolerance = graphView.getGraphDetails().getViewContentWidth() / 40;
        return isOutsideTolerance(newX, oldX, tolerance);
    }

    private boolean isValueMoved(final float newValue, final float oldValue) {
        return isOutsideTolerance(newValue, oldValue, 0.5f);
    }

    private boolean isXMovedFar(final int newX, final int oldX) {
        // Moves of 2 px or less are filtered out before any band values change.
        return isOutsideTolerance(newX, oldX, 2);
    }

    private boolean isYMovedFar(final int newY, final int oldY) {
        return isOutsideTolerance(newY, oldY, 2);
    }

    private boolean isPointMoved(final int newX, final int newY, final int oldX, final int oldY) {
        return isXMovedFar(newX, oldX) || isYMovedFar(newY, oldY);
    }

    private GraphDotView.OnLocationChangedListener createDragListener(
            final GraphDotView dotView,
            final PresetBand band) {

        return new GraphDotView.OnLocationChangedListener() {
            // A value of -1 means not yet captured. These fields belong to one listener, and a new
            // listener with fresh fields replaces it at each layout.
            private int previousX = -1;
            private int previousY = -1;
            private int previousAdjustedX = -1;
            private float originalFrequency = -1;
            private float originalGain = -1;

            @Override
            public void onLocationChanged(final int x, final int y, final boolean done) {
                // The track change and analytics run on release before any tolerance check, so
                // they fire even when the release adds no movement.
                if (done) {
                    notifyTrackChange();
                    EqAnalytics.trackHandlePosition(getContext());
                }
                qEditor.hide();
                selectDot(dotView);
                // The first callback records only a baseline; with no move beyond 2 px, nothing
                // changes unless done is set.
                if (previousX == -1) {
                    previousX = x;
                    previousY = y;
                }
                // Example: from a baseline of (100, 200), a move to (102, 201) stays within 2 px
                // and is ignored, while (103, 200) passes.
                if (done || isPointMoved(x, y, previousX, previousY)) {

                    // The first accepted move captures the starting x and the band's values as the
                    // reference for the notify check below.
                    if (originalFrequency == -1) {
                        previousAdjustedX = x;
                        originalFrequency = band.getHz();
                        originalGain = band.getDb();
                    }

                    if (graphMapper.isReady()) {
                        final float frequency = graphMapper.pixelToFrequency(x);
                        final float gain = graphMapper.pixelToGain(y);

                        band.setHz(frequency);
                        band.setDb(gain);

                        updateLines();

                        hideHint();

                        /*
                         * Only notify once the dot has moved beyond the tolerance since the
                         * last notification, or when the drag is done.
                         */
                        if (done || isXMoved(x, previousAdjustedX) || isValueMoved(gain, originalGain)) {
                            // Example: with a 20 px step and unchanged gain, moving from x 300 to
                            // 315 updates the band and line but sends no EQ change. Moving to 321
                            // sends it, and 321 becomes the new reference.
                            notifyEQChanged(done);
                            previousAdjustedX = x;
                            originalFrequency = band.getHz();
                            originalGain = band.getDb();
                        }
                        // The baseline for the 2 px filter moves only after an accepted update, so
                        // small steps add up until they pass it.
                        previousX = x;
                        previousY = y;
                    }
                }
            }
        };
    }

    private void notifyEQChanged(final boolean done) {
        if (eqChangedListener != null) {
            eqChangedListener.onEQChanged(done);
        }
    }

    private void notifyTrackChange() {
        Logger.debug(TAG, "trackEQChange - listener: " + trackEQChangeListener);
        if (trackEQChangeListener != null) {
            trackEQChangeListener.onTrackEQChanged();
        }
    }

    /**
     * Both bounds are exclusive, so a difference of exactly range counts as inside; for example, a
     * gain change of exactly 0.5 dB does not notify.
     */
    private boolean isOutsideTolerance(final float number1, final float number2, final float range) {
        return number1 > (number2 + range) || number1 < (number2 - range);
    }
}
