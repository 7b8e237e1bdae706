// Stand-in for the beldavex.rescreen UI framework (outside code): the base widget, with no animation.
package beldavex.rescreen.ui.widgets;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

public abstract class AnimatedWidget {
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean focused;
    protected int textColor = ThemeManager.getColor(ThemeColor.text);

    /** The label is not drawn by the stand-in; the project passes none. */
    public AnimatedWidget(int x, int y, int width, int height, String label) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Draws the widget's panel, then its content. */
    public void render(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        ctx.fill(x, y, x + width, y + height, ThemeManager.getColor(ThemeColor.elementBackground));
        ctx.fillBorder(x, y, x + width, y + height, 1, ThemeManager.getColor(ThemeColor.elementBorder));
        drawContent(ctx, mouseX, mouseY);
    }

    protected abstract void drawContent(IDrawContext ctx, int mouseX, int mouseY);

    public void tick() {
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    public void onClick(double mouseX, double mouseY, int button) {
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY, button);
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean mouseScrolled(int mouseX, int mouseY, double verticalAmount) {
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean charTyped(char chr, int modifiers) {
        return false;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public abstract static class Builder<W extends AnimatedWidget, B extends Builder<W, B>> {
        protected final W widget;

        protected Builder(W widget) {
            this.widget = widget;
        }

        public B position(int x, int y) {
            widget.setPosition(x, y);
            return self();
        }

        public B size(int width, int height) {
            AnimatedWidget target = widget;
            target.width = width;
            target.height = height;
            return self();
        }

        public W build() {
            return widget;
        }

        protected abstract B self();
    }
}
