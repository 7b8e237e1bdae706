package beldavex.rebase.ui.widgets.editor.plugins;

import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rescreen.platform.IDrawContext;

/**
 * A part of the editor that TextAreaWidget calls at each event. Every call does nothing by
 * default, and an input call returning true consumes the event.
 */
public interface EditorPlugin {
    default void onAttach(TextAreaWidget widget) {
    }

    default void onRemoved() {
    }

    /** Plugins are called in ascending order. */
    default int getOrder() {
        return 0;
    }

    default void onTextChanged(String text) {
    }

    default void onCursorMoved(int line, int col) {
    }

    default void beforeDraw(IDrawContext ctx, int mouseX, int mouseY, float delta) {
    }

    default void afterDraw(IDrawContext ctx, int mouseX, int mouseY, float delta) {
    }

    default boolean mouseScrolled(int mouseX, int mouseY, double verticalAmount) {
        return false;
    }

    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean charTyped(char chr, int modifiers) {
        return false;
    }
}
