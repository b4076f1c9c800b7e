/*
 * Estimates a 2D position by fitting the point whose distances to known anchor points best match
 * measured distances, using the Apache Commons Math Levenberg-Marquardt optimizer. initialXY is
 * read as the starting guess and then overwritten with the result, so the caller's array carries
 * the estimate forward.
 */
package com.quasavia.wibeat.sdk.rtls;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.Pair;

import java.util.Arrays;

public abstract class LevenbergMarquardtWrapper {

    /**
     * px, py and dist need at least count entries and initialXY at least two. Example: anchors
     * (0,0) and (10,0) with distances 6 and 4 meet only at (6,0), where both residuals are zero.
     */
    public static void multilateration(double[] px, double[] py, double[] dist, int count, double[] initialXY) {
        // Least squares over the first count WiBeats: the model gives the point's distance to each
        // WiBeat, and the target is the measured distance.
        MultivariateJacobianFunction distances = new MultivariateJacobianFunction() {
            @Override
            public Pair<RealVector, RealMatrix> value(RealVector point) {
                double x = point.getEntry(0);
                double y = point.getEntry(1);
                RealVector value = new ArrayRealVector(count);
                // Each row holds the derivatives of one distance, which form the unit vector from
                // the anchor to the point. Example: point (3,4) and anchor (0,0) give d = 5 and
                // row (0.6, 0.8).
                RealMatrix jacobian = new Array2DRowRealMatrix(count, 2);
                for (int i = 0; i < count; i++) {
                    double dx = x - px[i];
                    double dy = y - py[i];
                    double d = Math.sqrt(dx * dx + dy * dy);
                    value.setEntry(i, d);
                    // On a WiBeat's own position the slope has no direction, so its row stays zero.
                    if (d > 0) {
                        jacobian.setEntry(i, 0, dx / d);
                        jacobian.setEntry(i, 1, dy / d);
                    }
                }
                return new Pair<>(value, jacobian);
            }
        };

        // Exceeding 1000 evaluations or iterations makes the optimizer throw, and nothing here
        // catches it.
        LeastSquaresOptimizer.Optimum optimum = new LevenbergMarquardtOptimizer().optimize(new LeastSquaresBuilder()
                .start(new double[]{initialXY[0], initialXY[1]})
                .model(distances)
                .target(Arrays.copyOf(dist, count))
                .maxEvaluations(1000)
                .maxIterations(1000)
                .build());

        // The result is written back into the caller's array.
        initialXY[0] = optimum.getPoint().getEntry(0);
        initialXY[1] = optimum.getPoint().getEntry(1);
    }
}
