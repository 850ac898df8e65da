package geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Cleans the needle sensor's samples before detection. The samples are (x, y, z) triples, one point a
 * triple; an all-zero triple is a point the sensor did not read and is dropped. Each coordinate then
 * takes the median of its point and the two beside it, which removes a single spike and leaves points
 * along a straight needle where they are.
 */
public class SampleFilter {

    public static List<Double> filter(List<Double> samples) {
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i + 2 < samples.size(); i += 3) {
            double x = samples.get(i), y = samples.get(i + 1), z = samples.get(i + 2);
            if (x != 0 || y != 0 || z != 0)
                points.add(new double[] {x, y, z});
        }
        List<Double> out = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            for (int c = 0; c < 3; c++) {
                if (i == 0 || i == points.size() - 1) {
                    out.add(points.get(i)[c]);
                } else {
                    out.add(median(points.get(i - 1)[c], points.get(i)[c], points.get(i + 1)[c]));
                }
            }
        }
        return out;
    }

    private static double median(double a, double b, double c) {
        return Math.max(Math.min(a, b), Math.min(Math.max(a, b), c));
    }
}
