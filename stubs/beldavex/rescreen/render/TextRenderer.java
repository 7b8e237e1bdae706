// Stand-in for the beldavex.rescreen UI framework (outside code): text measured with AWT font metrics.
package beldavex.rescreen.render;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import beldavex.rescreen.platform.AwtDrawContext;
import beldavex.rescreen.text.FontRegistry;

public class TextRenderer {
    public static final TextRenderer tr = new TextRenderer();

    private final Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();

    private TextRenderer() {
        AwtDrawContext.prepare(measure);
    }

    public int getWidth(String text) {
        return getWidth(text, FontRegistry.DEFAULT_FONT);
    }

    public synchronized int getWidth(String text, Font font) {
        return measure.getFontMetrics(font).stringWidth(text);
    }
}
