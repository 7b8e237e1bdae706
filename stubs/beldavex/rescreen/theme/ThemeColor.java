// Stand-in for the beldavex.rescreen UI framework (outside code): the theme colours the project reads.
package beldavex.rescreen.theme;

public enum ThemeColor {
    text(0xFFE6E6E6),
    textDark(0xFF8A8A8A),
    cursorAnimated(0xFFFFFFFF),
    elementBackground(0xFF2B2B2B),
    elementBorder(0xFF555555),
    inClickableBackground(0xFF1E1E1E);

    final int argb;

    ThemeColor(int argb) {
        this.argb = argb;
    }
}
