/*
 * Colours brackets in two phases. ensureBuilt scans every line once after a change and fills
 * tables of each matched bracket's depth and partner, plus each line's starting depth;
 * transformColors then looks up positions for each drawn segment. setCursor reads the partner
 * table, so it reflects the last build. beforeDraw resets segment tracking, so each draw pass has
 * to begin with it for offsets in wrapped lines to come out right.
 */
package beldavex.rebase.ui.widgets.editor.plugins.impl;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import beldavex.rebase.ui.widgets.editor.plugins.BracketService;
import beldavex.rebase.ui.widgets.editor.plugins.ColorTransformer;
import beldavex.rescreen.platform.IDrawContext;

/**
 * Colours (), [] and {} by their nesting depth across lines, and the pair at the caret in
 * MATCH_COLOR. The bracket table is rebuilt only after markDirty or a text change.
 */
public class RainbowBracketsPlugin implements BracketService, ColorTransformer {
    /**
     * Cycles by depth: depths 0, 1 and 2 get these three, and depth 3 starts again with the first.
     */
    private static final int[] DEPTH_COLORS = {0xFFFFD700, 0xFFDA70D6, 0xFF179FFF};
    private static final int MATCH_COLOR = 0xFFFFFFFF;
    private static final String OPENERS = "([{";
    private static final String CLOSERS = ")]}";

    private boolean enabled = true;
    private boolean dirty = true;
    /**
     * Empty until the first ensureBuilt; baseDepthForLine gives 0 for any line outside it.
     */
    private int[] baseDepths = new int[0];
    /** Keyed by position(line, col): the depth of each matched bracket, and its partner. */
    private final Map<Long, Integer> depths = new HashMap<>();
    private final Map<Long, Long> partners = new HashMap<>();
    /**
     * -1 is position(-1, -1), which no real line produces, so it means no bracket.
     */
    private long caretBracket = -1;
    private long caretPartner = -1;
    /** A wrapped line is drawn as several segments in order; this tracks where the next starts. */
    private int drawnLine = -1;
    private int drawnOffset;

    /**
     * The line goes into the high 32 bits and the column into the low 32; the mask stops a
     * negative column from changing the line, e.g. (2, 5) is 0x0000000200000005.
     */
    private static long position(int line, int col) {
        return ((long) line << 32) | (col & 0xFFFFFFFFL);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void markDirty() {
        dirty = true;
    }

    @Override
    public void onTextChanged(String text) {
        dirty = true;
    }

    @Override
    public void beforeDraw(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        drawnLine = -1;
    }

    @Override
    public void ensureBuilt(List<String> lines) {
        if (!dirty) return;
        dirty = false;
        // A full rebuild: every table starts over from the current lines.
        baseDepths = new int[lines.size()];
        depths.clear();
        partners.clear();
        Deque<Long> open = new ArrayDeque<>();
        for (int line = 0; line < lines.size(); line++) {
            // The starting depth is the count of openers still unclosed; after lines "{" and "
            // [", the third line starts at depth 2.
            baseDepths[line] = open.size();
            String text = lines.get(line);
            for (int col = 0; col < text.length(); col++) {
                char c = text.charAt(col);
                if (OPENERS.indexOf(c) >= 0) {
                    open.push(position(line, col));
                } else if (CLOSERS.indexOf(c) >= 0 && !open.isEmpty()) {
                    long opener = open.pop();
                    long closer = position(line, col);
                    // Read after the pop, so the depth counts the pairs that enclose this one; an
                    // outermost pair has depth 0.
                    depths.put(opener, open.size());
                    depths.put(closer, open.size());
                    partners.put(opener, closer);
                    partners.put(closer, opener);
                }
            }
        }
    }

    /** Takes the bracket just after the caret, else the one just before it. */
    @Override
    public void setCursor(int line, int col) {
        // On "f(x)", caret column 3 sits before ")" and takes it, and column 4 falls back to
        // column 3; if neither holds a matched bracket, the partner below is -1.
        caretBracket = partners.containsKey(position(line, col)) ? position(line, col) : position(line, col - 1);
        // -1 turns the match colour off.
        caretPartner = partners.getOrDefault(caretBracket, -1L);
    }

    @Override
    public int baseDepthForLine(int line) {
        return line >= 0 && line < baseDepths.length ? baseDepths[line] : 0;
    }

    @Override
    public void transformColors(String line, int lineIndex, int[] colors) {
        // Consecutive calls for the same line are segments of one wrapped line, so the offset
        // carries on; a line drawn as "abc" then "de" gives the second segment offset 3.
        int offset = lineIndex == drawnLine ? drawnOffset : 0;
        drawnLine = lineIndex;
        // Tracking is updated before the enabled check, so offsets stay right if colouring is
        // switched on mid-pass.
        drawnOffset = offset + line.length();
        if (!enabled) return;
        for (int i = 0; i < line.length(); i++) {
            long pos = position(lineIndex, offset + i);
            Integer depth = depths.get(pos);
            if (depth == null) continue;
            // colors is indexed within the segment, while positions use the column in the whole
            // line.
            colors[i] = caretPartner != -1 && (pos == caretBracket || pos == caretPartner) ? MATCH_COLOR : DEPTH_COLORS[depth % DEPTH_COLORS.length];
        }
    }
}
