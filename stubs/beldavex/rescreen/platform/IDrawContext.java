// Stand-in for the beldavex.rescreen UI framework (outside code): the drawing calls the project makes.
package beldavex.rescreen.platform;

import java.awt.image.BufferedImage;

import beldavex.rescreen.text.StyledText;

public interface IDrawContext {
    void fill(int x1, int y1, int x2, int y2, int color);

    void fillBorder(int x1, int y1, int x2, int y2, int thickness, int color);

    void drawInvertedRect(int x1, int y1, int x2, int y2);

    void drawText(String text, int x, int y, int color, boolean shadow);

    /** maxWidth 0 means no limit, the only value the project passes. */
    void drawStyledText(StyledText text, int x, int y, int maxWidth, boolean shadow);

    void drawPixelArt(BufferedImage image, int x, int y, int width, int height);

    void enableScissor(int x1, int y1, int x2, int y2);

    void disableScissor();
}
