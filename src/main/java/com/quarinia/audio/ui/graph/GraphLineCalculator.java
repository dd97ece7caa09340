/*
 * Computes the equalizer response curve as a list of points for a GraphLineView. The constructor
 * builds a log-spaced frequency table for a SpectrumAnalyzer and hands the view a preallocated
 * point array once. calculate then overwrites that same array in place, and redraw tells the view
 * how many leading entries are valid. All five bands must be set through setBand before calculate,
 * since each one is dereferenced.
 */
package com.quarinia.audio.ui.graph;

import com.a.equalizer.SpectrumAnalyzer;
import com.quarinia.audio.model.PresetBand;
import com.quarinia.audio.ui.GraphLineView;
import com.quarinia.audio.util.Logger;

public class GraphLineCalculator {
    private int pointCount = 0;
    private GraphLineView graphLineView;
    private SpectrumAnalyzer spectrum;
    private PresetBand[] bands;
    private int binCount;
    private SimplePoint[] linePoints;
    private float dbRange;

    public GraphLineCalculator(GraphLineView graphLineView) {
        Logger.debug("GraphLineCalculator", "new GraphLineCalculator");
        this.graphLineView = graphLineView;
        binCount = 525;
        int MAX_DB = 12;
        // Evaluates to 25 (12 + 12 + 1), and is used only to scale the summed response in
        // calculate.
        dbRange = Math.abs(-MAX_DB) + MAX_DB + 1;
        resetBands();
        setup();
    }

    public void resetBands() {
        Logger.debug("GraphLineCalculator", "resetBands");
        bands = new PresetBand[5];
    }

    public void setBand(int pos, PresetBand pb) {
        // Indices 5 and up are silently dropped.
        if (pos < 5) {
            bands[pos] = pb;
        }
    }

    private void setup() {
        Logger.info("GraphLineCalculator", "setupBacfft");

        linePoints = new SimplePoint[binCount];
        linePoints = allocatePoints(linePoints);
        graphLineView.setLinePointsArrays(linePoints);

        spectrum = new SpectrumAnalyzer(binCount, 3);

        int[] freqs = new int[binCount];
        double minFreq = minFrequency();
        double freqScale = maxFrequency();
        // This gives freqs[i] = minFreq * 10^(i / logBase), so index 0 yields minFreq, index 500
        // yields maxFreq, and later indices lie above it.
        double logBase = 500.0d / (Math.log10(freqScale) - Math.log10(minFreq));
        for (int i = 0; i < binCount; i++) {
            freqs[i] = (int) (Math.pow(10.0d, i / logBase) * minFreq);
        }
        spectrum.initTwiddles(true, 132300, freqs);
    }

    private SimplePoint[] allocatePoints(SimplePoint[] pointArr) {
        int i = 0;
        while (i < pointArr.length) {
            pointArr[i] = new SimplePoint();
            i++;
        }
        return pointArr;
    }

    private double minFrequency() {
        // This round-trips through log10 and pow, so the result is the constant itself up to
        // rounding, as in maxFrequency.
        return Math.pow(10.0d, Math.log10(8.432999610900879d));
    }

    private double maxFrequency() {
        return Math.pow(10.0d, Math.log10(47000d));
    }

    public void redraw() {
        calculate();
        graphLineView.setPointCount(pointCount);
    }


    public void calculate() {
        try {
            int[] sum = new int[binCount];
            int[] result = new int[binCount];
            for (PresetBand pb : bands) {
                spectrum.analyze(132300, (int) pb.getHz(), pb.getDb(), pb.getQ(), 100.0f, result);

                for (int pixelPos = 0; pixelPos < result.length; pixelPos++) {
                    sum[pixelPos] = sum[pixelPos] + result[pixelPos];
                }
            }
            // With dbRange 25 this is 200 / 2400, about 0.083, so a summed response of 120 plots
            // at y 10.
            float gainDB = 200.0f / ((dbRange - 1.0f) * 100.0f);
            pointCount = 0;
            // Start with a value no calculated point has, so the first point is always added
            float lastY = Integer.MAX_VALUE;
            for (int pixelPos = 0; pixelPos < sum.length; pixelPos++) {
                float yPos = sum[pixelPos] * gainDB;
                // A run of identical y values collapses to its first point, except for zero, which
                // is kept at every pixel.
                if (yPos != lastY || yPos == 0.0f) {
                    boolean lastLess = lastY < 1.5d && lastY > -1.5d;
                    // Past pixel 500, once the previous y is within ±1.5 the point is flattened to
                    // zero. That zero then keeps every later point at zero.
                    if (pixelPos > 500 && lastLess) {
                        yPos = 0.0f;
                    }
                    linePoints[pointCount].x = pixelPos;
                    linePoints[pointCount].y = yPos;
                    pointCount++;
                    lastY = yPos;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.error("GraphLineCalculator", "calculateGraphLine - ArrayIndexOutOfBoundsException");
        }
    }
}
