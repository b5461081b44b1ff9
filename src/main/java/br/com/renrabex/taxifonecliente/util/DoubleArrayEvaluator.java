/*
 * Interpolates two double arrays element by element for property animation, computing start +
 * fraction * (end - start) for each element.
 */
package br.com.renrabex.taxifonecliente.util;

import android.animation.TypeEvaluator;

public class DoubleArrayEvaluator implements TypeEvaluator<double[]> {

    private double[] mArray;

    public DoubleArrayEvaluator() {
    }

    /**
     * The given array is filled and returned on every evaluate call. Its contents are overwritten
     * each time, and its length sets how many elements are computed.
     */
    public DoubleArrayEvaluator(double[] reuseArray) {
        mArray = reuseArray;
    }

    @Override
    public double[] evaluate(float fraction, double[] startValue, double[] endValue) {
        double[] array = mArray;
        if (array == null) {
            array = new double[startValue.length];
        }

        for (int i = 0; i < array.length; i++) {
            final double start = startValue[i];
            final double end = endValue[i];
            // For example, fraction 0.25 from 0 to 8 gives 2.
            array[i] = start + (fraction * (end - start));
        }
        return array;
    }
}
