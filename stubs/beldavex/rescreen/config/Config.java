// Stand-in for the beldavex.rescreen UI framework (outside code): the settings the project reads.
package beldavex.rescreen.config;

public class Config {
    /** Fraction of the remaining scroll distance covered per tick. */
    public static float globalScrollSpeed = 0.35f;
    /** The stand-in ticks at a fixed rate, so every tick is one unit of time. */
    public static float deltaTime = 1f;
    public static boolean shadow = false;
}
