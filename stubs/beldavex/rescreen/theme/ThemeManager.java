// Stand-in for the beldavex.rescreen UI framework (outside code): one dark theme.
package beldavex.rescreen.theme;

public class ThemeManager {
    public static int getColor(ThemeColor color) {
        return color.argb;
    }
}
