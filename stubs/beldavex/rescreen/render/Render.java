// Stand-in for the beldavex.rescreen UI framework (outside code): the shared scrollbar.
package beldavex.rescreen.render;

import java.util.HashMap;
import java.util.Map;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;

public class Render {
    /**
     * Per-id state. A press on a bar starts a thumb drag; while it lasts, the mouse position is
     * turned into a pending offset, which the owner reads back with getPendingOffset.
     */
    public static class ScrollBar {
        private static final Map<String, Float> pendingOffsets = new HashMap<>();
        private static String dragId;
        private static int dragStartMouseY;
        private static float dragStartOffset;

        public static void render(String id, IDrawContext ctx, Screen screen, int mouseX, int mouseY, int totalHeight, float offset, int x, int y, int width, int height) {
            if (id.equals(dragId)) handleMouseDragged(id, screen, mouseY, totalHeight, height);
            int thumbHeight = thumbHeight(totalHeight, height);
            float ratio = Math.max(0, Math.min(1, offset / Math.max(1, totalHeight - height)));
            int thumbY = y + (int) ((height - thumbHeight) * ratio);
            ctx.fill(x, y, x + width, y + height, ThemeManager.getColor(ThemeColor.elementBackground));
            ctx.fill(x, thumbY, x + width, thumbY + thumbHeight, ThemeManager.getColor(ThemeColor.elementBorder));
        }

        public static boolean handleMousePressed(String id, Screen screen, int mouseX, int mouseY, int totalHeight, float offset, int x, int y, int width, int height) {
            if (totalHeight <= height || mouseY < y || mouseY >= y + height) return false;
            dragId = id;
            dragStartMouseY = mouseY;
            dragStartOffset = offset;
            pendingOffsets.put(id, offset);
            return true;
        }

        public static boolean handleMouseDragged(String id, Screen screen, int mouseY, int totalHeight, int height) {
            if (!id.equals(dragId)) return false;
            float perPixel = (float) (totalHeight - height) / Math.max(1, height - thumbHeight(totalHeight, height));
            pendingOffsets.put(id, dragStartOffset + (mouseY - dragStartMouseY) * perPixel);
            return true;
        }

        public static void handleMouseReleased() {
            dragId = null;
        }

        public static void setPendingOffset(String id, float offset) {
            pendingOffsets.put(id, offset);
        }

        public static float getPendingOffset(String id) {
            return pendingOffsets.getOrDefault(id, 0f);
        }

        private static int thumbHeight(int totalHeight, int height) {
            return Math.max(10, height * height / Math.max(1, totalHeight));
        }
    }
}
