package com.quarinia.audio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.quarinia.audio.ui.graph.GraphDetails;
import com.quarinia.audio.ui.graph.SimplePoint;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

/**
 * The base layer that houses core rendering of the
 * EQ graph.
 */
public class GraphLineView
    extends View {

    /** Painter for the main line. */
    private Paint linePaint;

    /** Painter for the scaled copies of the line between the line and the baseline. */
    private Paint extraLinePaint;

    /** The Y-position of the graph's baseline. */
    private int baseline;

    /** The width of the graph area. */
    private int graphWidth;

    /** The height of the graph area. */
    private int graphHeight;

    /** Scaling factor used to calculate the visual X position. */
    private float xScale;

    /** Scaling factor used to calculate the visual Y position. */
    private float yScale;

    /** Number of points used to build the line. */
    private int pointCount = 0;


    /** Array holding EQ point values */
    private SimplePoint[] linePoints;

    private GraphDetails graphDetails;

    /** Path through the line points */
    private Path linePath;

    /**
     * The other constructors delegate here, so the paints and path are always set up.
     */
    public GraphLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
        linePath = new Path();
    }

    public GraphLineView(Context context) {
        this(context, null);
    }

    public GraphLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Initializes all the painters for drawing the line and
     * the area below it.
     */
    private void initPaints() {
        Logger.debug("GraphLineView", "init");
        // Line
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        float linewidth = getResources().getDimension(R.dimen.graph_bezier_line_width);
        linePaint.setStrokeWidth(linewidth);
        linePaint.setColor(ContextCompat.getColor(getContext(), R.color.graph_eq_line_color));

        // Extra lines
        extraLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        extraLinePaint.setStyle(Paint.Style.STROKE);
        linewidth = getResources().getDimension(R.dimen.graph_eq_extra_line_width);
        extraLinePaint.setStrokeWidth(linewidth);
        extraLinePaint.setColor(ContextCompat.getColor(getContext(), R.color.graph_eq_extra_line_color));
    }

    public void setLinePointsArrays(SimplePoint[] points){
        Logger.debug("GraphLineView", "setLinePointsArrays");
        this.linePoints = points;
    }

    public SimplePoint[] getLinePointsArrays(){
        return linePoints;
    }

    /**
     * Gets details about the dimensions of this graph.
     *
     * @return
     *    The {@link GraphDetails} with all the coordinates needed.
     */
    public GraphDetails getGraphDetails() {
        return this.graphDetails;
    }

    public void setPointCount(int pointCount) {
        this.pointCount = pointCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reads linePoints at index 0 unconditionally, so setLinePointsArrays must be called with
        // a non-empty array and setGraphDetails before the first draw.
        buildPath(linePoints, linePath);
        drawGrid(canvas);
        drawCurve(canvas);
    }

    /**
     * Renders copies of the line scaled towards the baseline.
     * This method is called immediately before drawing the line to the
     * canvas.
     *
     * @param canvas
     *     The device graphics bitmap context.
     */
    private void drawGrid(Canvas canvas) {
        Matrix m = new Matrix();
        Path drawPath = new Path();
        // 25 copies scaled by 0, 0.04 ... 0.96 vertically, each shifted to the baseline, filling
        // the space between the flat baseline and the line.
        for (int i = 0; i < 25; i++) {
            drawPath.rewind();
            m.reset();
            m.setScale(1, 0.04f * i);
            m.postTranslate(0, baseline);
            linePath.transform(m, drawPath);
            canvas.drawPath(drawPath, extraLinePaint);
        }
    }

    /**
     * Renders the body of the graph i.e. the actual line.
     * This method is called immediately after drawing the grid for this
     * graph.
     *
     * @param canvas
     *      The device graphics bitmap context.
     */
    private void drawCurve(Canvas canvas) {
        //Move the path for the baseline
        Path drawPath = new Path();
        Matrix m = new Matrix();
        m.setTranslate(0, baseline);
        linePath.transform(m, drawPath);

        //draw it
        canvas.drawPath(drawPath, linePaint);
    }

    private void buildPath(SimplePoint[] pts, Path linePath) {
        linePath.rewind();
        linePath.moveTo(scaleX(pts[0].x), scaleY(pts[0].y));
        // Only the first pointCount points are used; pointCount must not exceed the array length.
        for (int i=1; i<pointCount; i++){
            linePath.lineTo(scaleX(pts[i].x), scaleY(pts[i].y));
        }


    }

    public void setGraphDetails(GraphDetails details) {
        this.graphDetails = details;
        this.graphWidth = details.getViewContentWidth();
        this.graphHeight = details.getGraphContentHeight();
        // Must be called before drawing; until then the scale factors are 0 and every point
        // collapses to the origin.
        this.baseline = graphDetails.getGraphCenterY();

        // Point x values span 0..500 and y values 200 units; e.g. a 1000 px wide graph gives
        // xScale 2.
        this.xScale = graphWidth / 500f;
        this.yScale = graphHeight / 200f;
    }

    public float scaleX(float value) {
        return value * xScale;
    }

    public float scaleY(float value) {
        // Negated because canvas y grows downward, so positive values rise above the baseline.
        return -value * yScale;
    }

    /**
     * Same as scaleY plus the baseline offset, giving an absolute canvas y.
     */
    public float toCanvasY(float value) {
        return -value * yScale + baseline;
    }
}
