package game.racer;

import java.util.Random;

/**
 * Fixed-point helpers: sine and cosine of the 16 headings scaled by 256, the heading of a vector,
 * an integer square root and one shared random generator.
 */
public class MathUtil {

    /**
     * Entry i is 256 times the sine of i × 22.5 degrees, rounded; for example, i = 2 gives 256 ×
     * 0.7071 ≈ 181.
     */
    public static final int[] sinTable = {
        0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98
    };
    public static final int[] cosTable = {
        256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98, 0, 98, 181, 237
    };

    private static Random generator = new Random();

    /**
     * Direction index 0 to 15 nearest to the vector: the one whose (cos, sin) has the largest dot
     * product with it, so angle(cosTable[i], sinTable[i]) is i.
     */
    public static int angle(int dx, int dy) {
        int best = 0;
        // The strict comparison below keeps the lowest index on a tie, so a zero vector gives 0.
        int bestDot = Integer.MIN_VALUE;
        for (int i = 0; i < 16; i++) {
            int dot = dx * cosTable[i] + dy * sinTable[i];
            if (dot > bestDot) {
                bestDot = dot;
                best = i;
            }
        }
        return best;
    }

    /**
     * Integer square root, rounded down; 0 for values of 0 or less.
     */
    public static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        int root = value;
        // Starting at (value + 1) / 2 keeps the estimate at 1 or more, so value 1 returns 1 and
        // value / root never divides by zero.
        int next = (root + 1) >> 1;
        // Each Newton step is rounded down, and the loop stops when the estimate no longer falls.
        // For example, 10 gives 5, 3, then 3 again, so the result is 3.
        while (next < root) {
            root = next;
            next = (root + value / root) >> 1;
        }
        return root;
    }

    /**
     * Any int, negative values included.
     */
    public static int random() {
        return generator.nextInt();
    }
}
