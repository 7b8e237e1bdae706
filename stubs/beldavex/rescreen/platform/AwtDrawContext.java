// Stand-in for the beldavex.rescreen UI framework (outside code): IDrawContext over a java.awt Graphics2D.
package beldavex.rescreen.platform;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import beldavex.rescreen.text.FontRegistry;
import beldavex.rescreen.text.StyledText;

public class AwtDrawContext implements IDrawContext {
    private final Graphics2D g;

    public AwtDrawContext(Graphics2D g) {
        this.g = g;
        prepare(g);
    }

    /** Drawing and TextRenderer's measuring use the same hints, so measured widths match. */
    public static void prepare(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    }

    @Override
    public void fill(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    @Override
    public void fillBorder(int x1, int y1, int x2, int y2, int thickness, int color) {
        fill(x1, y1, x2, y1 + thickness, color);
        fill(x1, y2 - thickness, x2, y2, color);
        fill(x1, y1, x1 + thickness, y2, color);
        fill(x2 - thickness, y1, x2, y2, color);
    }

    @Override
    public void drawInvertedRect(int x1, int y1, int x2, int y2) {
        g.setXORMode(Color.WHITE);
        fill(x1, y1, x2, y2, 0xFF000000);
        g.setPaintMode();
    }

    @Override
    public void drawText(String text, int x, int y, int color, boolean shadow) {
        drawStyledText(new StyledText(text, color, FontRegistry.DEFAULT_FONT), x, y, 0, shadow);
    }

    @Override
    public void drawStyledText(StyledText text, int x, int y, int maxWidth, boolean shadow) {
        Font font = text.font();
        g.setFont(font);
        // y is the top of the row: a 10 px font's capitals fill its first 8 px.
        int baseline = y + 8;
        if (shadow) {
            g.setColor(new Color(0x80000000, true));
            g.drawString(text.text(), x + 1, baseline + 1);
        }
        g.setColor(new Color(text.color(), true));
        g.drawString(text.text(), x, baseline);
    }

    @Override
    public void drawPixelArt(BufferedImage image, int x, int y, int width, int height) {
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(image, x, y, width, height, null);
    }

    @Override
    public void enableScissor(int x1, int y1, int x2, int y2) {
        g.setClip(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
    }

    @Override
    public void disableScissor() {
        g.setClip(null);
    }
}
