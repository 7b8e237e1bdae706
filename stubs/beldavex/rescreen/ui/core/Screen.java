// Stand-in for the beldavex.rescreen UI framework (outside code): a screen of widgets, taking input events.
package beldavex.rescreen.ui.core;

import java.util.List;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

/**
 * Events use the key codes and modifier bits the widgets read (shift 1, ctrl 2). A press focuses
 * the widget under the mouse; each event goes to the widgets in turn until one takes it.
 */
public class Screen {
    private final List<AnimatedWidget> widgets;
    private boolean shiftDown;

    public Screen(AnimatedWidget... widgets) {
        this.widgets = List.of(widgets);
    }

    public boolean hasShiftDown() {
        return shiftDown;
    }

    public void render(IDrawContext ctx, int mouseX, int mouseY) {
        for (AnimatedWidget widget : widgets) widget.render(ctx, mouseX, mouseY, Config.deltaTime);
    }

    public void tick() {
        for (AnimatedWidget widget : widgets) widget.tick();
    }

    public void mousePressed(double mouseX, double mouseY, int button) {
        for (AnimatedWidget widget : widgets) widget.setFocused(widget.isMouseOver(mouseX, mouseY));
        for (AnimatedWidget widget : widgets) if (widget.mouseClicked(mouseX, mouseY, button)) return;
    }

    public void mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        for (AnimatedWidget widget : widgets) if (widget.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return;
    }

    public void mouseReleased(double mouseX, double mouseY, int button) {
        for (AnimatedWidget widget : widgets) if (widget.mouseReleased(mouseX, mouseY, button)) return;
    }

    public void mouseScrolled(int mouseX, int mouseY, double amount, boolean shift) {
        shiftDown = shift;
        for (AnimatedWidget widget : widgets) if (widget.mouseScrolled(mouseX, mouseY, amount)) return;
    }

    public void keyPressed(int keyCode, int modifiers) {
        shiftDown = (modifiers & 1) != 0;
        for (AnimatedWidget widget : widgets) if (widget.keyPressed(keyCode, 0, modifiers)) return;
    }

    public void charTyped(char chr, int modifiers) {
        for (AnimatedWidget widget : widgets) if (widget.charTyped(chr, modifiers)) return;
    }
}
