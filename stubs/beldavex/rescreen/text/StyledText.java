// Stand-in for the beldavex.rescreen UI framework (outside code): text with its colour and font.
package beldavex.rescreen.text;

import java.awt.Font;

public record StyledText(String text, int color, Font font) {
}
