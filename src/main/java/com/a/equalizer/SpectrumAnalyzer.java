package com.a.equalizer;

import com.quarinia.audio.util.Logger;

/**
 * This class represents a software-based spectrum analyzer.
 */
public class SpectrumAnalyzer {
    private double[][] sinTable;
    private double[][] cosTable;
    private int bins;
    private int frames;

    /**
     * A constructor that creates a spectrum-analyzer based upon the
     * desired number of frequency bins and frames per bin.
     *
     * @param numberOfBins      the number of frequency bins
     * @param numberOfFrames    the number of frames per bin
     */
    public SpectrumAnalyzer(int numberOfBins, int numberOfFrames) {
        bins = numberOfBins;
        frames = numberOfFrames;
        // Tables are indexed [frame][bin]: one twiddle per input sample for each output bin.
        sinTable = new double[frames][bins];
        cosTable = new double[frames][bins];
    }

    /**
     * Initializes the twiddle tables.
     *
     * @param inverse       true if inverse FFT
     * @param f0            the divisor of each twiddle angle
     * @param binVector     the bin vector
     */
    public void initTwiddles(boolean inverse, int f0, int[] binVector) {
        // A negative sign gives the inverse-transform twiddles. A positive sign gives the forward
        // ones.
        double anglesign = (inverse ? -2.0 : 2.0) * Math.PI;

        for (int j = 0; j < bins; ++j) {
            // binVector needs at least bins entries. Each entry picks the frequency index for one
            // output column.
            int bin = binVector[j];

            for (int i = 0; i < frames; ++i) {
                // angle = ±2π·bin·i/f0. For example, bin 1, i 2, f0 8 gives π/2, so cos is 0 and
                // sin is 1.
                double angle = anglesign * bin * i / (double) f0;
                cosTable[i][j] = Math.cos(angle);
                sinTable[i][j] = Math.sin(angle);
            }
        }
    }

    /**
     * Method to compute full spectrum (DFT) using the matrix-vector
     * multiplication (as initialized).
     *
     * @param apass      denominator coefficients
     * @param bpass      numerator coefficients
     * @param graphScale scale applied to the levels in dB
     * @param levels     receives the levels
     */
    private void computeLevelsDb(double[] apass, double[] bpass, float graphScale, int[] levels) {
        double[] real_dft = new double[bins];
        double[] imag_dft = new double[bins];
        double[] im_dft = new double[bins];
        double[] re_dft = new double[bins];

        // apass and bpass need at least frames entries. Both are projected onto the same twiddles.
        for (int k = 0; k < bins; k++) {
            for (int n = 0; n < frames; n++) {
                real_dft[k] += (apass[n] * cosTable[n][k]);
                imag_dft[k] += (apass[n] * sinTable[n][k]);
                re_dft[k] += (bpass[n] * cosTable[n][k]);
                im_dft[k] += (bpass[n] * sinTable[n][k]);
            }
        }

        // Scaling by 1/√bins cancels in numer/denom, so it does not change the resulting ratio.
        double C_avg = 1.0 / (Math.sqrt(bins));
        for (int m = 0; m < bins; m++) {
            final double denom = (real_dft[m] * C_avg) * (real_dft[m] * C_avg)
                    + (imag_dft[m] * C_avg) * (imag_dft[m] * C_avg);
            final double numer = (re_dft[m] * C_avg) * (re_dft[m] * C_avg)
                    + (im_dft[m] * C_avg) * (im_dft[m] * C_avg);

            // Squared magnitude of the numerator spectrum over the denominator spectrum: the
            // filter's power response at that bin.
            final double xplitude = numer / denom;
            // Power ratio in dB. For example, a ratio of 100 gives 20 dB.
            final double pw = 10.0 * Math.log10(xplitude);

            levels[m] = (int) (pw * graphScale);
        }
    }

