// Stand-in for the beldavex.rescreen UI framework (outside code): a square button with blank placeholder art.
package beldavex.rescreen.ui.widgets;

import beldavex.rescreen.platform.IDrawContext;

public class SquareButtonWidget extends AnimatedWidget {
    private Runnable onClick = () -> { };

    public SquareButtonWidget() {
        super(0, 0, 12, 12, "");
    }

    /** The art is a blank placeholder: the panel alone. */
    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        onClick.run();
    }

    public static class Builder extends AnimatedWidget.Builder<SquareButtonWidget, Builder> {
        public Builder() {
            super(new SquareButtonWidget());
        }

        /** The stand-in does not animate. */
        public Builder animateElevation(boolean animate) {
            return this;
        }

        /** The stand-in draws no image, so neither the path nor the rotation is kept. */
        public Builder imagePath(String path) {
            return this;
        }

        public Builder rotate(int degrees) {
            return this;
        }

        public Builder onClick(Runnable onClick) {
            widget.onClick = onClick;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
