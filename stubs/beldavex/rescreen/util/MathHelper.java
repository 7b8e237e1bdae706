// Stand-in for the beldavex.rescreen UI framework (outside code).
package beldavex.rescreen.util;

public class MathHelper {
    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
