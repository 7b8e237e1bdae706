package beldavex.rebase.ui.widgets.editor;

import beldavex.rescreen.platform.IDrawContext;

/**
 * Drawn over each text row, and offered clicks first. The widget's caller hands one in.
 */
public interface TextLineDecoration {
    void draw(TextLineDecorationContext context);

    default boolean mouseClicked(TextLineDecorationClickContext context) {
        return false;
    }

    /** monoCharWidth is -1 unless the widget draws monospace. */
    record TextLineDecorationContext(IDrawContext ctx, String text, int lineIndex, int drawX, int drawY, int lineHeight,
                                     float scrollOffsetX, float scrollOffsetY, boolean monospace, int monoCharWidth,
                                     int mouseX, int mouseY) {
    }

    record TextLineDecorationClickContext(double mouseX, double mouseY, int button) {
    }
}
