// Stand-in for the beldavex.rescreen UI framework (outside code): the fonts, as java.awt fonts.
package beldavex.rescreen.text;

import java.awt.Font;

public class FontRegistry {
    public static final Font DEFAULT_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
    public static final Font MONO_FONT = new Font(Font.MONOSPACED, Font.PLAIN, 10);
}