    /**
     * Calculates the IIR filter coefficients.
     * <p>
     * fs is the sampling frequency in Hz. fc is the center frequency. G is
     * the gain in dB. Q is the Q factor as defined in any filter engineering
     * text book.
     * <p>
     * A output array ai and a input array bi is filled
     */
    private void calcFilter(double fs, double fc, double G, double Q, double[] ai, double[] bi) {
        Logger.debug("BACFFT", "calcFilter(), fs: " + fs + ", fc: " + fc + ", G: " + G + ", Q: " + Q);

        final double PI = Math.PI;
        double omegac = 2 * PI * fc;
        double T = 1 / fs;
        // Bilinear pre-warp: gamma = tan(π·fc/fs).
        double gamma = Math.tan(omegac * T / 2);
        double a0;
        double a1;
        double a2;
        double b0;
        double b1;
        double b2;

        // Boost puts 10^(G/20) in the numerator. Cut puts 10^(-G/20) in the denominator, so the
        // response mirrors around 0 dB.
        if (G > 0) {
            b0 = (1 + ((Math.pow(10, G / 20) / Q) * gamma) + Math.pow(gamma, 2));
            a0 = 1 + ((1 / Q) * gamma) + Math.pow(gamma, 2);
            b1 = (2 * (Math.pow(gamma, 2) - 1));
            a1 = 2 * (Math.pow(gamma, 2) - 1);
            b2 = (1 - ((Math.pow(10, G / 20) / Q) * gamma) + Math.pow(gamma, 2));
            a2 = 1 - ((1 / Q) * gamma) + Math.pow(gamma, 2);
        } else {
            b0 = 1 + ((1 / Q) * gamma) + Math.pow(gamma, 2);
            a0 = 1 + ((Math.pow(10, -G / 20) / Q) * gamma) + Math.pow(gamma, 2);
            b1 = (2 * (Math.pow(gamma, 2) - 1));
            a1 = 2 * (Math.pow(gamma, 2) - 1);
            b2 = (1 - ((1 / Q) * gamma) + Math.pow(gamma, 2));
            a2 = 1 - ((Math.pow(10, -G / 20) / Q) * gamma) + Math.pow(gamma, 2);
        }

        // Normalize so that the leading denominator coefficient is 1
        bi[0] = b0 / a0;
        bi[1] = b1 / a0;
        bi[2] = b2 / a0;
        ai[0] = 1;
        ai[1] = a1 / a0;
        ai[2] = a2 / a0;

        // Finds the power of two above the largest coefficient magnitude. For example, a max of 3
        // gives log2 3 ≈ 1.58, so maxp is 2 and everything is divided by 4.
        double bit = 2;
        double max = 0;
        for (int i = 0; i <= 2; i++) {
            if (max < Math.abs(ai[i])) {
                max = Math.abs(ai[i]);
            }
            if (max < Math.abs(bi[i])) {
                max = Math.abs(bi[i]);
            }
        }
        int maxp = (int) (Math.log10(max) / Math.log10(bit)) + 1;

        for (int i = 0; i <= 2; i++) {
            ai[i] /= Math.pow(2, maxp);
            bi[i] /= Math.pow(2, maxp);
        }
        // The shift exponent is stored after the three coefficients, so ai needs at least 4 slots.
        ai[3] = maxp;
    }

    /**
     * Analyze frequency.
     *
     * @param sampleRate the sampling frequency
     * @param freq      the frequency
     * @param gain      the gain to apply
     * @param q         the Q factor
     * @param scaling   scaling value
     * @param buf       the buffer that will hold the levels.
     */
    public void analyze(int sampleRate, int freq, double gain, double q, float scaling, int[] buf) {
        // apass gets one extra slot to hold the shift exponent written at ai[3].
        double[] apass = new double[frames + 1];
        double[] bpass = new double[frames];

        calcFilter(sampleRate, freq, gain, q, apass, bpass);

        computeLevelsDb(apass, bpass, scaling, buf);
    }
}
